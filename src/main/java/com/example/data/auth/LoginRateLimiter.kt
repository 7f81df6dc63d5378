/*
 * Counts failed logins per key in process memory and sets timed lockouts. Keys are trimmed and
 * lowercased, so " A@x " and "a@x" share one entry. Only recordSuccess removes an entry, so the
 * count keeps growing after a lockout ends.
 */
package com.example.data.auth

import java.util.concurrent.ConcurrentHashMap

object LoginRateLimiter {
    private data class AttemptInfo(
        var failedCount: Int = 0,
        var lockUntilTimestamp: Long = 0L
    )

    private val attemptsMap = ConcurrentHashMap<String, AttemptInfo>()

    fun getRemainingLockoutSeconds(key: String): Int {
        val cleanKey = key.trim().lowercase()
        val info = attemptsMap[cleanKey] ?: return 0
        val now = System.currentTimeMillis()
        if (now < info.lockUntilTimestamp) {
            // Rounds up: 1500 ms remaining gives 1 + 1 = 2 seconds, and exactly 1000 ms also gives
            // 2.
            return (((info.lockUntilTimestamp - now) / 1000) + 1).toInt()
        }
        return 0
    }

    fun recordFailedAttempt(key: String): Int {
        val cleanKey = key.trim().lowercase()
        val info = attemptsMap.getOrPut(cleanKey) { AttemptInfo() }
        info.failedCount++
        val now = System.currentTimeMillis()
        
        // The 3rd and 4th failures lock for 30 s and every later one for 60 s, each restarting the
        // window from now.
        if (info.failedCount >= 5) {
            info.lockUntilTimestamp = now + 60000L // 1 minute lockout
        } else if (info.failedCount >= 3) {
            info.lockUntilTimestamp = now + 30000L // 30 seconds lockout
        }
        // Right after a 5th failure this returns 61; with fewer than 3 failures it returns 0.
        return getRemainingLockoutSeconds(cleanKey)
    }

    fun recordSuccess(key: String) {
        val cleanKey = key.trim().lowercase()
        attemptsMap.remove(cleanKey)
    }
}
