package com.example.data.database

/**
 * Refresh the system-errors flow from Supabase. Fail-safe: any exception is
 * silently ignored.
 */
suspend fun OsmanRepository.refreshSystemErrors() {
    // Every exception is swallowed, so a failed refresh never reaches the caller.
    try { fetchSystemErrorsFromSupabase() } catch (e: Exception) { }
}
