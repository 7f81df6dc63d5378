/*
 * Validates sign-up input (email, username, password and its confirmation), with each check
 * returning a ValidationResult that is either a success or a failure with a message. It also
 * grades password strength as a separate enum. Within each validator, checks run in a fixed order
 * and stop at the first failure, so only one message is reported. The object holds no mutable
 * state.
 */
package com.example.data.auth

import android.util.Patterns

object AuthValidator {

    /**
     * Compared against the lowercased input, so "Admin" is rejected too, and entries must stay
     * lowercase to match.
     */
    private val RESERVED_USERNAMES = setOf(
        "admin", "administrator", "system", "support", "owner", "root", 
        "mod", "moderator", "superuser", "exampledev", "guest", "api", 
        "auth", "null", "undefined", "master", "official", "help", "info", "security"
    )

    fun validateEmail(email: String): ValidationResult {
        val cleanEmail = email.trim()
        if (cleanEmail.isEmpty()) {
            return ValidationResult(false, "البريد الإلكتروني مطلوب")
        }
        val pattern = Patterns.EMAIL_ADDRESS
        if (!pattern.matcher(cleanEmail).matches()) {
            return ValidationResult(false, "يرجى إدخال بريد إلكتروني بصيغة صحيحة (مثال: user@example.com)")
        }
        return ValidationResult(true)
    }

    fun validateUsername(username: String, isAlreadyTaken: Boolean = false): ValidationResult {
        val cleanUsername = username.trim()
        if (cleanUsername.isEmpty()) {
            return ValidationResult(false, "اسم المستخدم (Username) مطلوب")
        }
        // Length is counted after trimming: "ab" fails and "abc" passes.
        if (cleanUsername.length < 3 || cleanUsername.length > 20) {
            return ValidationResult(false, "يجب أن يكون اسم المستخدم بين 3 و20 حرفاً")
        }
        val usernameRegex = Regex("^[a-zA-Z0-9_]+$")
        if (!usernameRegex.matches(cleanUsername)) {
            return ValidationResult(false, "اسم المستخدم يمكن أن يحتوي فقط على الأحرف الإنجليزية، الأرقام والشرطة السفلية (_)")
        }
        if (RESERVED_USERNAMES.contains(cleanUsername.lowercase())) {
            return ValidationResult(false, "اسم المستخدم هذا محجوز ولنظام التطبيق فقط")
        }
        // The caller decides whether the name is taken. This check comes last, so format errors
        // are reported first.
        if (isAlreadyTaken) {
            return ValidationResult(false, "اسم المستخدم هذا مستخدم بالفعل، يرجى اختيار اسم آخر")
        }
        return ValidationResult(true)
    }

    fun evaluatePasswordStrength(password: String): PasswordStrength {
        // Under 8 characters is WEAK whatever the mix.
        if (password.length < 8) return PasswordStrength.WEAK
        
        val hasUpper = password.any { it.isUpperCase() }
        val hasLower = password.any { it.isLowerCase() }
        val hasDigit = password.any { it.isDigit() }
        // Any non-letter, non-digit character counts as special, spaces included. For example,
        // "Abcdefg1" grades MEDIUM and "Abcdefgh1!" grades STRONG.
        val hasSpecial = password.any { !it.isLetterOrDigit() }

        return if (hasUpper && hasLower && hasDigit) {
            if (password.length >= 10 && hasSpecial) {
                PasswordStrength.STRONG
            } else {
                PasswordStrength.MEDIUM
            }
        } else {
            PasswordStrength.WEAK
        }
    }

    fun validatePassword(password: String): ValidationResult {
        // Uses the same length and character-class rules as evaluatePasswordStrength, so any
        // accepted password grades at least MEDIUM.
        if (password.length < 8) {
            return ValidationResult(false, "يجب أن تكون كلمة المرور 8 أحرف على الأقل")
        }
        val hasUpper = password.any { it.isUpperCase() }
        val hasLower = password.any { it.isLowerCase() }
        val hasDigit = password.any { it.isDigit() }
        
        if (!hasUpper || !hasLower || !hasDigit) {
            return ValidationResult(false, "كلمة المرور يجب أن تحتوي على حرف كبير وحرف صغير ورقم على الأقل")
        }
        return ValidationResult(true)
    }

    fun validateConfirmPassword(password: String, confirm: String): ValidationResult {
        // Exact comparison with no trimming, so a trailing space causes a mismatch.
        if (password != confirm) {
            return ValidationResult(false, "كلمة المرور وتأكيد كلمة المرور غير متطابقتين")
        }
        return ValidationResult(true)
    }
}
