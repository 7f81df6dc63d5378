/*
 * Re-emits each upstream category list with only the entries that are visible and not deleted.
 */
package com.example.data.database

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CategoriesFlow(private val flow: Flow<List<CategoryEntity>>) : Flow<List<CategoryEntity>> {
    override suspend fun collect(collector: FlowCollector<List<CategoryEntity>>) {
        // The filter runs on every emission, keeps upstream order, and still emits an empty list
        // when nothing passes.
        flow.collect { cats ->
            collector.emit(cats.filter { it.isVisible && !it.isDeleted })
        }
    }
}
