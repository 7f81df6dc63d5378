/*
 * Narrows each emitted message list to the two-way conversation between two users and orders it by
 * timestamp.
 */
package com.example.data.database

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChatMessagesBetweenFlow(private val flow: Flow<List<ChatMessageEntity>>, private val user1: String, private val user2: String) : Flow<List<ChatMessageEntity>> {
    override suspend fun collect(collector: FlowCollector<List<ChatMessageEntity>>) {
        // Only the given ids are trimmed, so a stored id with surrounding spaces never matches.
        val cleanUser1 = user1.trim()
        val cleanUser2 = user2.trim()
        // sortedBy is stable, so messages with equal timestamps keep their upstream order, and an
        // empty result is still emitted.
        flow.collect { msgs ->
            // Messages in either direction between the two users, oldest first
            msgs.filter { 
                (it.senderId.equals(cleanUser1, ignoreCase=true) && it.receiverId.equals(cleanUser2, ignoreCase=true)) || 
                (it.senderId.equals(cleanUser2, ignoreCase=true) && it.receiverId.equals(cleanUser1, ignoreCase=true)) 
            }.sortedBy { it.timestamp }.let { v -> collector.emit(v) }
        }
    }
}
