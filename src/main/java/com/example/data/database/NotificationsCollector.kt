/*
 * Narrows each emitted notification list to those addressed to this user or broadcast to everyone,
 * sorts them with NotificationsComparator, and forwards the result downstream even when it is
 * empty.
 */
package com.example.data.database

import kotlinx.coroutines.flow.FlowCollector

class NotificationsCollector(
    private val collector: FlowCollector<List<NotificationEntity>>,
    private val userId: String,
    private val email: String,
    private val username: String
) : FlowCollector<List<NotificationEntity>> {
    override suspend fun emit(value: List<NotificationEntity>) {
        // The stored targets are trimmed as well, so surrounding spaces on either side never block
        // a match.
        val normalizedUserId = userId.trim()
        val normalizedEmail = email.trim()
        val normalizedUsername = username.trim()
        // A notification targets the user by id, e-mail or username, or everyone via "ALL"/"PUBLIC"
        val filtered = value.filter { n ->
            val target = n.userId.trim()
            target.equals(normalizedUserId, ignoreCase = true) ||
                (normalizedEmail.isNotEmpty() && target.equals(normalizedEmail, ignoreCase = true)) ||
                (normalizedUsername.isNotEmpty() && target.equals(normalizedUsername, ignoreCase = true)) ||
                target.equals("ALL", ignoreCase = true) ||
                target.equals("PUBLIC", ignoreCase = true)
        }.sortedWith(NotificationsComparator())
        collector.emit(filtered)
    }
}
