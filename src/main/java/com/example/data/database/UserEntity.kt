/*
 * Holds one user's profile record. Only id, email and name must be supplied; both timestamps
 * default separately to the clock time when the instance is built.
 */
package com.example.data.database

data class UserEntity(
    val id: String,
    val email: String,
    val username: String = "",
    val name: String,
    val gender: String = "PREFER_NOT_TO_SAY",
    val avatar: String = "",
    val language: String = "ar",
    val bio: String = "",
    val isVerified: Boolean = false,
    val status: String = "ACTIVE",
    val isDeleted: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val lastActiveAt: Long = System.currentTimeMillis()
)
