/*
 * Exposes the user id as a flow: each collection starts a new collection of the upstream
 * Preferences flow and passes every snapshot through ActiveUserIdCollector.
 */
package com.example.data.database

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ActiveUserIdFlow(private val upstream: Flow<Preferences>, private val repository: OsmanRepository) :
    Flow<String?> {
    override suspend fun collect(downstream: FlowCollector<String?>) {
        upstream.collect(
            ActiveUserIdCollector(downstream, repository)
        )
    }
}
