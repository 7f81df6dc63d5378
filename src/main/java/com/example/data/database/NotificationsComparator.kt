/*
 * Swapping the arguments in Long.compare reverses the order; equal createdAt values keep their
 * order under sortedWith.
 */
package com.example.data.database

// Newest notifications first
class NotificationsComparator() : Comparator<NotificationEntity> {
    override fun compare(a: NotificationEntity, b: NotificationEntity): Int {
        return java.lang.Long.compare(b.createdAt, a.createdAt)
    }
}
