package com.ralledor.core.globals

/** lang is the code sent to the server and used for the locale; "tw" stands for traditional Chinese. */
enum class Language(val lang: String) {
    ENGLISH("en"),
    CHINESE_SIMPLIFIED("zh"),
    CHINESE_TRADITIONAL("tw"),
    JAPANESE("ja"),
    KOREAN("ko"),
    FRENCH("fr"),
    GERMAN("de"),
    ITALIAN("it"),
    SPANISH("es"),
    PORTUGUESE("pt"),
    RUSSIAN("ru"),
    VIETNAMESE("vi"),
    THAI("th"),
    INDONESIAN("id"),
}
