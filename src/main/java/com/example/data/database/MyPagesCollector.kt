/*
 * Passes each emitted page list downstream with only this owner's pages that are not deleted; an
 * empty result is still emitted.
 */
package com.example.data.database

import kotlinx.coroutines.flow.FlowCollector

class MyPagesCollector(private val collector: FlowCollector<List<PageEntity>>, private val ownerId: String) :
    FlowCollector<List<PageEntity>> {
    override suspend fun emit(value: List<PageEntity>) {
        collector.emit(value.filter { it.ownerId == ownerId && !it.isDeleted })
    }
}
