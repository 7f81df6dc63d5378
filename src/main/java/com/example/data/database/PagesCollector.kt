package com.example.data.database

import kotlinx.coroutines.flow.FlowCollector

/**
 * A small helper that filters a `List<PageEntity>` emission down to visible, non-deleted pages.
 */
class PagesCollector(
    private val downstream: FlowCollector<List<PageEntity>>
) : FlowCollector<Any?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        val list = value as List<PageEntity>
        // A page must be visible and not deleted; an empty result is still emitted.
        downstream.emit(list.filter { it.isVisible && !it.isDeleted })
    }
}
