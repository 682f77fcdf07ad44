/*
 * Immutable series category record: id, name, count, and defaulted adult, parent and level fields.
 */
package com.example.youdex.data.model

data class SeriesCategory(
    val id: String,
    val name: String,
    val count: Int,
    val isAdultContent: Boolean = false,
    val parentId: Int = 0,
    val level: Int = 0
)
