/*
 * Refreshes everything from Supabase every 15 seconds after a first 15-second wait, skipping
 * offline rounds.
 */
package com.example.ui

import kotlinx.coroutines.delay

internal suspend fun MainViewModel.periodicRefresh() {
    delay(15_000L)
    // Runs until its coroutine is cancelled; failed refreshes are dropped silently.
    while (true) {
        if (isNetworkAvailable(context)) {
            try {
                repository.refreshAllFromSupabase()
            } catch (_: Exception) {}
        }
        delay(15_000L)
    }
}
