/*
 * Password strength levels, declared weakest to strongest, so ordinals rise with strength.
 */
package com.example.data.auth

enum class PasswordStrength {
    WEAK,
    MEDIUM,
    STRONG
}
