// Stand-in for Firebase Auth, used because Firebase is not available here.
package com.google.firebase.auth

class FirebaseAuthUserCollisionException(message: String) : RuntimeException(message)

class FirebaseAuthWeakPasswordException(message: String) : RuntimeException(message)
