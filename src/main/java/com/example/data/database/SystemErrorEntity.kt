/*
 * Describes one recorded error with its severity, origin, message, stack trace, code location,
 * user and device context, and HTTP request details.
 */
package com.example.data.database

/**
 * Only errorMessage is required; createdAt defaults to the clock time at construction, while
 * timestamp stays empty unless given.
 */
data class SystemErrorEntity(
    val id: Long = 0,
    val timestamp: String = "",
    val severity: String = "WARNING",
    val source: String = "APP",
    val service: String = "AndroidApp",
    val errorType: String = "Exception",
    val errorMessage: String,
    val stackTrace: String = "",
    val fileName: String = "",
    val functionName: String = "",
    val lineNumber: Int = 0,
    val screen: String = "",
    val action: String = "",
    val userId: String = "",
    val deviceInfo: String = "",
    val androidVersion: String = "",
    val appVersion: String = "1.0.0",
    val requestMethod: String = "",
    val requestUrl: String = "",
    val httpStatus: Int = 0,
    val supabaseError: String = "",
    val firebaseError: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
