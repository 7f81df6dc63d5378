package com.example.ui

import kotlinx.coroutines.delay

// Shows a feedback message and clears it after a timeout
class ShowFeedbackCoroutine(
    private val message: String,
    private val isSuccess: Boolean,
    private val icon: String?,
    private val viewModel: MainViewModel
) {
    suspend fun run() {
        // A null icon defaults by outcome: a check mark on success, a warning sign otherwise.
        val customFeedback = AppFeedback(
            message = message,
            isSuccess = isSuccess,
            iconEmoji = icon ?: (if (isSuccess) "✅" else "⚠️")
        )
        viewModel.appFeedback.value = customFeedback
        
        // Auto-dismiss after 3.5s unless a newer feedback has replaced it
        delay(3500L)
        // Relies on each AppFeedback having its own id; a newer feedback with an equal id would be
        // cleared too.
        if (viewModel.appFeedback.value?.id == customFeedback.id) {
            viewModel.appFeedback.value = null
        }
    }
}
