/*
 * Runs a one-off launch sync from Supabase, skipped when offline; any Exception is logged as a
 * warning, not rethrown.
 */
package com.example.ui

import android.util.Log

internal suspend fun MainViewModel.backgroundSyncOnLaunch() {
    if (!isNetworkAvailable(context)) return
    try {
        repository.syncFromSupabase()
    } catch (e: Exception) {
        Log.w("OSMAN_INIT", "Background sync on launch: ${e.message}")
    }
}
