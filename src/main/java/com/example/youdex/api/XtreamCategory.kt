/*
 * Describes one category by string id and name; parent_id defaults to 0.
 */
package com.example.youdex.api

data class XtreamCategory(
    val category_id: String,
    val category_name: String,
    val parent_id: Int = 0
)
