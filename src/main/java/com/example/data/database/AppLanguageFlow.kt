package com.example.data.database

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold flow: each collect subscribes upstream anew through a fresh
 * AppLanguageCollector.
 */
class AppLanguageFlow(private val upstream: Flow<Any?>, private val repository: OsmanRepository) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(AppLanguageCollector(collector, repository))
    }
}
