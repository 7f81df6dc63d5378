/*
 * When collected, feeds the upstream through a NotificationsCollector holding this user's id,
 * email and username, so every emission arrives filtered and sorted.
 */
package com.example.data.database

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NotificationsFlow(
    private val upstream: Flow<List<NotificationEntity>>,
    private val userId: String,
    private val email: String,
    private val username: String
) : Flow<List<NotificationEntity>> {
    override suspend fun collect(collector: FlowCollector<List<NotificationEntity>>) {
        upstream.collect(NotificationsCollector(collector, userId, email, username))
    }
}
