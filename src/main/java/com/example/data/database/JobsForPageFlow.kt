/*
 * When collected, collects the upstream through JobsForPageCollector, so every emitted job list
 * holds only postings for the given page.
 */
package com.example.data.database

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class JobsForPageFlow(
    private val upstream: Flow<List<JobPostingEntity>>,
    private val pageId: Long
) : Flow<List<JobPostingEntity>> {
    override suspend fun collect(collector: FlowCollector<List<JobPostingEntity>>) {
        upstream.collect(JobsForPageCollector(collector, pageId))
    }
}
