/*
 * Wraps a collector so each list it receives is passed on with only visible, non-deleted support
 * channels.
 */
package com.example.data.database

import kotlinx.coroutines.flow.FlowCollector

class ActiveSupportChannelsCollector(private val downstream: FlowCollector<List<SupportChannelEntity>>) : FlowCollector<List<SupportChannelEntity>> {
    override suspend fun emit(value: List<SupportChannelEntity>) {
        downstream.emit(value.filter { it.isVisible && !it.isDeleted })
    }
}
