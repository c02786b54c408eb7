package com.ralledor.core.entities

/**
 * A palette of hex colours: six fixed ones that each palette passes in, and seven that a theme's
 * JSON may override.
 */
abstract class Color(
    val textColor: String,
    val buttonTitleColor: String,
    val subtextColor: String,
    val borderColor: String,
    val linkColor: String,
    val separatorColor: String,
) {
    abstract var backgroundColor: String
    abstract var contentBackgroundColor: String
    abstract var highlightBackgroundColor: String
    abstract var titleColor: String
    abstract var textButtonTitleColor: String
    abstract var buttonBackgroundColor: String
    abstract var buttonHighlightBackgroundColor: String
}

/** Null when the text is null or blank, else the text without surrounding blanks. */
internal fun String?.trimBlank(): String? = this?.trim()?.ifEmpty { null }

@JvmName("trimBlankOf")
internal fun trimBlank(text: String?): String? = text.trimBlank()
