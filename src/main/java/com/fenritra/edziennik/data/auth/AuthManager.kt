package com.fenritra.edziennik.data.auth

import android.content.Context
import com.fenritra.edziennik.R
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider

/**
 * Logowanie Googlem: konto Google daje ID token, który Firebase Auth wymienia na sesję.
 */
class AuthManager(private val context: Context) {

    /**
     * A getter, so the instance is looked up on each use rather than stored.
     */
    private val auth: FirebaseAuth get() = FirebaseAuth.getInstance()

    val currentUser: FirebaseUser? get() = auth.currentUser

    /** The ID token is requested for the Web client ID from firebase.xml, the one Firebase Auth accepts. */
    fun googleSignInClient(): GoogleSignInClient = GoogleSignIn.getClient(
        context,
        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(context.getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
    )

    fun signInWithGoogleIdToken(idToken: String, onResult: (Result<FirebaseUser>) -> Unit) {
        // The access token is null: only the Google ID token is exchanged.
        auth.signInWithCredential(GoogleAuthProvider.getCredential(idToken, null))
            .addOnCompleteListener { task ->
                val user = if (task.isSuccessful) task.result.user else null
                // Success needs a user. A failed task with no exception, or a successful one
                // without a user, gets the fallback message.
                onResult(
                    if (user != null) Result.success(user)
                    else Result.failure(task.exception ?: IllegalStateException("Logowanie nie powiodło się."))
                )
            }
    }

    /** Signs out of Firebase and of the Google account, so the next sign-in asks for an account again. */
    fun signOut() {
        auth.signOut()
        // Builds a fresh client with the same options just to sign out of the Google account.
        googleSignInClient().signOut()
    }
}
