/*
 * Robolectric tests of how the boot receiver uses stored preferences to decide whether to start
 * the VPN service with a CONNECT action. One test sends a real boot broadcast through the app. The
 * other calls onReceive directly across several actions and flag combinations.
 */
package com.talralio.vpn

import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("talralio_prefs", Context.MODE_PRIVATE)

    @Test
    fun bootReconnectsWithTheStoredTier() {
        prefs.edit().putBoolean("start_on_boot", true).putBoolean("was_connected", true).putBoolean("tier2_enabled", true).apply()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The broadcast is delivered on the main looper, so idling runs the receiver before the
        // started service is read.
        ShadowLooper.idleMainLooper()
        val connect = shadowOf(app).nextStartedService
        assertEquals("com.talralio.CONNECT", connect.action)
        assertEquals(TalralioVpnService::class.java.name, connect.component!!.className)
        // The stored tier2_enabled flag is carried into the enable_tier2 extra.
        assertTrue(connect.getBooleanExtra("enable_tier2", false))
    }

    @Test
    fun onlyBootActionsWithBothFlagsSetStartTheService() {
        // Stores both flags, calls the receiver, and returns the action of the next started
        // service, or null when none started. Each read takes that entry off the queue, so a case
        // never sees an earlier case's start.
        val boot = { action: String, startOnBoot: Boolean, wasConnected: Boolean ->
            prefs.edit().putBoolean("start_on_boot", startOnBoot).putBoolean("was_connected", wasConnected).apply()
            BootReceiver().onReceive(app, Intent(action))
            shadowOf(app).nextStartedService?.action
        }
        assertEquals("com.talralio.CONNECT", boot("android.intent.action.QUICKBOOT_POWERON", true, true))
        // A vendor's QUICKBOOT_POWERON action is accepted like the platform's own.
        assertEquals("com.talralio.CONNECT", boot("com.htc.intent.action.QUICKBOOT_POWERON", true, true))
        // USER_PRESENT starts nothing even with both flags set.
        assertNull(boot(Intent.ACTION_USER_PRESENT, true, true))
        assertNull(boot(Intent.ACTION_BOOT_COMPLETED, false, true))
        assertNull(boot(Intent.ACTION_BOOT_COMPLETED, true, false))
    }
}
