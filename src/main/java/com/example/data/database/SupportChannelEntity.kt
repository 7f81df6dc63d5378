/*
 * Holds one support contact channel: three name variants, a platform tag, its contact value and
 * emoji, plus visibility, a deletion flag and ordering.
 */
package com.example.data.database

data class SupportChannelEntity(
    val id: Long = 0,
    val nameAr: String,
    val nameEn: String = "",
    val nameTr: String = "",
    val platform: String = "CUSTOM",
    val contactValue: String,
    val iconEmoji: String = "🌐",
    val isVisible: Boolean = true,
    val isDeleted: Boolean = false,
    val sortOrder: Int = 0,
    val createdAt: Long = System.currentTimeMillis()
)
