// Stand-in for Firebase Auth, used because Firebase is not available here.
package com.google.firebase.auth

/** Carries the Google ID token to FirebaseAuth.signInWithCredential. */
class AuthCredential internal constructor(internal val idToken: String?, internal val accessToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken, accessToken)
}
