/*
 * Signs a user in through native Google Sign-In, a Firebase browser OAuth flow for google.com or
 * github.com, or an emailed magic link. Provider flows end with a freshly refreshed Firebase ID
 * token, which completeTalralioLogin posts to the backend; the backend returns an API key and
 * profile, which are saved to shared preferences before MainActivity opens. A failed native Google
 * step falls back to startFirebaseOAuthProvider("google.com"). Network calls run on plain threads
 * and post results back with runOnUiThread. The UI ends in setUiBusy, showError or startMain,
 * which all toggle the same buttons, progress bar and status and error texts.
 */
package com.talralio.vpn

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.OAuthProvider
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * When onCreate skips to startMain, setContentView and the view lookups never run, so the lateinit
 * view fields and auth stay unassigned for that instance.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Assigned in onCreate after the views; the provider flows and firebaseAuthWithGoogle read it,
     * so they rely on onCreate having got that far.
     */
    private lateinit var auth: FirebaseAuth

    private lateinit var googleBtn: MaterialButton
    private lateinit var githubBtn: MaterialButton
    private lateinit var emailInput: TextInputEditText
    private lateinit var magicLinkBtn: MaterialButton
    private lateinit var statusText: TextView
    private lateinit var progress: ProgressBar
    private lateinit var errorText: TextView

    companion object {
        private const val TAG = "TalralioLogin"
        private const val PREFS = "talralio_prefs"
        /**
         * These keys are shared by isLoggedIn, which reads them, and completeTalralioLogin, which
         * writes them.
         */
        private const val KEY_API_TOKEN = "api_token"
        private const val KEY_USER_EMAIL = "user_email"
        private const val KEY_USER_NAME = "user_name"
        private const val BASE_URL = "https://app.example"
        const val WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

        fun isLoggedIn(context: Context): Boolean {
            val prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE)
            val email = prefs.getString(KEY_USER_EMAIL, null)
            val token = prefs.getString(KEY_API_TOKEN, null)
            return !email.isNullOrBlank() || !token.isNullOrBlank()
        }
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED. A non-blank ID token leads to firebaseAuthWithGoogle, a cancel
     * leads to an error, and any other outcome leads to the browser flow.
     */
    private val googleSignInLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.data != null) {
                val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
                try {
                    // getResult throws ApiException when Play Services reports a failed sign-in,
                    // and the account may still come back null.
                    val account = task.getResult(ApiException::class.java)
                    val idToken = account?.idToken
                    if (!idToken.isNullOrBlank()) {
                        setUiBusy("Authenticating with Talralio...")
                        firebaseAuthWithGoogle(idToken)
                        return@registerForActivityResult
                    }
                } catch (e: ApiException) {
                    Log.w(TAG, "Play Services returned status=${e.statusCode}, message=${e.message}")
                    // Only SIGN_IN_CANCELLED ends the flow here. Every other ApiException status
                    // falls through to the browser-based provider flow below.
                    if (e.statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                        showError("Google Sign-In was cancelled.")
                        return@registerForActivityResult
                    }
                    // Fall back to the Firebase OAuth provider flow
                    Log.i(TAG, "Attempting Firebase OAuthProvider for google.com as fallback...")
                    startFirebaseOAuthProvider("google.com")
                    return@registerForActivityResult
                } catch (e: Exception) {
                    // After logging, control leaves the try and reaches the fallback at the end of
                    // the callback.
                    Log.e(TAG, "Unexpected error in GoogleSignIn result", e)
                }
            }
            // Fallback for a missing intent, a blank ID token or an unexpected error
            startFirebaseOAuthProvider("google.com")
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Skip the login screen unless it was explicitly requested
        val forceShow = intent?.getBooleanExtra("force_show", false) ?: false
        // All three checks must pass to skip. For example, with stored prefs but no current
        // Firebase user, the login screen is still shown.
        if (!forceShow && isLoggedIn(this) && FirebaseAuth.getInstance().currentUser != null) {
            startMain()
            return
        }

        setContentView(R.layout.activity_login)

        googleBtn = findViewById(R.id.googleSignInBtn)
        githubBtn = findViewById(R.id.githubSignInBtn)
        emailInput = findViewById(R.id.emailInput)
        magicLinkBtn = findViewById(R.id.sendMagicLinkBtn)
        statusText = findViewById(R.id.loginStatusText)
        progress = findViewById(R.id.loginProgress)
        errorText = findViewById(R.id.loginError)

        auth = FirebaseAuth.getInstance()

        // Setup Standard Google Sign-In
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(WEB_CLIENT_ID)
            .requestEmail()
            .build()

        googleSignInClient = GoogleSignIn.getClient(this, gso)

        googleBtn.setOnClickListener { startNativeGoogleSignIn() }
        // GitHub has no native path and always uses the Firebase provider flow.
        githubBtn.setOnClickListener { startFirebaseOAuthProvider("github.com") }

        magicLinkBtn.setOnClickListener {
            val email = emailInput.text?.toString()?.trim() ?: ""
            // Only checks for a non-empty value containing "@", so "a@" is accepted and sent to
            // the server.
            if (email.isEmpty() || !email.contains("@")) {
                showError("Please enter a valid workspace email address.")
                return@setOnClickListener
            }
            sendMagicLink(email)
        }
    }

    private fun startNativeGoogleSignIn() {
        setUiBusy("Connecting to Google...")
        // Signing out first clears the cached Google account so the account chooser is shown
        // again. The sign-in intent launches once signOut completes, whether or not it succeeded.
        googleSignInClient.signOut().addOnCompleteListener {
            val signInIntent = googleSignInClient.signInIntent
            googleSignInLauncher.launch(signInIntent)
        }
    }

    private fun firebaseAuthWithGoogle(idToken: String) {
        // Only the ID token is passed; the access token argument is null.
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        auth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    val firebaseUser = auth.currentUser
                    if (firebaseUser != null) {
                        // Passing true forces a token refresh, so the Talralio server always
                        // receives a fresh Firebase ID token rather than a cached one near expiry.
                        firebaseUser.getIdToken(true)?.addOnCompleteListener { tokenTask ->
                            if (tokenTask.isSuccessful) {
                                val firebaseIdToken = tokenTask.result?.token
                                if (!firebaseIdToken.isNullOrBlank()) {
                                    completeTalralioLogin(firebaseIdToken, "google")
                                } else {
                                    showError("Failed to obtain Firebase security token.")
                                }
                            } else {
                                showError("Firebase token error: ${tokenTask.exception?.message}")
                            }
                        }
                    }
                } else {
                    Log.e(TAG, "Credential sign-in failed, trying OAuthProvider...", task.exception)
                    // A rejected credential goes on to the browser flow instead of showing an
                    // error.
                    startFirebaseOAuthProvider("google.com")
                }
            }
    }

    private fun startFirebaseOAuthProvider(providerId: String) {
        // Any providerId containing "google" is labelled Google; every other id is labelled
        // GitHub.
        setUiBusy("Opening ${if (providerId.contains("google")) "Google" else "GitHub"} sign-in...")
        
        val provider = OAuthProvider.newBuilder(providerId).build()
        // Firebase opens the provider page outside the app, and the listeners fire once that flow
        // returns or fails.
        auth.startActivityForSignInWithProvider(this, provider)
            .addOnSuccessListener { authResult ->
                val firebaseUser = authResult.user
                if (firebaseUser != null) {
                    firebaseUser.getIdToken(true)?.addOnCompleteListener { tokenTask ->
                        if (tokenTask.isSuccessful) {
                            val firebaseIdToken = tokenTask.result?.token
                            if (!firebaseIdToken.isNullOrBlank()) {
                                // Maps the provider id to the short name the backend expects,
                                // "google" or "github".
                                completeTalralioLogin(firebaseIdToken, if (providerId.contains("google")) "google" else "github")
                            } else {
                                showError("Failed to obtain security token.")
                            }
                        } else {
                            showError("Token retrieval failed: ${tokenTask.exception?.message}")
                        }
                    }
                }
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "$providerId sign-in failed", e)
                showError("Sign-in failed: ${e.message}")
            }
    }

    /**
     * Runs on a worker thread because Android forbids network I/O on the main thread. It only asks
     * the backend to email a link; finishing sign-in from that link is not handled in this
     * activity.
     */
    private fun sendMagicLink(email: String) {
        setUiBusy("Sending magic link to $email...")
        Thread {
            try {
                val url = URL("$BASE_URL/api/auth/send-magic-link")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                // 10000 ms, that is 10 seconds each for connecting and for reading the response.
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                val payload = JSONObject().apply {
                    put("email", email)
                    put("continueUrl", "$BASE_URL/sign-in")
                }

                conn.outputStream.use { os ->
                    os.write(payload.toString().toByteArray(Charsets.UTF_8))
                }

                // Reading responseCode sends the request and blocks until the status arrives. A
                // 4xx or 5xx status is returned as a number rather than thrown.
                val code = conn.responseCode
                runOnUiThread {
                    if (code in 200..299) {
                        // On success only the progress bar is hidden. The buttons stay disabled
                        // from setUiBusy, because only showError re-enables them.
                        progress.visibility = View.GONE
                        statusText.visibility = View.VISIBLE
                        statusText.text = "\u2709\ufe0f Magic link sent to $email!\nCheck your inbox and click the link to finish signing in."
                    } else {
                        showError("Failed to send link ($code). Please try Google sign-in.")
                    }
                }
                conn.disconnect()
            } catch (e: Exception) {
                runOnUiThread {
                    showError("Could not connect to Talralio API: ${e.message}")
                }
            }
        }.start()
    }

    /**
     * Exchanges the Firebase ID token and provider name for the backend's API key and user
     * profile. Timeouts are 12 seconds here instead of the 10 used for the magic link.
     */
    private fun completeTalralioLogin(firebaseIdToken: String, provider: String) {
        setUiBusy("Setting up Talralio workspace...")
        Thread {
            try {
                val url = URL("$BASE_URL/api/auth/login")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                conn.connectTimeout = 12000
                conn.readTimeout = 12000

                val payload = JSONObject().apply {
                    put("token", firebaseIdToken)
                    put("provider", provider)
                }

                conn.outputStream.use { os ->
                    os.write(payload.toString().toByteArray())
                }

                val code = conn.responseCode
                if (code in 200..299) {
                    // The body is read from inputStream only for 2xx, since HttpURLConnection
                    // throws from inputStream on error statuses.
                    val responseStr = conn.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(responseStr)
                    val apiKey = json.optJSONObject("api_key")?.optString("key", "") ?: ""
                    val userObj = json.optJSONObject("user")
                    val userEmail = userObj?.optString("email", "") ?: ""
                    val userName = userObj?.optString("name", "") ?: ""

                    runOnUiThread {
                        // apply() updates the in-memory preferences at once and writes to disk
                        // later, so isLoggedIn sees the new values as soon as MainActivity starts.
                        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                        prefs.putString(KEY_API_TOKEN, apiKey)
                        prefs.putString(KEY_USER_EMAIL, userEmail)
                        prefs.putString(KEY_USER_NAME, userName)
                        prefs.apply()

                        Toast.makeText(this@LoginActivity, "Welcome to Talralio!", Toast.LENGTH_SHORT).show()
                        startMain()
                    }
                } else {
                    // errorStream can be null when the server sends no body, and then the message
                    // becomes "HTTP 500", for example.
                    val errBody = conn.errorStream?.bufferedReader()?.readText() ?: "HTTP $code"
                    runOnUiThread {
                        showError("Talralio server error ($code): $errBody")
                    }
                }
                conn.disconnect()
            } catch (e: Exception) {
                Log.e(TAG, "Talralio login API error", e)
                runOnUiThread {
                    showError("Connection failed: ${e.message}")
                }
            }
        }.start()
    }

    private fun startMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish() takes the login screen off the back stack, so Back from MainActivity does not
        // return here.
        finish()
    }

    /**
     * Disables all three sign-in buttons so a second flow cannot start while one is in progress.
     * showError undoes exactly these changes.
     */
    private fun setUiBusy(msg: String) {
        googleBtn.isEnabled = false
        githubBtn.isEnabled = false
        magicLinkBtn.isEnabled = false
        progress.visibility = View.VISIBLE
        statusText.visibility = View.VISIBLE
        statusText.text = msg
        errorText.visibility = View.GONE
    }

    /**
     * Re-enables every button and swaps the status text for the error text, returning the screen
     * to a state where the user can try again.
     */
    private fun showError(msg: String) {
        googleBtn.isEnabled = true
        githubBtn.isEnabled = true
        magicLinkBtn.isEnabled = true
        progress.visibility = View.GONE
        statusText.visibility = View.GONE
        errorText.visibility = View.VISIBLE
        errorText.text = msg
    }
}
