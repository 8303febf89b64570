/*
 * Robolectric tests of the Settings page on tab 3. The page reads and writes the talralio_prefs
 * preferences and some TalralioState flags. Each test starts from resetState and opens the page
 * through openTab. It then checks both the widgets and the stored values after clicks: toggles,
 * the DNS choice, a confirm dialog before local chaining, the social-telemetry restart, custom
 * endpoint chips, log export and clearing, and the relay ping.
 */
package com.talralio.vpn

import android.content.Context
import android.content.DialogInterface
import android.os.Environment
import android.view.View
import android.widget.Checkable
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * This is the same preferences file the app uses. Values written before openTab are read when
     * the page is built.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("talralio_prefs", Context.MODE_PRIVATE)

    @Before
    fun cleared() = resetState()

    @Test
    fun togglesShowAndStoreTheirSettings() {
        prefs.edit().putBoolean("kill_switch", true).putBoolean("start_on_boot", true).putBoolean("was_connected", true)
            .putString("dns_server", "9.9.9.9").apply()
        val (_, page) = openTab(3)
        val checked = { id: Int -> (page.findViewById<View>(id) as Checkable).isChecked }
        assertTrue(checked(R.id.killSwitchToggle))
        assertTrue(checked(R.id.dnsQuad9))
        // Noise padding shows as on with no stored value, so it defaults to true.
        assertTrue(checked(R.id.noisePaddingToggle))

        // Turning start-on-boot off also clears was_connected, so the boot receiver, which needs
        // both flags, won't reconnect.
        page.findViewById<View>(R.id.startOnBootSwitch).performClick()
        assertFalse(prefs.getBoolean("start_on_boot", true))
        assertFalse(prefs.getBoolean("was_connected", true))
        page.findViewById<View>(R.id.killSwitchToggle).performClick()
        assertFalse(prefs.getBoolean("kill_switch", true))
        page.findViewById<View>(R.id.noisePaddingToggle).performClick()
        assertFalse(prefs.getBoolean("noise_padding", true))
        // check fires the group's listener, which stores the selected server string.
        page.findViewById<RadioGroup>(R.id.dnsRadioGroup).check(R.id.dnsGoogle)
        assertEquals("8.8.8.8", prefs.getString("dns_server", null))
    }

    @Test
    fun localChainingAsksFirst() {
        val (_, page) = openTab(3)
        val toggle = page.findViewById<View>(R.id.localChainingToggle)
        // Turning the toggle on opens a confirm dialog. The negative button leaves the toggle off
        // and writes no key.
        toggle.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Idles the looper so that work posted by the dialog button runs before the asserts.
        ShadowLooper.idleMainLooper()
        assertFalse((toggle as Checkable).isChecked)
        assertFalse(prefs.contains("local_chaining_mode"))

        // The positive button stores true and also sets the flag in TalralioState.
        toggle.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(toggle.isChecked)
        assertTrue(prefs.getBoolean("local_chaining_mode", false))
        assertTrue(TalralioState.isLocalChainingEnabled)

        // Turning it off needs no dialog, and it clears both the stored value and the state flag.
        toggle.performClick()
        assertFalse(prefs.getBoolean("local_chaining_mode", true))
        assertFalse(TalralioState.isLocalChainingEnabled)
    }

    @Test
    fun socialTelemetryRestartsOnlyARunningService() {
        val (main, page) = openTab(3)
        val toggle = page.findViewById<View>(R.id.blockSocialTelemetryToggle)
        // While the service is stopped, the value is only stored.
        toggle.performClick()
        assertTrue(prefs.getBoolean("block_social_telemetry", false))
        assertNull(shadowOf(main).nextStartedService)

        TalralioState.isRunning = true
        TalralioState.isTier2AiShieldEnabled = true
        // While the service is running, the change is stored and TOGGLE_TIER2 is sent with the
        // current tier-2 flag as its extra.
        toggle.performClick()
        assertFalse(prefs.getBoolean("block_social_telemetry", true))
        val restart = shadowOf(main).nextStartedService
        assertEquals("com.talralio.TOGGLE_TIER2", restart.action)
        assertTrue(restart.getBooleanExtra("enable_tier2", false))
    }

    @Test
    fun customEndpointsAreAddedAndRemovedAsChips() {
        val (_, page) = openTab(3)
        val input = page.findViewById<TextInputEditText>(R.id.customEndpointInput)
        val chips = page.findViewById<ChipGroup>(R.id.customEndpointsChipGroup)
        // Blank input is ignored, and no key is created.
        input.setText("   ")
        page.findViewById<View>(R.id.addCustomEndpointBtn).performClick()
        assertFalse(prefs.contains("custom_endpoints"))

        // Surrounding spaces are trimmed before the value is stored. The field is then cleared and
        // a chip is added.
        input.setText(" 203.0.113.0/24 ")
        page.findViewById<View>(R.id.addCustomEndpointBtn).performClick()
        assertEquals(setOf("203.0.113.0/24"), prefs.getStringSet("custom_endpoints", null))
        assertEquals("", input.text.toString())
        val chip = chips.getChildAt(0) as Chip
        assertEquals("203.0.113.0/24", chip.text)

        // The chip's close icon removes the value from the set and removes the chip. The key
        // stays, holding an empty set.
        chip.performCloseIconClick()
        assertEquals(emptySet<String>(), prefs.getStringSet("custom_endpoints", null))
        assertEquals(0, chips.childCount)
    }

    @Test
    fun exportWritesTheTrafficLogThenClearEmptiesIt() {
        // The counters and the leak are set before the page opens.
        TalralioState.totalPacketsScrambled.set(5)
        TalralioState.recordAiLeak("com.openai.chatgpt", "ChatGPT", "52.11.0.9")
        val (main, page) = openTab(3)
        page.findViewById<View>(R.id.exportLogsBtn).performClick()
        // The export goes to a fixed file name in the app's external Downloads folder, and a toast
        // shows the full path.
        val log = File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "talralio-traffic.log")
        assertEquals("Logs exported to ${log.absolutePath}", ShadowToast.getTextOfLatestToast())
        val lines = log.readLines()
        // Three count lines come first, then one line per leak that ends with the app name, its
        // package, the target and the reason.
        assertEquals(listOf("Packets scrambled: 5", "Bytes scrambled: 0", "AI leaks blocked: 1"), lines.take(3))
        assertTrue(lines[3], lines[3].endsWith(" ChatGPT (com.openai.chatgpt) -> 52.11.0.9: Prompt & telemetry harvest pipe blocked"))

        // Clearing resets the counters and empties the leak log.
        page.findViewById<View>(R.id.clearStatsBtn).performClick()
        assertEquals(0L, TalralioState.totalPacketsScrambled.get())
        assertTrue(TalralioState.leakLog.isEmpty())

        // A folder in the log's place: the export says why it failed.
        log.delete()
        // A directory at the log's path makes the write fail, and the toast then starts with the
        // failure text.
        log.mkdir()
        page.findViewById<View>(R.id.exportLogsBtn).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Export failed: "))
    }

    @Test
    fun pingMeasuresTheRelayOrSaysItCantBeReached() {
        val (main, page) = openTab(3)
        // This button sends DISCONNECT to the service.
        page.findViewById<View>(R.id.disconnectRelayBtn).performClick()
        assertEquals("com.talralio.DISCONNECT", shadowOf(main).nextStartedService.action)

        TestBackend.server // the relay stand-in is up
        page.findViewById<View>(R.id.pingRelayBtn).performClick()
        // The ping finishes off the click handler, so waitUntil polls until a toast with the host,
        // a latency in ms with one decimal, and Connected appears.
        waitUntil { ShadowToast.getTextOfLatestToast()?.matches(Regex("Ping relay\\.example: \\d+\\.\\d ms \\(Connected\\)")) == true }
        // With the server stopped, the ping reports that the relay can't be reached. The finally
        // block restarts the server with its default key so that later tests find it running.
        TestBackend.server.stop()
        try {
            page.findViewById<View>(R.id.pingRelayBtn).performClick()
            waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Relay relay.example can't be reached: ") == true }
        } finally {
            TestBackend.restart(stub.BackendStandIn.FIREBASE_SIGNING_KEY)
        }
    }
}
