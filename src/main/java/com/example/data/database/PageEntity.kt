package com.example.data.database

/**
 * A shop page owned by a user; latitude and longitude locate it for the nearest-first ordering.
 */
data class PageEntity(
    val id: Long = 0,
    val ownerId: String,
    val categoryId: Long,
    val name: String,
    val description: String = "",
    val logo: String = "",
    val coverImage: String = "",
    val phone: String = "",
    val whatsapp: String = "",
    val facebook: String = "",
    val instagram: String = "",
    val tiktok: String = "",
    val telegram: String = "",
    val snapchat: String = "",
    val website: String = "",
    val address1: String = "",
    val address2: String = "",
    val latitude: Double = 36.348,
    val longitude: Double = 43.125,
    val workHours: String = "",
    val status: String = "open",
    val isVisible: Boolean = true,
    val isDeleted: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
)
