/*
 * Passes each emitted category list downstream with deleted categories removed and the rest kept
 * in order.
 */
package com.example.data.database

import kotlinx.coroutines.flow.FlowCollector

class AllActiveCategoriesCollector(private val downstream: FlowCollector<List<CategoryEntity>>) : FlowCollector<List<CategoryEntity>> {
    override suspend fun emit(value: List<CategoryEntity>) {
        downstream.emit(value.filter { !it.isDeleted })
    }
}
