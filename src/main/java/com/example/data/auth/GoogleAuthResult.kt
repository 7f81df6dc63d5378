/*
 * Outcome of a Google sign-in: ID token, error message, or cancellation.
 */
package com.example.data.auth

sealed class GoogleAuthResult {
    data class Success(val idToken: String) : GoogleAuthResult()
    data class Error(val message: String) : GoogleAuthResult()
    object Cancelled : GoogleAuthResult()
}
