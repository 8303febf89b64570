package com.talralio.vpn

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import stub.ShadowVpnServiceBuilder

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("talralio_prefs", Context.MODE_PRIVATE)
    private val relay get() = TestBackend.server.relaySessions[TalralioState.sessionToken]

    @Before
    fun cleared() {
        resetState()
        ShadowVpnServiceBuilder.reset()
        TestBackend.server.relaySessions.clear()
        ShadowVpnService.setPrepareResult(null)
    }

    private fun command(action: String, tier2: Boolean = false) =
        Intent(app, TalralioVpnService::class.java).setAction(action).putExtra("enable_tier2", tier2)

    private fun start(intent: Intent): ServiceController<TalralioVpnService> =
        Robolectric.buildService(TalralioVpnService::class.java, intent).create().startCommand(0, 1)

    private val tunnel get() = ShadowVpnServiceBuilder.latest()!!

    /** An IPv4 TCP packet from the tunnel's address, port 50000, to the destination's port 443. */
    private fun packet(destination: String) = ByteArray(40).also { p ->
        p[0] = 0x45
        p[9] = 6
        listOf(10, 8, 0, 2).forEachIndexed { i, octet -> p[12 + i] = octet.toByte() }
        destination.split(".").forEachIndexed { i, octet -> p[16 + i] = octet.toInt().toByte() }
        p[20] = 0xC3.toByte(); p[21] = 0x50; p[22] = 0x01; p[23] = 0xBB.toByte()
    }

    @Test
    fun connectFromTheAppBuildsTheTunnelAndTellsTheRelay() {
        prefs.edit().putString("dns_server", "9.9.9.9").putString("user_email", "ada@example.com")
            .putStringSet("excluded_apps", setOf("com.instagram.android", "com.not.installed")).apply()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.instagram.android"
            applicationInfo = ApplicationInfo().apply { packageName = "com.instagram.android" }
        })
        ShadowVpnService.setPrepareResult(null)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.connectOrStartVpn()
        val service = start(shadowOf(main).nextStartedService).get()

        assertTrue(TalralioState.isRunning)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Talralio Active", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("10.8.0.2/24"), tunnel.addresses)
        assertEquals(listOf("9.9.9.9"), tunnel.dnsServers)
        assertEquals(listOf("240.0.0.0/4"), tunnel.routes)
        assertEquals(listOf("com.instagram.android"), tunnel.disallowedApps)
        waitUntil { relay?.connected == true }
        assertEquals("Free Tier", relay!!.tier)
        assertEquals("ada@example.com", relay!!.email)
    }

    @Test
    fun routesFollowTheSettings() {
        val routesFor = { tier2: Boolean ->
            val controller = start(command("com.talralio.CONNECT", tier2))
            tunnel.routes.toList().also { controller.destroy() }
        }
        assertEquals(listOf("240.0.0.0/4"), routesFor(false))

        prefs.edit().putBoolean("block_social_telemetry", true)
            .putStringSet("custom_endpoints", setOf("203.0.113.0/24", "198.51.100.7", "api.example.com", "2001:db8::/32")).apply()
        val selected = routesFor(true)
        assertEquals(listOf("52.11.0.0/16", "3.80.0.0/14", "157.240.0.0/16", "31.13.24.0/21"), selected.take(4))
        assertEquals(listOf("161.117.0.0/16", "47.252.0.0/16", "69.171.224.0/19", "173.252.64.0/18"), selected.subList(4, 8))
        assertEquals(setOf("203.0.113.0/24", "198.51.100.7/32", "2001:db8::/32"), selected.drop(8).toSet())

        prefs.edit().putBoolean("kill_switch", true).apply()
        assertEquals(listOf("0.0.0.0/0", "::/0"), routesFor(true))
    }

    @Test
    fun workerCountsPacketsAndRecordsAiLeaks() {
        val startedAt = System.currentTimeMillis()
        start(command("com.talralio.CONNECT", tier2 = true))
        tunnel.packetInput.write(packet("52.11.3.4"))
        waitUntil { TalralioState.leakLog.size == 1 }
        assertEquals(1L, TalralioState.totalPacketsScrambled.get())
        assertEquals(40L, TalralioState.totalBytesScrambled.get())
        assertEquals("52.11.3.4", TalralioState.leakLog[0].endpoint)

        // The tunnel's reads return what was written since, so each packet waits for the last.
        tunnel.packetInput.write(packet("8.8.8.8"))
        waitUntil { TalralioState.totalPacketsScrambled.get() == 2L }
        tunnel.packetInput.write(packet("52.11.3.5"))
        waitUntil { TalralioState.leakLog.size == 2 }

        // The notification is redrawn at most every 3 s, with the blocked count.
        Thread.sleep((startedAt + 3_200 - System.currentTimeMillis()).coerceAtLeast(0))
        tunnel.packetInput.write(packet("3.81.0.1"))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitUntil { notifications.getNotification(51820)?.extras?.getString(Notification.EXTRA_TEXT)?.endsWith("· 3 AI blocked") == true }
    }

    @Test
    fun notificationDisconnectStopsTheTunnelAndTellsTheRelay() {
        val controller = start(command("com.talralio.CONNECT"))
        val service = controller.get()
        waitUntil { relay?.connected == true }
        val disconnect = shadowOf(shadowOf(service).lastForegroundNotification.actions[0].actionIntent).savedIntent
        controller.withIntent(disconnect).startCommand(0, 2)

        assertFalse(TalralioState.isRunning)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
        waitUntil { relay?.connected == false }
    }

    @Test
    fun connectWithoutConsentTakesTheServiceDown() {
        ShadowVpnService.setPrepareResult(Intent())
        val service = start(command("com.talralio.CONNECT")).get()
        assertFalse(TalralioState.isRunning)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun tier2ToggleRebuildsOnlyARunningTunnel() {
        val stopped = start(command("com.talralio.TOGGLE_TIER2", tier2 = true))
        assertTrue(TalralioState.isTier2AiShieldEnabled)
        assertNull(ShadowVpnServiceBuilder.latest())
        stopped.destroy()

        val controller = start(command("com.talralio.CONNECT", tier2 = false))
        assertEquals(listOf("240.0.0.0/4"), tunnel.routes)
        controller.withIntent(command("com.talralio.TOGGLE_TIER2", tier2 = true)).startCommand(0, 2)
        assertTrue(TalralioState.isRunning)
        assertFalse(shadowOf(controller.get()).isStoppedBySelf)
        assertEquals("52.11.0.0/16", tunnel.routes[0])
    }

    @Test
    fun aiRoutesMatchTheirWholeSubnetOnly() {
        val ip = { s: String -> s.split(".").fold(0) { acc, o -> (acc shl 8) or o.toInt() } }
        assertTrue(TalralioVpnService.isAiRoute(ip("3.83.255.255")))
        assertFalse(TalralioVpnService.isAiRoute(ip("3.84.0.0")))
        assertTrue(TalralioVpnService.isAiRoute(ip("31.13.31.1")))
        assertFalse(TalralioVpnService.isAiRoute(ip("31.13.32.1")))
        assertFalse(TalralioVpnService.isAiRoute(ip("161.117.0.1")))
    }
}
