package com.example.data.database

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes on the stored app language from each preferences snapshot, "ar" when none is stored.
 */
class AppLanguageCollector(private val downstream: FlowCollector<String>, private val repository: OsmanRepository) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        downstream.emit((value as Preferences)[repository.KEY_LANGUAGE] ?: "ar")
    }
}
