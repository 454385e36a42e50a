// Stand-in for Firebase Auth; sign-in services are not rebuilt here. A Google credential whose ID
// token the picker stand-in issued signs that account in; each e-mail keeps one uid.
package com.google.firebase.auth

import com.google.android.gms.auth.api.signin.idTokenAccount
import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseAuth private constructor() {
    @Volatile var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = Task.of {
        val (email, name) = idTokenAccount(credential.idToken) ?: throw IllegalArgumentException("Nieprawidłowy token Google")
        // Real Firebase generates uids. Here the lower-cased e-mail fixes the uid, so letter case
        // never splits an account.
        val uid = UUID.nameUUIDFromBytes("google:${email.lowercase()}".toByteArray()).toString().replace("-", "")
        AuthResult(FirebaseUser(uid, name, email).also { currentUser = it })
    }

    fun signOut() { currentUser = null }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(val uid: String, val displayName: String?, val email: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

class AuthCredential internal constructor(internal val idToken: String?)

object GoogleAuthProvider {
    @JvmStatic fun getCredential(idToken: String?, accessToken: String?) = AuthCredential(idToken)
}
