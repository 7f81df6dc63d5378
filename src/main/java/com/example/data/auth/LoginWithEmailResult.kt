/*
 * Signs a user in by e-mail and password, with Firebase checking the password and Supabase holding
 * the profile. The Supabase profile is looked up by uid and then by e-mail, checked for a ban,
 * given Firebase's verification flag and synced back. The result is Success for a verified user,
 * RequiresEmailVerification for an unverified one, or AccountBanned after sign-out for a banned
 * one. Without a Firebase sign-in, only a non-admin Supabase lookup can still report a ban, and
 * every other path ends in the generic credential error.
 */
package com.example.data.auth

import android.util.Log
import com.example.data.database.UserEntity
import kotlinx.coroutines.tasks.await

internal suspend fun AuthManager.loginWithEmailResult(email: String, pass: String): AuthResult<UserEntity> {
    val cleanEmail = email.trim()
    val cleanPass = pass.trim()

    if (cleanEmail.isBlank() || cleanPass.isBlank()) {
        return AuthResult.Error("يرجى إدخال البريد الإلكتروني وكلمة المرور.")
    }

    // The match ignores case, and the flag only skips the Supabase ban lookup further down.
    val isAdmin = cleanEmail.equals("owner@mail.example", ignoreCase = true) ||
            cleanEmail.equals("owner@app.example", ignoreCase = true)

    // First, try authenticating with Firebase if available
    val auth = firebaseAuth
    if (auth != null) {
        try {
            val authResult = auth.signInWithEmailAndPassword(cleanEmail, cleanPass).await()
            val firebaseUser = authResult.user
            if (firebaseUser != null) {
                // This is recorded as soon as Firebase accepts the credentials, before the ban
                // check, so a banned account still counts as a successful attempt.
                LoginRateLimiter.recordSuccess(cleanEmail)

                try {
                    // Reloading refreshes the cached user so that isEmailVerified reflects any
                    // verification done since the last sign-in. If the reload fails, the cached
                    // value is kept.
                    firebaseUser.reload().await()
                } catch (e: Exception) {
                    // Ignore reload error
                }

                val isFirebaseVerified = firebaseUser.isEmailVerified

                // Look up the Supabase profile by uid first, then by email
                var fetchedUser = fetchUserProfileFromSupabase(firebaseUser.uid, cleanEmail)
                if (fetchedUser == null) {
                    fetchedUser = fetchUserProfileByEmailFromSupabase(cleanEmail)
                }

                // The deleted flag or any of these four statuses rejects the login. A profile
                // missing from both lookups is not treated as banned.
                if (fetchedUser != null && (fetchedUser.isDeleted || fetchedUser.status == "BANNED" || fetchedUser.status == "SUSPENDED" || fetchedUser.status == "DELETED" || fetchedUser.status == "SOFT_DELETED")) {
                    try {
                        auth.signOut()
                    } catch (e: Exception) {}
                    return AuthResult.AccountBanned("تم حظر هذا الحساب من قبل إدارة المنصة لمخالفة القوانين وشروط الخدمة.", fetchedUser.status)
                }

                val enrichedUser = if (fetchedUser != null) {
                    // The stored id stays, so the row found by e-mail keeps its links
                    fetchedUser.copy(isVerified = isFirebaseVerified)
                } else {
                    val baseName = cleanEmail.substringBefore("@")
                    val fallbackUser = UserEntity(
                        id = firebaseUser.uid,
                        email = cleanEmail,
                        username = baseName,
                        name = firebaseUser.displayName ?: baseName,
                        isVerified = isFirebaseVerified
                    )
                    fallbackUser
                }

                try {
                    // A failed sync is ignored, so the login result does not depend on it.
                    syncUserToSupabase(enrichedUser)
                } catch (_: Exception) {
                }

                return if (isFirebaseVerified) {
                    AuthResult.Success(enrichedUser)
                } else {
                    AuthResult.RequiresEmailVerification
                }
            }
        } catch (e: Exception) {
            Log.w("APP_AUTH", "Firebase Login error: ${e.message}", e)
            // Only messages containing these substrings return here. Others, such as network
            // failures, fall through to the ban lookup.
            if ((e.message.orEmpty().contains("password", true) || e.message.orEmpty().contains("invalid-credential", true) || e.message.orEmpty().contains("wrong-password", true))) {
                return AuthResult.Error("البريد الإلكتروني أو كلمة المرور غير صحيحة.")
            }
        }
    }

    // Without a Firebase sign-in no password was checked, so no fallback signs anyone in.
    // Non-admin: fall back to the Supabase profile looked up by email
    if (!isAdmin) {
        try {
            val supabaseRemoteUser = fetchUserProfileByEmailFromSupabase(cleanEmail)
            if (supabaseRemoteUser != null) {
                // It can only report a ban
                if (supabaseRemoteUser.isDeleted || supabaseRemoteUser.status == "BANNED" || supabaseRemoteUser.status == "SUSPENDED" || supabaseRemoteUser.status == "DELETED" || supabaseRemoteUser.status == "SOFT_DELETED") {
                    return AuthResult.AccountBanned("تم حظر هذا الحساب من قبل إدارة المنصة لمخالفة القوانين وشروط الخدمة.", supabaseRemoteUser.status)
                }
            }
        } catch (_: Exception) {
        }
    }

    return AuthResult.Error("البريد الإلكتروني أو كلمة المرور غير صحيحة.")
}
