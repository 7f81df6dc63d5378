/*
 * When collected, this flow collects upstream through ActiveSupportChannelsCollector, so each
 * upstream list arrives downstream with hidden or deleted channels removed.
 */
package com.example.data.database

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ActiveSupportChannelsFlow(private val upstream: Flow<List<SupportChannelEntity>>) :
    Flow<List<SupportChannelEntity>> {
    override suspend fun collect(downstream: FlowCollector<List<SupportChannelEntity>>) {
        upstream.collect(ActiveSupportChannelsCollector(downstream))
    }
}
