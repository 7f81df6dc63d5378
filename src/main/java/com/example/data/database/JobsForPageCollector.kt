/*
 * Wraps a downstream collector so each emitted job list reaches it cut down to postings for one
 * page.
 */
package com.example.data.database

import kotlinx.coroutines.flow.FlowCollector

class JobsForPageCollector(
    private val collector: FlowCollector<List<JobPostingEntity>>,
    private val pageId: Long
) :
    FlowCollector<List<JobPostingEntity>> {
    override suspend fun emit(value: List<JobPostingEntity>) {
        collector.emit(value.filter { it.pageId == pageId })
    }
}
