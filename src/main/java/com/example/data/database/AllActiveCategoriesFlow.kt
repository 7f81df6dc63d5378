/*
 * Wraps a category list flow so that its collectors see only categories that are not deleted.
 */
package com.example.data.database

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold wrapper: nothing runs until collect is called.
 */
class AllActiveCategoriesFlow(private val upstream: Flow<List<CategoryEntity>>) :
    Flow<List<CategoryEntity>> {
    override suspend fun collect(downstream: FlowCollector<List<CategoryEntity>>) {
        // Upstream is collected anew for every downstream collector.
        upstream.collect(AllActiveCategoriesCollector(downstream))
    }
}
