/*
 * Turns each emitted Preferences snapshot into the value stored under the repository's
 * KEY_USER_ID, emitting null when that key is absent.
 */
package com.example.data.database

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ActiveUserIdCollector(private val downstream: FlowCollector<String?>, private val repository: OsmanRepository) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[repository.KEY_USER_ID])
    }
}
