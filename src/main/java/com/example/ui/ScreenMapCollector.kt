package com.example.ui

import kotlinx.coroutines.flow.FlowCollector

// Maps the back stack to its top screen, falling back to Screen.Splash when empty
class ScreenMapCollector(private val collector: FlowCollector<Screen>) : FlowCollector<List<Screen>> {
    override suspend fun emit(value: List<Screen>) {
        // The last entry is the current screen, and downstream always receives a screen.
        collector.emit(value.lastOrNull() ?: Screen.Splash)
    }
}
