/*
 * Settings for one user, keyed by userId; dark mode and notifications default on.
 */
package com.example.data.database

data class UserSettingsEntity(
    val userId: String,
    val darkMode: Boolean = true,
    val language: String = "ar",
    val notificationsEnabled: Boolean = true,
    val updatedAt: Long = System.currentTimeMillis()
)
