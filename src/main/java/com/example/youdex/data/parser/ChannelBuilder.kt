/*
 * Collects channel fields while parsing. build() then copies them into a Channel and fills in a
 * missing id from the channel number.
 */
package com.example.youdex.data.parser

import com.example.youdex.data.model.Channel
import com.example.youdex.data.model.ContentType

/**
 * Builder temporário para construir Channel durante parsing
 */
data class ChannelBuilder(
    var id: String = "",
    var name: String = "",
    var number: Int = 0,
    var logoUrl: String? = null,
    var streamUrl: String = "",
    var category: String = "Geral",
    var description: String? = null,
    var contentTypeOverride: ContentType? = null,
    var isFavorite: Boolean = false,
    var isLocked: Boolean = false
) {
    fun build(): Channel {
        // An empty id falls back to the number, so number 7 gives "channel_7". Two id-less entries
        // with the same number get the same id.
        val finalId = if (id.isEmpty()) {
            "channel_${number}"
        } else {
            id
        }
        // Every other field is passed through unchanged.
        return Channel(
            id = finalId,
            name = name,
            number = number,
            logoUrl = logoUrl,
            streamUrl = streamUrl,
            category = category,
            description = description,
            contentTypeOverride = contentTypeOverride,
            isFavorite = isFavorite,
            isLocked = isLocked
        )
    }
}
