package com.example.data.database

/**
 * A published app version; the newest active one is offered to users with a lower version code.
 */
data class AppUpdateEntity(
    val id: Long = 0,
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val title: String = "",
    val description: String = "",
    val isForceUpdate: Boolean = false,
    val isActive: Boolean = true,
    val fileSizeMb: Double = 0.0,
    val releaseDate: String = "",
    val updatedAt: Long = System.currentTimeMillis()
)
