package com.example.data.database

import kotlinx.coroutines.flow.FlowCollector

/**
 * A small helper that filters a `List<PageEntity>` emission by category, keeping
 * only visible, non-deleted pages.
 */
class PagesByCategoryCollector(
    private val downstream: FlowCollector<List<PageEntity>>,
    private val categoryId: Long
) : FlowCollector<Any?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        // The cast checks only List; elements of another type fail at the filter with
        // ClassCastException.
        val list = value as List<PageEntity>
        downstream.emit(list.filter { it.categoryId == categoryId && it.isVisible && !it.isDeleted })
    }
}
