/*
 * When collected, runs the upstream through MyPagesCollector, so each emission is reduced to this
 * owner's pages that are not deleted.
 */
package com.example.data.database

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MyPagesFlow(private val upstream: Flow<List<PageEntity>>, private val ownerId: String) :
    Flow<List<PageEntity>> {
    override suspend fun collect(collector: FlowCollector<List<PageEntity>>) {
        upstream.collect(MyPagesCollector(collector, ownerId))
    }
}
