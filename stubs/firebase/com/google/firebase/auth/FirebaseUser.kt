// Stand-in for Firebase Auth, used because Firebase is not available here. One object per
// in-memory account, so its fields are always current and reload() only checks that the account
// still exists.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(
    private val auth: FirebaseAuth,
    val uid: String,
    email: String?,
    val displayName: String?,
    val photoUrl: Uri?,
    isEmailVerified: Boolean,
    internal var password: String?
) {
    @Volatile
    var email: String? = email
        internal set

    @Volatile
    var isEmailVerified: Boolean = isEmailVerified
        internal set

    fun reload(): Task<Void> =
        if (auth.exists(this)) Tasks.forResult<Void>(null) else Tasks.forException(auth.userNotFound())

    fun sendEmailVerification(): Task<Void> = auth.recordVerificationEmail(this)

    fun updatePassword(password: String): Task<Void> {
        if (!auth.exists(this)) return Tasks.forException(auth.userNotFound())
        if (password.length < 6) return Tasks.forException(auth.weakPassword())
        this.password = password
        return Tasks.forResult<Void>(null)
    }

    /** The account signs in with [email] from now on; an address another account holds is refused. */
    fun updateEmail(email: String): Task<Void> = auth.changeEmail(this, email)

    fun delete(): Task<Void> = auth.remove(this)
}
