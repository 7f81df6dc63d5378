/*
 * Registers a new email account and returns the outcome as an AuthResult. When authManager exposes
 * a Firebase Auth instance, it creates the Firebase account and tries to send a verification
 * email. It then builds an unverified user, default settings and a welcome notification under the
 * Firebase UID, hands them to syncUserToSupabase, and returns RequiresEmailVerification. When
 * there is no Firebase instance, it builds an already-verified user under a generated id and syncs
 * that instead. Account-creation failures become Arabic error messages.
 */
package com.example.data.auth

import android.util.Log
import com.example.data.database.NotificationEntity
import com.example.data.database.UserEntity
import com.example.data.database.UserSettingsEntity
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException
import kotlinx.coroutines.tasks.await
import java.util.UUID

class RegisterWithEmailAction(
    private val email: String,
    private val pass: String,
    private val username: String,
    private val authManager: AuthManager,
    private val gender: String
) {
    /**
     * All three inputs are trimmed first, so the Firebase account, the stored email and username,
     * and the password passed to the sync all use trimmed values; a password typed with
     * surrounding spaces is registered without them.
     */
    suspend fun run(): AuthResult<UserEntity> {
        val cleanEmail = email.trim()
        val cleanPass = pass.trim()
        val cleanUsername = username.trim()

        // 1. Inscription via Firebase Auth
        val firebaseAuth = authManager.firebaseAuth
        // If firebaseAuth is null, this whole block is skipped and control goes straight to the
        // fallback path below.
        if (firebaseAuth != null) {
            try {
                Log.d("DEMO_AUTH", "[REGISTRATION] Firebase Register Started for: $cleanEmail")
                val authResult = firebaseAuth.createUserWithEmailAndPassword(cleanEmail, cleanPass).await()
                val firebaseUser = authResult.user
                
                // If the creation result carries no user, nothing is thrown: execution leaves this
                // block and falls through to the fallback path, which creates a verified user with
                // a generated id.
                if (firebaseUser != null) {
                    Log.d("DEMO_AUTH", "[REGISTRATION] Firebase Success: UID = ${firebaseUser.uid}")
                    
                    // Envoi d'un e-mail de vérification ; un échec n'est qu'un avertissement
                    try {
                        // This send has its own try, so a failure cannot reach the outer catch,
                        // which would otherwise report an Error for an account that was already
                        // created.
                        firebaseUser.sendEmailVerification().await()
                        Log.d("DEMO_AUTH", "[REGISTRATION] Verification email sent successfully to: $cleanEmail")
                    } catch (ve: Exception) {
                        Log.w("DEMO_AUTH", "[REGISTRATION] Verification email send warning: ${ve.message}")
                    }

                    // Création de l'utilisateur non vérifié et synchronisation Supabase
                    val newUser = UserEntity(
                        id = firebaseUser.uid,
                        email = cleanEmail,
                        username = cleanUsername,
                        name = cleanUsername,
                        gender = gender,
                        avatar = "https://images.unsplash.com/photo-1535713875002-d1d0cf377fde?auto=format&fit=crop&w=150&h=150&q=80",
                        isVerified = false
                    )
                    
                    val settings = UserSettingsEntity(newUser.id, true, "ar", true)
                    
                    val welcomeNotify = NotificationEntity(
                        userId = newUser.id,
                        title = "مرحباً بك في DemoApp! 🚀",
                        message = "تم إنشاء حسابك بنجاح. يرجى تأكيد البريد الإلكتروني لتتمكن من استخدام كافة ميزات التطبيق."
                    )
                    
                    // Synchronisation avec Supabase ; les erreurs sont ignorées
                    try {
                        authManager.syncUserToSupabase(newUser, settings, welcomeNotify, cleanPass)
                    } catch (ignored: Exception) { }
                    
                    // L'e-mail doit être confirmé avant de continuer
                    return AuthResult.RequiresEmailVerification
                }
            } catch (e: Exception) {
                // Only errors from account creation, or from building the entities, reach this
                // catch, because the email send and the sync each catch their own exceptions.
                Log.e("DEMO_AUTH", "[REGISTRATION] Firebase creation error: ${e.message}", e)
                val msg = e.message ?: ""
                // The error is matched by exception type and also by message text, so a duplicate
                // email reported in either form gives the same message.
                if (e is FirebaseAuthUserCollisionException || msg.contains("already in use") || msg.contains("email-already-in-use")) {
                    return AuthResult.Error("البريد الإلكتروني هذا مستخدم بالفعل في نظام التطبيق.")
                }
                // The weak-password check runs only after the duplicate-email check has failed to
                // match.
                if (e is FirebaseAuthWeakPasswordException || msg.contains("weak-password") || msg.contains("Password should be")) {
                    return AuthResult.Error("كلمة المرور ضعيفة جداً، يرجى اختيار كلمة مرور تحتوي على 6 خانات على الأقل.")
                }
                return AuthResult.Error("فشل إنشاء الحساب: " + (e.localizedMessage ?: "حدث خطأ غير متوقع"))
            }
        }

        // 2. Repli : création directe d'un utilisateur vérifié avec un identifiant généré
        return try {
            // A UUID string is 36 characters with 4 hyphens. Removing the hyphens leaves 32 hex
            // characters, and take(16) keeps the first 16, so the id is "usr_" plus 16 hex
            // characters, 20 characters in all.
            val generatedId = "usr_" + UUID.randomUUID().toString().replace("-", "").take(16)
            val newUser = UserEntity(
                id = generatedId,
                email = cleanEmail,
                username = cleanUsername,
                name = cleanUsername,
                gender = gender,
                avatar = "https://images.unsplash.com/photo-1535713875002-d1d0cf377fde?auto=format&fit=crop&w=150&h=150&q=80",
                isVerified = true
            )

            val settings = UserSettingsEntity(newUser.id, true, "ar", true)

            val welcomeNotify = NotificationEntity(
                userId = newUser.id,
                title = "مرحباً بك في DemoApp! 🚀",
                message = "تم إنشاء حسابك بنجاح، نتمنى لك تجربة ممتعة في المنصة."
            )
            
            // Synchronisation avec Supabase
            authManager.syncUserToSupabase(newUser, settings, welcomeNotify, cleanPass)
            // On this path, sync errors are not ignored: any exception from syncUserToSupabase
            // goes to the catch below and returns Error instead of Success.
            AuthResult.Success(newUser)
        } catch (e: Exception) {
            AuthResult.Error("فشل إنشاء الحساب: " + (e.localizedMessage ?: "حدث خطأ غير متوقع"))
        }
    }
}
