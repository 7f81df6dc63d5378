/*
 * Holds the text of a banned-account notice; a bare constructor call gives the complete default
 * notice.
 */
package com.example.ui

data class BannedNotice(
    val title: String = "تم حظر هذا الحساب ⛔",
    val message: String = "تم إيقاف وحظر هذا الحساب من قبل إدارة المنصة لمخالفة شروط وسياسات الاستخدام.",
    val status: String = "BANNED",
    val reason: String = ""
)
