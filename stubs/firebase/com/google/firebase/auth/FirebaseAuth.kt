// Stand-in for Firebase Auth, used because Firebase is not available here. Accounts live in
// memory only; e-mails are not sent but recorded in sentEmails, whose codes a run "opens" with
// applyActionCode / confirmPasswordReset.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.util.Base64
import java.util.UUID

class FirebaseAuth private constructor() {

    /** One recorded e-mail: type is VERIFY_EMAIL or PASSWORD_RESET. */
    data class SentEmail(val type: String, val email: String, val oobCode: String)

    private val accounts = LinkedHashMap<String, FirebaseUser>()
    private val mails = ArrayList<SentEmail>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    val sentEmails: List<SentEmail>
        get() = synchronized(this) { mails.toList() }

    /**
     * The tasks returned here are already complete, unlike Firebase's, which finish later. The
     * e-mail's format is not checked here either, while Firebase rejects a badly formatted
     * address.
     */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(this) {
        val key = email.trim().lowercase()
        if (accounts.containsKey(key)) {
            return Tasks.forException(FirebaseAuthUserCollisionException("The email address is already in use by another account. [ email-already-in-use ]"))
        }
        if (password.length < 6) {
            return Tasks.forException(weakPassword())
        }
        val user = FirebaseUser(this, newUid(), key, null, null, false, password)
        accounts[key] = user
        currentUser = user
        Tasks.forResult(AuthResult(user))
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(this) {
        val user = accounts[email.trim().lowercase()]
        if (user == null || user.password == null || user.password != password) {
            // A wrong or unknown login fails here with a plain RuntimeException, while Firebase
            // throws a FirebaseAuthInvalidCredentialsException.
            return Tasks.forException(RuntimeException("The supplied auth credential is incorrect, malformed or has expired. [ invalid-credential ]"))
        }
        currentUser = user
        Tasks.forResult(AuthResult(user))
    }

    /** Signs in the account of the Google ID token's e-mail, creating it when new. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = synchronized(this) {
        // The token's payload is only decoded, with no check of its signature, issuer, audience or
        // expiry, unlike Firebase, which verifies the Google ID token.
        val payload = try {
            JSONObject(String(Base64.getUrlDecoder().decode(credential.idToken.orEmpty().split(".")[1]), Charsets.UTF_8))
        } catch (e: Exception) {
            null
        }
        val key = payload?.optString("email").orEmpty().trim().lowercase()
        if (key.isEmpty()) {
            return Tasks.forException(RuntimeException("The supplied auth credential is incorrect, malformed or has expired. [ invalid-credential ]"))
        }
        val user = accounts.getOrPut(key) {
            val picture = payload!!.optString("picture")
            FirebaseUser(
                this,
                newUid(),
                key,
                payload.optString("name").ifEmpty { null },
                if (picture.isEmpty()) null else Uri.parse(picture),
                true,
                null
            )
        }
        currentUser = user
        Tasks.forResult(AuthResult(user))
    }

    fun sendPasswordResetEmail(email: String): Task<Void> = synchronized(this) {
        val key = email.trim().lowercase()
        if (!accounts.containsKey(key)) {
            return Tasks.forException(RuntimeException("There is no user record corresponding to this identifier. The user may have been deleted. [ user-not-found ]"))
        }
        mails.add(SentEmail("PASSWORD_RESET", key, UUID.randomUUID().toString()))
        Tasks.forResult<Void>(null)
    }

    /** Opens a VERIFY_EMAIL link: the account's e-mail becomes verified. */
    fun applyActionCode(code: String): Task<Void> = synchronized(this) {
        val mail = mails.firstOrNull { it.oobCode == code && it.type == "VERIFY_EMAIL" }
        val user = mail?.let { accounts[it.email] }
            ?: return Tasks.forException(RuntimeException("The action code is invalid. [ invalid-action-code ]"))
        user.isEmailVerified = true
        Tasks.forResult<Void>(null)
    }

    /** Opens a PASSWORD_RESET link with the new password chosen on its page. */
    fun confirmPasswordReset(code: String, newPassword: String): Task<Void> = synchronized(this) {
        val mail = mails.firstOrNull { it.oobCode == code && it.type == "PASSWORD_RESET" }
        val user = mail?.let { accounts[it.email] }
            ?: return Tasks.forException(RuntimeException("The action code is invalid. [ invalid-action-code ]"))
        if (newPassword.length < 6) return Tasks.forException(weakPassword())
        user.password = newPassword
        Tasks.forResult<Void>(null)
    }

    fun signOut() {
        currentUser = null
    }

    internal fun recordVerificationEmail(user: FirebaseUser): Task<Void> = synchronized(this) {
        if (!exists(user)) return Tasks.forException(userNotFound())
        mails.add(SentEmail("VERIFY_EMAIL", user.email.orEmpty(), UUID.randomUUID().toString()))
        Tasks.forResult<Void>(null)
    }

    internal fun exists(user: FirebaseUser): Boolean = synchronized(this) { accounts[user.email.orEmpty()] === user }

    internal fun remove(user: FirebaseUser): Task<Void> = synchronized(this) {
        if (!exists(user)) return Tasks.forException(userNotFound())
        accounts.remove(user.email.orEmpty())
        if (currentUser === user) currentUser = null
        Tasks.forResult<Void>(null)
    }

    internal fun changeEmail(user: FirebaseUser, email: String): Task<Void> = synchronized(this) {
        if (!exists(user)) return Tasks.forException(userNotFound())
        val key = email.trim().lowercase()
        if (accounts[key].let { it != null && it !== user }) {
            return Tasks.forException(FirebaseAuthUserCollisionException("The email address is already in use by another account. [ email-already-in-use ]"))
        }
        accounts.remove(user.email.orEmpty())
        accounts[key] = user
        user.email = key
        Tasks.forResult<Void>(null)
    }

    internal fun weakPassword() =
        FirebaseAuthWeakPasswordException("The given password is invalid. [ weak-password: Password should be at least 6 characters ]")

    internal fun userNotFound() =
        RuntimeException("There is no user record corresponding to this identifier. The user may have been deleted. [ user-not-found ]")

    private fun newUid(): String = UUID.randomUUID().toString().replace("-", "").take(28)

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

/** What a sign-in or account creation yields. */
class AuthResult internal constructor(val user: FirebaseUser?)
