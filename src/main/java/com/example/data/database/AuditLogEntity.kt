/*
 * One audit_logs row; refreshChatAndLogs loads the 200 newest by descending id.
 */
package com.example.data.database

data class AuditLogEntity(
    val id: Long = 0,
    val userId: String,
    val action: String,
    val details: String = "",
    val ipAddress: String = "",
    val deviceName: String = "",
    val timestamp: Long = System.currentTimeMillis()
)
