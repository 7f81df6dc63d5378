/*
 * Holds one job offer for a page, where hours, salary and pay cycle are all free-form strings.
 */
package com.example.data.database

data class JobPostingEntity(
    val id: Long = 0,
    val pageId: Long,
    val jobTitle: String,
    val jobDescription: String,
    val workHours: String,
    val salary: String,
    val payCycle: String = "\u0634\u0647\u0631\u064a", // "monthly"
    val createdAt: Long = System.currentTimeMillis()
)
