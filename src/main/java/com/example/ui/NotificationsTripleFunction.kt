/*
 * Packs the active id, user and admin flag into a Triple in the positional order that
 * NotificationsFlatMapFunction reads back.
 */
package com.example.ui

// Combiner Function Implementation
class NotificationsTripleFunction {
    suspend operator fun invoke(activeId: String?, user: com.example.data.database.UserEntity?, isAdmin: Boolean): Triple<String?, com.example.data.database.UserEntity?, Boolean> {
        return Triple(activeId, user, isAdmin)
    }
}
