/*
 * Feedback message whose icon follows isSuccess unless passed explicitly.
 */
package com.example.ui

data class AppFeedback(
    val id: Long = System.currentTimeMillis(),
    val message: String,
    val isSuccess: Boolean = true,
    val iconEmoji: String = if (isSuccess) "✅" else "⚠️"
)
