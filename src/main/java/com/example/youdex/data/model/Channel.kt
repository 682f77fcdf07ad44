package com.example.youdex.data.model

/**
 * Canal de TV ao vivo.
 */
data class Channel(
    val id: String,
    val name: String,
    val number: Int,
    val logoUrl: String? = null,
    val streamUrl: String,
    val category: String,
    val description: String? = null,
    val contentTypeOverride: com.example.youdex.data.model.ContentType? = null,

    val epgChannelId: String? = null,
    val isFavorite: Boolean = false,
    val isLocked: Boolean = false,
)
