/*
 * A coroutine context element that catches uncaught coroutine exceptions and writes them to the
 * Android log at error level.
 */
package com.example.ui

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

// Logs uncaught background coroutine exceptions
class LoggingExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Passing the exception as the third argument logs its full stack trace, not only the
        // message, which may be null.
        Log.e("OsmanTK_VM", "Handled background coroutine exception safely: ${exception.message}", exception)
    }
}
