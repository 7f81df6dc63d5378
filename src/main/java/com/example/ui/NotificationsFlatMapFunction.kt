/*
 * Picks which notifications flow to forward into the collector from a triple of active id, active
 * user and admin flag. Admins get the admin notification flow. Everyone else gets notifications
 * for one user, identified by the active user, then the active id, then the current Firebase user.
 * emitAll keeps collecting the chosen flow until it completes.
 */
package com.example.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// FlatMap Transformations Implementation
class NotificationsFlatMapFunction(private val viewModel: MainViewModel) {
    suspend operator fun invoke(collector: FlowCollector<Any>, data: Triple<String?, com.example.data.database.UserEntity?, Boolean>) {
        val activeId = data.first
        val activeUser = data.second
        val isAdmin = data.third

        if (isAdmin) {
            collector.emitAll(viewModel.repository.getAllNotificationsAdmin())
        } else {
            val currentFirebaseUser = viewModel.repository.authManager.getCurrentFirebaseUser()
            // With neither an id nor a user, it falls back to the Firebase uid, or the literal
            // GUEST when nobody is signed in.
            if (activeId.isNullOrBlank() && activeUser == null) {
                val firebaseId = currentFirebaseUser?.uid ?: "GUEST"
                collector.emitAll(viewModel.repository.getNotificationsForUser(firebaseId))
            } else {
                // Each field takes its first non-null source; for example, a null user with id
                // "u1" targets u1 with the Firebase email and an empty username.
                val targetId = activeUser?.id ?: activeId ?: currentFirebaseUser?.uid ?: ""
                val targetEmail = activeUser?.email ?: currentFirebaseUser?.email ?: ""
                val targetUsername = activeUser?.username ?: ""
                collector.emitAll(viewModel.repository.getNotificationsForUser(targetId, targetEmail, targetUsername))
            }
        }
    }
}
