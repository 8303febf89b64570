/*
 * Robolectric test of page 2's permission rows. Each badge reads "Needed" until its grant is held.
 * Each grant button launches the matching system request. The badges are recomputed when the
 * activity resumes.
 */
package com.talralio.vpn

import android.Manifest
import android.app.Activity
import android.net.VpnService
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {

    @Test
    fun badgesFollowTheGrantsAndButtonsRequestThem() {
        val (main, page) = openTab(2)
        val badge = { id: Int -> page.findViewById<TextView>(id).text.toString() }
        // No resetState runs here, so the defaults apply: prepare returns a consent intent and
        // battery optimizations are not ignored.
        assertEquals("Needed", badge(R.id.vpnPermStatus))
        assertEquals("Needed", badge(R.id.batteryStatus))

        page.findViewById<View>(R.id.grantVpnBtn).performClick()
        val consent = shadowOf(main).nextStartedActivityForResult.intent
        // The VPN button starts the same consent intent that prepare returns.
        assertTrue(consent.filterEquals(VpnService.prepare(main)))
        // Accepting only grants the permission; the VPN stays off.
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null)
        assertNull(shadowOf(main).nextStartedService)
        page.findViewById<View>(R.id.grantNotifBtn).performClick()
        // The notification button requests POST_NOTIFICATIONS and no other permission.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        page.findViewById<View>(R.id.grantBatteryBtn).performClick()
        val battery = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        // The battery request targets the app's own package through a package: URI.
        assertEquals("package:com.talralio.vpn", battery.dataString)

        // Granted elsewhere; the badges refresh when the user comes back.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(main.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(main.packageName, true)
        // Pausing and then resuming through Instrumentation runs the same callbacks as returning
        // to the app.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(main); callActivityOnResume(main) }
        assertEquals("✓ Granted", badge(R.id.vpnPermStatus))
        assertEquals("✓ Granted", badge(R.id.notifPermStatus))
        assertEquals("✓ Granted", badge(R.id.batteryStatus))
    }
}
