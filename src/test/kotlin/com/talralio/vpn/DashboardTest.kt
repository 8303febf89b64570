/*
 * Robolectric tests of the dashboard page: the connect flow with VPN consent, the two tier
 * switches, the counter cards and the count formatter. Each test starts from resetState and opens
 * page 0 through openTab. TalralioState fields are set directly to mimic what a running service
 * reports. tick idles the main looper for one second, after which the page shows the changed
 * state.
 */
package com.talralio.vpn

import android.app.Activity
import android.net.VpnService
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DashboardTest {

    @Before
    fun cleared() = resetState()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun tick() = ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

    @Test
    fun connectAsksForConsentThenStartsAndStopsTheService() {
        TalralioState.isTier2AiShieldEnabled = true
        val (main, page) = openTab(0)
        page.findViewById<View>(R.id.connectButton).performClick()
        // Without consent, the click starts VpnService.prepare's intent for a result and starts no
        // service yet.
        val consent = shadowOf(main).nextStartedActivityForResult
        assertTrue(consent.intent.filterEquals(VpnService.prepare(main)))
        assertNull(shadowOf(main).nextStartedService)

        // The user grants it.
        ShadowVpnService.setPrepareResult(null)
        // Returning RESULT_OK starts CONNECT, carrying the tier-2 flag that was set before the
        // click.
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null)
        val connect = shadowOf(main).nextStartedService
        assertEquals("com.talralio.CONNECT", connect.action)
        assertTrue(connect.getBooleanExtra("enable_tier2", false))

        TalralioState.isRunning = true
        tick()
        assertEquals("Protected", page.text(R.id.statusLabel))
        assertEquals("Connected", page.text(R.id.statusBadge))
        assertEquals("Disconnect", page.text(R.id.connectButton))

        // Disconnecting updates isRunning and the labels at once, with no tick needed.
        page.findViewById<View>(R.id.connectButton).performClick()
        assertEquals("com.talralio.DISCONNECT", shadowOf(main).nextStartedService.action)
        assertFalse(TalralioState.isRunning)
        assertEquals("Not Protected", page.text(R.id.statusLabel))
        assertEquals("Connect", page.text(R.id.connectButton))
    }

    @Test
    fun tier1SwitchConnectsAndDisconnects() {
        // Consent is already held, so the switch starts the service with no consent screen.
        ShadowVpnService.setPrepareResult(null)
        val (main, page) = openTab(0)
        page.findViewById<View>(R.id.tier1Switch).performClick()
        assertEquals("com.talralio.CONNECT", shadowOf(main).nextStartedService.action)
        TalralioState.isRunning = true
        tick()
        page.findViewById<View>(R.id.tier1Switch).performClick()
        assertEquals("com.talralio.DISCONNECT", shadowOf(main).nextStartedService.action)
    }

    @Test
    fun tier2SwitchTellsOnlyARunningService() {
        val (main, page) = openTab(0)
        val tier2 = page.findViewById<View>(R.id.tier2Switch)
        // While the service is stopped, the click only flips the flag and sends nothing.
        tier2.performClick()
        assertTrue(TalralioState.isTier2AiShieldEnabled)
        assertNull(shadowOf(main).nextStartedService)

        TalralioState.isRunning = true
        // While the service is running, the click flips the flag back and sends TOGGLE_TIER2 with
        // the new value, false.
        tier2.performClick()
        assertFalse(TalralioState.isTier2AiShieldEnabled)
        val toggle = shadowOf(main).nextStartedService
        assertEquals("com.talralio.TOGGLE_TIER2", toggle.action)
        assertFalse(toggle.getBooleanExtra("enable_tier2", true))
    }

    @Test
    fun countersAndTheirCards() {
        val (main, page) = openTab(0)
        TalralioState.totalPacketsScrambled.set(1_500)
        // 3,145,728 is 3 × 1,048,576, so it shows as 3.00 MB, and 1,500 packets show as 1.5K.
        TalralioState.totalBytesScrambled.set(3_145_728)
        tick()
        assertEquals("1.5K", page.text(R.id.statPackets))
        assertEquals("0", page.text(R.id.statAiLeaks))
        assertEquals("3.00 MB", page.text(R.id.statBytes))

        page.findViewById<View>(R.id.cardStatAiLeaks).performClick()
        val empty = ShadowDialog.getLatestDialog() as AlertDialog
        // With an empty leak log, the dialog's message opens with the zero-leak sentence.
        assertTrue(empty.findViewById<TextView>(android.R.id.message)!!.text.startsWith("Zero AI leaks intercepted."))
        empty.dismiss()

        // After a recorded leak, the counter reads 1 and the dialog lists numbered entries with
        // their target.
        TalralioState.recordAiLeak("com.openai.chatgpt", "ChatGPT", "52.11.0.9")
        tick()
        assertEquals("1", page.text(R.id.statAiLeaks))
        page.findViewById<View>(R.id.cardStatAiLeaks).performClick()
        val listed = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text
        assertTrue(listed.toString(), listed.contains("1. ChatGPT [") && listed.contains("Target: 52.11.0.9"))

        // The packets card moves the pager to page 1.
        page.findViewById<View>(R.id.cardStatPackets).performClick()
        assertEquals(1, main.findViewById<ViewPager2>(R.id.viewPager).currentItem)
    }

    @Test
    fun formatCountSwitchesUnitsAtThousandAndMillion() {
        val dashboard = DashboardFragment()
        assertEquals("999", dashboard.formatCount(999))
        assertEquals("1.0K", dashboard.formatCount(1_000))
        assertEquals("1000.0K", dashboard.formatCount(999_999))
        assertEquals("1.0M", dashboard.formatCount(1_000_000))
    }
}
