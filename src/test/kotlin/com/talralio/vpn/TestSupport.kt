package com.talralio.vpn

import org.robolectric.shadows.ShadowLooper
import stub.BackendStandIn

/** The backend stand-in, started once for the whole run, and the wait for the app's work threads. */
object TestBackend {
    private val keystore = System.getProperty("javax.net.ssl.trustStore")

    var server = start(BackendStandIn.FIREBASE_SIGNING_KEY)
        private set

    /** Restarts the server with another signing key, so that it trusts no token the app holds. */
    fun restart(signingKey: String) {
        server.stop()
        server = start(signingKey)
    }

    private fun start(signingKey: String) = BackendStandIn(keystore, "changeit", 443, signingKey)
}

fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (true) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
    }
}

/** Opens MainActivity on one of its tabs and waits for that page's view. */
fun openTab(position: Int): Pair<MainActivity, android.view.View> {
    val main = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.viewPager).setCurrentItem(position, false)
    var page: android.view.View? = null
    waitUntil { main.supportFragmentManager.findFragmentByTag("f$position")?.view?.also { page = it } != null }
    return main to page!!
}

/** The shared counters and switches start each test cleared. */
fun resetState() {
    TalralioState.isRunning = false
    TalralioState.isTier2AiShieldEnabled = false
    TalralioState.reset()
}
