/*
 * Narrows each list emitted by the untyped source flow to the single page matching pageId,
 * emitting null when none matches.
 */
package com.example.data.database

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PageByIdFlow(
    private val source: Flow<Any?>,
    private val pageId: Long
) : Flow<PageEntity?> {
    override suspend fun collect(collector: FlowCollector<PageEntity?>) {
        source.collect(PageByIdCollector(collector, pageId))
    }
}
