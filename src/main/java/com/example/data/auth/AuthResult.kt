/*
 * Sealed outcome of the auth calls; only Success carries a typed value.
 */
package com.example.data.auth

sealed class AuthResult<out T> {
    data class Success<T>(val data: T) : AuthResult<T>()
    /**
     * Zero means no lockout; loginWithEmail fills in the seconds left.
     */
    data class Error(val message: String, val lockoutSeconds: Int = 0) : AuthResult<Nothing>()
    object RequiresEmailVerification : AuthResult<Nothing>()
    data class AccountBanned(
        val reason: String = "تم حظر هذا الحساب من قبل إدارة المنصة لمخالفة سياسات الاستخدام.",
        val status: String = "BANNED"
    ) : AuthResult<Nothing>()
}
