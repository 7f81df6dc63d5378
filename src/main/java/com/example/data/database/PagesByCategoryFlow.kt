/*
 * Filters each list from the untyped source down to visible, non-deleted pages in categoryId,
 * collecting the source again for each collector.
 */
package com.example.data.database

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PagesByCategoryFlow(
    private val source: Flow<Any?>,
    private val categoryId: Long
) : Flow<List<PageEntity>> {
    override suspend fun collect(collector: FlowCollector<List<PageEntity>>) {
        source.collect(PagesByCategoryCollector(collector, categoryId))
    }
}
