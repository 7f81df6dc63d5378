/*
 * A user's report against a page, starting as PENDING and stamped with the construction time.
 */
package com.example.data.database

data class ReportEntity(
    val id: Long = 0,
    val userId: String,      // Who reported
    val pageId: Long,        // Reported page
    val reason: String,
    val status: String = "PENDING",
    val createdAt: Long = System.currentTimeMillis()
)
