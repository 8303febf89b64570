// Stand-in for Firebase Auth, which no registry here serves: a plain local sign-in service with
// only the members that LoginActivity and SettingsFragment call. Signing in makes a current user
// for the provider; its ID token names that user and provider and is signed with SIGNING_KEY, which
// the backend stand-in (stubs/backend) checks.
package com.google.firebase.auth

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

open class AuthCredential internal constructor(val provider: String, internal val idToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential("google.com", idToken)
}

class OAuthProvider private constructor(val providerId: String) {
    class Builder internal constructor(private val providerId: String) {
        fun build() = OAuthProvider(providerId)
    }

    companion object {
        @JvmStatic
        fun newBuilder(providerId: String) = Builder(providerId)
    }
}

class GetTokenResult internal constructor(val token: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseUser internal constructor(val uid: String, val providerId: String, val email: String) {
    /** A fresh token each call: the claims with the time of issue, then their HMAC-SHA256. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val claims = JSONObject()
            .put("iss", FirebaseAuth.ISSUER)
            .put("sub", uid)
            .put("email", email)
            .put("provider", providerId)
            .put("iat", System.currentTimeMillis() / 1000)
        val body = base64(claims.toString().toByteArray(Charsets.UTF_8))
        val mac = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(FirebaseAuth.SIGNING_KEY.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        }
        return Tasks.forResult(GetTokenResult(body + "." + base64(mac.doFinal(body.toByteArray(Charsets.UTF_8)))))
    }

    private fun base64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}

class FirebaseAuth private constructor() {

    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        if (credential.idToken.isNullOrBlank()) {
            return Tasks.forException(IllegalArgumentException("The ${credential.provider} credential has no ID token."))
        }
        return Tasks.forResult(AuthResult(signIn(credential.provider)))
    }

    /** The provider's browser flow can't run here: the user is signed in to that provider at once. */
    fun startActivityForSignInWithProvider(activity: Activity, provider: OAuthProvider): Task<AuthResult> =
        Tasks.forResult(AuthResult(signIn(provider.providerId)))

    fun signOut() {
        currentUser = null
    }

    private fun signIn(providerId: String): FirebaseUser {
        val user = FirebaseUser(UUID.randomUUID().toString(), providerId, "user@$providerId")
        currentUser = user
        return user
    }

    companion object {
        const val ISSUER = "firebase-auth-stand-in"
        const val SIGNING_KEY = "firebase-auth-stand-in-key"
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}
