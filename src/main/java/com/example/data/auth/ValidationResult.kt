package com.example.data.auth

/**
 * errorMessage is null exactly when isValid is true.
 */
data class ValidationResult(val isValid: Boolean, val errorMessage: String? = null)
