// Stand-in for Google Sign-In (play-services-auth); sign-in services are not rebuilt here. The
// sign-in intent goes to the phone's account picker; its answer (pickedAccount) carries the chosen
// account back in the result intent, with an ID token only when the app asked for one.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import android.util.Base64
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

private const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
private const val EXTRA_CLIENT_ID = "serverClientId"
private const val EXTRA_EMAIL = "email"
private const val EXTRA_ID_TOKEN = "idToken"
private const val SIGN_IN_CANCELLED = 12501

class GoogleSignInOptions private constructor(internal val serverClientId: String?) {
    class Builder(options: GoogleSignInOptions) {
        private var serverClientId = options.serverClientId

        fun requestIdToken(serverClientId: String) = apply { this.serverClientId = serverClientId }
        /**
         * Ignored here; the real builder adds the email scope.
         */
        fun requestEmail() = this
        fun build() = GoogleSignInOptions(serverClientId)
    }

    companion object {
        @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions(null)
    }
}

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {
    val signInIntent: Intent get() = Intent(ACTION_SIGN_IN).putExtra(EXTRA_CLIENT_ID, options.serverClientId)

    /**
     * Does nothing here and is already complete, unlike the real client, which clears the
     * signed-in account.
     */
    fun signOut(): Task<Void?> = Task.forResult(null)
}

class GoogleSignInAccount internal constructor(val idToken: String?)

object GoogleSignIn {
    @JvmStatic fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(options)

    /** The account that the picker answered with; a cancelled pick (no account) fails with SIGN_IN_CANCELLED. */
    @JvmStatic fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> =
        if (data?.getStringExtra(EXTRA_EMAIL) == null) Task.forException(ApiException(SIGN_IN_CANCELLED))
        else Task.forResult(GoogleSignInAccount(data.getStringExtra(EXTRA_ID_TOKEN)))
}

/** The phone's account picker answering [request] with the account [displayName] / [email]. */
fun pickedAccount(request: Intent, displayName: String, email: String): Intent = Intent().apply {
    putExtra(EXTRA_EMAIL, email)
    if (request.getStringExtra(EXTRA_CLIENT_ID) != null) putExtra(EXTRA_ID_TOKEN, encode("$email\n$displayName"))
}

private fun encode(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP or Base64.URL_SAFE)

/** The e-mail and name that an ID token from [pickedAccount] was issued for, or null for any other token. */
internal fun idTokenAccount(idToken: String?): Pair<String, String>? = runCatching {
    String(Base64.decode(idToken, Base64.URL_SAFE)).split('\n').let { (email, name) -> email to name }
}.getOrNull()
