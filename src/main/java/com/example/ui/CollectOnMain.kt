package com.example.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow

/**
 * collectAsStateWithLifecycle on the main thread. The repository's flows are written from IO
 * threads by the sync; collecting on Main keeps every state write of the browsing screens on the UI
 * thread, whatever dispatcher the composition's effects run on.
 */
@Composable
fun <T> Flow<T>.collectOnMain(initialValue: T): State<T> =
    collectAsStateWithLifecycle(initialValue = initialValue, context = Dispatchers.Main)
