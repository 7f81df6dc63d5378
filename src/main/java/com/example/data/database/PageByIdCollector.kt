package com.example.data.database

import kotlinx.coroutines.flow.FlowCollector

/**
 * A small helper that maps a `List<PageEntity>` emission to the page matching [pageId].
 */
class PageByIdCollector(
    private val downstream: FlowCollector<PageEntity?>,
    private val pageId: Long
) : FlowCollector<Any?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        val list = value as List<PageEntity>
        // Null when no page matches; on duplicate ids the first wins. Hidden or deleted pages
        // still match.
        downstream.emit(list.firstOrNull { it.id == pageId })
    }
}
