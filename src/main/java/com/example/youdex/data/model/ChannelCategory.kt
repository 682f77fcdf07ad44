/*
 * Describes a channel category with its count, optional icon and selection flag.
 */
package com.example.youdex.data.model

data class ChannelCategory(
    val id: String,
    val name: String,
    val count: Int,
    val iconUrl: String? = null,
    val isSelected: Boolean = false,
)
