/*
 * Stores a named value for a page, typed as "text" unless another type is given.
 */
package com.example.data.database

data class PageAttributeEntity(
    val id: Long = 0,
    val pageId: Long,
    val attributeName: String,
    val attributeValue: String,
    val attributeType: String = "text"
)
