package com.example.data.database

/**
 * A marketplace category; names in Arabic, English and Turkish, ordered by sortOrder.
 */
data class CategoryEntity(
    val id: Long = 0,
    val nameAr: String,
    val nameEn: String = "",
    val nameTr: String = "",
    val icon: String = "",
    val isVisible: Boolean = true,
    val isDeleted: Boolean = false,
    val sortOrder: Int = 0,
    val createdAt: Long = System.currentTimeMillis()
)
