/*
 * One app_components row; colorHex and radiusDp default to empty and 0.
 */
package com.example.data.database

data class AppComponentEntity(
    val id: Long = 0,
    val name: String,
    val isVisible: Boolean = true,
    val colorHex: String = "",
    val radiusDp: Int = 0
)
