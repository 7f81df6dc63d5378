/*
 * Emits each list from the untyped source filtered to visible, non-deleted pages, collecting the
 * source again for each collector.
 */
package com.example.data.database

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PagesFlow(private val source: Flow<Any?>) : Flow<List<PageEntity>> {
    override suspend fun collect(collector: FlowCollector<List<PageEntity>>) {
        source.collect(PagesCollector(collector))
    }
}
