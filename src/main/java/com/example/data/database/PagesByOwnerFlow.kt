/*
 * Re-emits each upstream page list keeping only pages whose ownerId equals the given id exactly.
 */
package com.example.data.database

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PagesByOwnerFlow(private val flow: Flow<List<PageEntity>>, private val ownerId: String) : Flow<List<PageEntity>> {
    override suspend fun collect(collector: FlowCollector<List<PageEntity>>) {
        // Unlike the chat filter, matching is case- and whitespace-sensitive, and an empty list is
        // still emitted.
        flow.collect { pages ->
            collector.emit(pages.filter { it.ownerId == ownerId })
        }
    }
}
