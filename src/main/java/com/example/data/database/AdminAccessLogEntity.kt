/*
 * One row of admin_access_logs, as loaded by refreshChatAndLogs in RefreshParts.
 */
package com.example.data.database

data class AdminAccessLogEntity(
    val id: Long = 0,
    val username: String,
    val status: String,
    val ipAddress: String = "",
    val deviceName: String = "",
    val timestamp: Long = System.currentTimeMillis()
)
