package com.ralledor.core.entities

/**
 * What the game shares: text, a link and an image file path, each optional.
 */
class ShareContent {
    var text: String? = null
    var url: String? = null
    var imagePath: String? = null
}
