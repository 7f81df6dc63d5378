/*
 * One name and value pair attached to the product productId.
 */
package com.example.data.database

data class ProductAttributeEntity(
    val id: Long = 0,
    val productId: Long,
    val attributeName: String,
    val attributeValue: String
)
