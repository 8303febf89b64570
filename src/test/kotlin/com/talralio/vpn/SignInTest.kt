/*
 * Robolectric tests of LoginActivity and the account banner on the Settings page. Each test starts
 * signed out of FirebaseAuth with the backend's sent-link record emptied. Afterwards TestBackend
 * is restarted with its default signing key, because some tests stop it or restart it with another
 * key. waitUntil polls until background work reaches the views, the prefs or the next started
 * activity.
 */
package com.talralio.vpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.android.gms.common.api.Status
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.OAuthProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("talralio_prefs", Context.MODE_PRIVATE)

    @Before
    fun signedOut() {
        FirebaseAuth.getInstance().signOut()
        TestBackend.server.sentLinks.clear()
    }

    @After
    fun trustedBackend() {
        TestBackend.restart(stub.BackendStandIn.FIREBASE_SIGNING_KEY)
    }

    /**
     * Launches with an empty intent unless one is given, for example with the force_show extra.
     */
    private fun launch(intent: Intent = Intent()) =
        Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Polls until MainActivity has been started. Each poll takes one started activity off the
     * queue.
     */
    private fun Activity.waitForMain() = waitUntil { shadowOf(this).nextStartedActivity?.component?.className == MainActivity::class.java.name }

    /** Taps the Google button and waits for the account chooser that Play services' sign-in opens. */
    private fun Activity.openGoogleChooser(): Intent {
        findViewById<View>(R.id.googleSignInBtn).performClick()
        lateinit var chooser: Intent
        // Waits until the click has started an activity for a result, and peeks at it rather than
        // taking it.
        waitUntil { shadowOf(this).peekNextStartedActivityForResult()?.intent?.also { chooser = it } != null }
        return chooser
    }

    @Test
    fun storedSessionSkipsToMainUnlessForced() {
        // With a stored token and a signed-in Firebase user, the screen hands off to MainActivity
        // and finishes. force_show keeps it open.
        prefs.edit().putString("api_token", "tlr_1").apply()
        FirebaseAuth.getInstance().startActivityForSignInWithProvider(Activity(), OAuthProvider.newBuilder("github.com").build())

        val skipped = launch()
        assertEquals(MainActivity::class.java.name, shadowOf(skipped).nextStartedActivity.component!!.className)
        assertTrue(skipped.isFinishing)

        val forced = launch(Intent().putExtra("force_show", true))
        assertFalse(forced.isFinishing)
        assertEquals(View.VISIBLE, forced.findViewById<View>(R.id.googleSignInBtn).visibility)
    }

    @Test
    fun googleSignInFallsBackToProviderFlowAndStoresTheSession() {
        val login = launch()
        val chooser = login.openGoogleChooser()
        // No account comes back (Play services can't sign in here): status 8 takes the fallback.
        shadowOf(login).receiveResult(chooser, Activity.RESULT_OK, Intent())

        login.waitForMain()
        // The token stored is the API key the backend holds for the new user, and the name and
        // email are stored next to it.
        val user = TestBackend.server.users.getValue("user@google.com")
        assertEquals(user.apiKey(), prefs.getString("api_token", null))
        assertEquals("user@google.com", prefs.getString("user_email", null))
        assertEquals("user", prefs.getString("user_name", null))
    }

    @Test
    fun cancelledGoogleSignInSaysSo() {
        val login = launch()
        val chooser = login.openGoogleChooser()
        // A cancelled chooser shows the cancel message and leaves no Firebase user.
        shadowOf(login).receiveResult(chooser, Activity.RESULT_CANCELED, Intent().putExtra("googleSignInStatus", Status(12501)))

        assertEquals("Google Sign-In was cancelled.", login.text(R.id.loginError))
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun gitHubSignInLogsInThroughTheBackend() {
        val login = launch()
        // The GitHub button opens no chooser. It signs in and logs in with the backend directly.
        login.findViewById<View>(R.id.githubSignInBtn).performClick()

        login.waitForMain()
        assertEquals("user@github.com", prefs.getString("user_email", null))
        assertEquals(TestBackend.server.users.getValue("user@github.com").apiKey(), prefs.getString("api_token", null))
    }

    @Test
    fun backendRefusalAndLostConnectionAreShown() {
        // The backend is restarted with another key, so it rejects the ID token. The 401 body is
        // shown, and the button is enabled again for a retry.
        TestBackend.restart("another-issuer-key")
        val login = launch()
        login.findViewById<View>(R.id.githubSignInBtn).performClick()
        waitUntil { login.findViewById<View>(R.id.loginError).visibility == View.VISIBLE }
        assertTrue(login.text(R.id.loginError), login.text(R.id.loginError).startsWith("Talralio server error (401): {\"error\":\"invalid ID token\""))
        assertTrue(login.findViewById<View>(R.id.githubSignInBtn).isEnabled)

        // With the server stopped, the error switches to a connection failure.
        TestBackend.server.stop()
        login.findViewById<View>(R.id.githubSignInBtn).performClick()
        waitUntil { login.findViewById<View>(R.id.loginError).visibility == View.VISIBLE }
        assertTrue(login.text(R.id.loginError), login.text(R.id.loginError).startsWith("Connection failed: "))
    }

    @Test
    fun magicLinkChecksTheEmailThenSendsIt() {
        val login = launch()
        val input = login.findViewById<TextView>(R.id.emailInput)
        // Empty and malformed input are both rejected locally, and nothing reaches the backend.
        for (bad in listOf("", "not-an-email")) {
            input.text = bad
            login.findViewById<View>(R.id.sendMagicLinkBtn).performClick()
            assertEquals("Please enter a valid workspace email address.", login.text(R.id.loginError))
        }
        assertTrue(TestBackend.server.sentLinks.isEmpty())

        input.text = "ada@example.com"
        login.findViewById<View>(R.id.sendMagicLinkBtn).performClick()
        // On success, the status text confirms the send, and the backend records a sign-in link
        // for that email.
        waitUntil { login.text(R.id.loginStatusText).startsWith("\u2709\ufe0f Magic link sent to ada@example.com!") }
        assertTrue(TestBackend.server.sentLinks.getValue("ada@example.com").startsWith("https://app.example/sign-in?oobCode="))
    }

    @Test
    fun settingsBannerSignsOutAndBackIn() {
        // The banner shows the stored name and email when a token and a Firebase user exist.
        prefs.edit().putString("api_token", "tlr_1").putString("user_email", "ada@example.com").putString("user_name", "Ada").apply()
        FirebaseAuth.getInstance().startActivityForSignInWithProvider(Activity(), OAuthProvider.newBuilder("github.com").build())
        val (main) = openTab(3)
        assertEquals("Ada", main.text(R.id.accountUserName))
        assertEquals("ada@example.com", main.text(R.id.accountUserEmail))

        // Signing out clears the token and email, signs out of Firebase, and opens LoginActivity
        // with force_show so it doesn't skip ahead.
        main.findViewById<View>(R.id.accountActionBtn).performClick()
        assertNull(prefs.getString("api_token", null))
        assertNull(prefs.getString("user_email", null))
        assertNull(FirebaseAuth.getInstance().currentUser)
        val signIn = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, signIn.component!!.className)
        assertTrue(signIn.getBooleanExtra("force_show", false))

        // Signed out, the banner's button opens the sign-in screen.
        val (again) = openTab(3)
        assertEquals("Sign In", again.text(R.id.accountActionBtn))
        again.findViewById<View>(R.id.accountActionBtn).performClick()
        assertTrue(shadowOf(again).nextStartedActivity.getBooleanExtra("force_show", false))
    }
}
