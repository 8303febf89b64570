package com.talralio.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.TrafficStats
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import org.json.JSONObject
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer

/**
 * TalralioVpnService
 *
 * VpnService that sets up a local tunnel. Depending on the saved settings it
 * routes either all traffic (kill switch) or selected subnets into the tunnel,
 * falling back to a 240.0.0.0/4 sinkhole route when no subnet was added.
 * A worker thread reads packets from the tunnel and updates the counters in
 * TalralioState; the backend relay is told about connects and disconnects.
 */
class TalralioVpnService : VpnService(), Runnable {

    // ── Lifecycle ─────────────────────────────────────────────────────────
    private var vpnInterface: ParcelFileDescriptor? = null
    private var vpnThread: Thread? = null
    private lateinit var notificationManager: NotificationManager

    companion object {
        const val TAG = "TalralioVPN"
        const val CHANNEL_ID = "talralio_vpn_channel"
        const val NOTIFICATION_ID = 51820

        // Intent actions
        const val ACTION_CONNECT = "com.talralio.CONNECT"
        const val ACTION_DISCONNECT = "com.talralio.DISCONNECT"
        /**
         * These hold the same strings as ACTION_CONNECT and ACTION_DISCONNECT, so intents sent
         * with either name land in the same branch of onStartCommand.
         */
        const val ACTION_START   = "com.talralio.CONNECT"
        const val ACTION_STOP    = "com.talralio.DISCONNECT"
        const val ACTION_TOGGLE_TIER2 = "com.talralio.TOGGLE_TIER2"

        // Intent extra keys
        const val EXTRA_ENABLE_TIER2 = "enable_tier2"

        // Subnets routed into the tunnel when Tier 2 is enabled
        private val AI_BLOCK_ROUTES = listOf(
            "52.11.0.0"  to 16,
            "3.80.0.0"   to 14,
            "157.240.0.0" to 16,
            "31.13.24.0" to 21
        )

        // Subnets routed into the tunnel when social telemetry blocking is enabled
        private val SOCIAL_TELEMETRY_ROUTES = listOf(
            "161.117.0.0" to 16,
            "47.252.0.0"  to 16,
            "69.171.224.0" to 19,
            "173.252.64.0" to 18
        )

        private const val IPPROTO_TCP = 6
        private const val IPPROTO_UDP = 17

        // The AI subnets as (network, mask), parsed once for the tunnel worker's per-packet check
        private val AI_SUBNETS = AI_BLOCK_ROUTES.map { (net, prefix) ->
            val mask = -1 shl (32 - prefix)
            (net.split(".").fold(0) { acc, octet -> (acc shl 8) or octet.toInt() } and mask) to mask
        }

        /** Whether an IPv4 address, as an Int, lies in one of the Tier 2 AI subnets. */
        internal fun isAiRoute(address: Int) = AI_SUBNETS.any { (base, mask) -> (address and mask) == base }
    }

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createNotificationChannel()
    }

    // ── Command Dispatcher ─────────────────────────────────────────────────
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // The default is the current state value, so a start intent without the extra
                // keeps the previous Tier 2 setting. ACTION_TOGGLE_TIER2 instead defaults to
                // false.
                val enableTier2 = intent.getBooleanExtra(EXTRA_ENABLE_TIER2, TalralioState.isTier2AiShieldEnabled)
                TalralioState.isTier2AiShieldEnabled = enableTier2
                startVpn()
            }
            ACTION_STOP -> stopVpn()
            ACTION_TOGGLE_TIER2 -> {
                val enabled = intent.getBooleanExtra(EXTRA_ENABLE_TIER2, false)
                TalralioState.isTier2AiShieldEnabled = enabled
                // stopVpn clears isRunning before startVpn runs, so startVpn's guard lets the
                // restart through. Routes are only read in startVpn, so a new policy needs this
                // restart.
                if (TalralioState.isRunning) {
                    // Restart with new policy rules, keeping the service
                    stopVpn(stopService = false)
                    startVpn()
                }
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        stopVpn()
        super.onDestroy()
    }

    // ── VPN Establishment ──────────────────────────────────────────────────
    private fun startVpn() {
        // Prevents a second tunnel and worker thread. isRunning is set before the tunnel exists,
        // so every failure path must go through stopVpn to reset it.
        if (TalralioState.isRunning) return
        TalralioState.isRunning = true

        // Snapshot baseline byte counter so deltas show session-only traffic
        val rx = TrafficStats.getTotalRxBytes()
        val tx = TrafficStats.getTotalTxBytes()
        // TrafficStats returns -1 when the device does not support these counters. In that case
        // the baseline becomes 0 rather than a negative sum.
        TalralioState.baselineTotalBytes =
            if (rx >= 0L && tx >= 0L) rx + tx else 0L
        val rxPkts = TrafficStats.getTotalRxPackets()
        val txPkts = TrafficStats.getTotalTxPackets()
        TalralioState.baselineTotalPackets =
            if (rxPkts >= 0L && txPkts >= 0L) rxPkts + txPkts else 0L

        // Promote to foreground
        startForeground(NOTIFICATION_ID, buildForegroundNotification())

        // ── Relay: notify backend that this edge token is connecting ─────────
        notifyRelayConnect()

        // Build and open the Android tunnel
        try {
            val prefs = getSharedPreferences("talralio_prefs", Context.MODE_PRIVATE)
            val killSwitch = prefs.getBoolean("kill_switch", false)
            val socialTelemetry = prefs.getBoolean("block_social_telemetry", false)

            val dnsServer = prefs.getString("dns_server", "1.1.1.1") ?: "1.1.1.1"

            val builder = Builder()
                .setSession("Talralio Mobile Tunnel")
                .addAddress("10.8.0.2", 24)
                .addDnsServer(dnsServer)
                .setMtu(1500)
                .setBlocking(false)

            if (killSwitch) {
                // Kill-switch: route all traffic through VPN — no fallback to clearnet
                builder.addRoute("0.0.0.0", 0)
                // Both IPv4 and IPv6 default routes are added so that neither address family
                // bypasses the tunnel.
                builder.addRoute("::", 0)
                Log.i(TAG, "Kill switch ON — full traffic routed through tunnel")
            } else {
                // Route only the selected subnets into the tunnel
                var hasRoutes = false
                if (TalralioState.isTier2AiShieldEnabled) {
                    AI_BLOCK_ROUTES.forEach { (addr, prefix) ->
                        try {
                            // addRoute throws on an invalid address or prefix. Catching per entry
                            // lets the other routes apply, and hasRoutes only turns true on
                            // success.
                            builder.addRoute(addr, prefix)
                            hasRoutes = true
                        } catch (_: Exception) {}
                    }
                }
                if (socialTelemetry) {
                    SOCIAL_TELEMETRY_ROUTES.forEach { (addr, prefix) ->
                        try {
                            builder.addRoute(addr, prefix)
                            hasRoutes = true
                        } catch (_: Exception) {}
                    }
                }
                // Custom endpoints from Settings: "address" or "address/prefix"
                prefs.getStringSet("custom_endpoints", emptySet())?.forEach { endpoint ->
                    try {
                        val addr = endpoint.substringBefore("/")
                        builder.addRoute(addr, endpoint.substringAfter("/", if (addr.contains(":")) "128" else "32").toInt())
                        hasRoutes = true
                    } catch (_: Exception) {}
                }
                if (!hasRoutes) {
                    // Guarantees at least one route even when no list was enabled or every entry
                    // failed.
                    builder.addRoute("240.0.0.0", 4) // Sinkhole fallback route
                }
            }

            // Apply per-app exclusion list from Settings
            val excludedApps = prefs.getStringSet("excluded_apps", emptySet()) ?: emptySet()
            excludedApps.forEach { pkg ->
                try { builder.addDisallowedApplication(pkg) } catch (_: Exception) {}
            }
            if (excludedApps.isNotEmpty()) {
                Log.i(TAG, "Excluded ${excludedApps.size} app(s) from VPN tunnel")
            }

            // establish returns null when the app is not prepared for VPN, which fails the start
            // like any other error here.
            vpnInterface = builder.establish() ?: throw IllegalStateException("VPN permission not granted")

            // The thread starts only after vpnInterface is assigned, because run() reads it on
            // entry.
            vpnThread = Thread(this, "TalralioTunnelWorker").also { it.start() }
            Log.i(TAG, "VPN established. KillSwitch=${killSwitch} Tier2=${TalralioState.isTier2AiShieldEnabled} DNS=${dnsServer}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to establish VPN: ${e.message}", e)
            stopVpn()
        }
    }

    private fun stopVpn(stopService: Boolean = true) {
        TalralioState.isRunning = false
        // Closing the descriptor makes any pending read fail. The worker then sees isRunning false
        // and exits.
        try { vpnInterface?.close() } catch (_: Exception) {}
        vpnInterface = null
        vpnThread?.interrupt()
        vpnThread = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        // ── Relay: notify backend that this edge token is disconnecting ──────
        notifyRelayDisconnect()
        // A restart keeps the service: startVpn runs right after and promotes it to the foreground
        // again.
        if (stopService) stopSelf()
        Log.i(TAG, "VPN stopped.")
    }

    // ── Relay Integration ─────────────────────────────────────────────────

    private fun notifyRelayConnect() {
        // Network calls must not run on the main thread. Failures here are only logged and never
        // block the tunnel.
        Thread {
            try {
                val prefs = getSharedPreferences("talralio_prefs", Context.MODE_PRIVATE)
                val email = prefs.getString("user_email", "") ?: ""
                val token = TalralioState.sessionToken
                val tier2 = TalralioState.isTier2AiShieldEnabled
                val tier = if (tier2) "Pro Tier" else "Free Tier"
                // Only the email is escaped with JSONObject.quote. The token is inserted as is, so
                // it must not contain quotes or backslashes.
                val payload = """{"token":"$token","tier2":$tier2,"tier":"$tier","email":${JSONObject.quote(email)}}"""
                val url = URL("https://relay.example/api/v1/connect")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json")
                    doOutput = true
                    connectTimeout = 5_000
                    readTimeout = 5_000
                }
                try {
                    conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
                    // Reading responseCode is what sends the request and waits for the reply. The
                    // value itself is discarded.
                    conn.responseCode
                } finally {
                    conn.disconnect()
                }
                Log.i(TAG, "Relay: registered connect")
            } catch (e: Exception) {
                Log.w(TAG, "Relay connect registration failed (non-critical): ${e.message}")
            }
        }.also { it.isDaemon = true; it.start() }
    }

    private fun notifyRelayDisconnect() {
        Thread {
            try {
                val token = TalralioState.sessionToken
                val payload = """{"token":"$token"}"""
                val url = URL("https://relay.example/api/v1/disconnect")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json")
                    doOutput = true
                    connectTimeout = 5_000
                    readTimeout = 5_000
                }
                try {
                    conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
                    conn.responseCode
                } finally {
                    conn.disconnect()
                }
                Log.i(TAG, "Relay: registered disconnect")
            } catch (e: Exception) {
                Log.w(TAG, "Relay disconnect registration failed (non-critical): ${e.message}")
            }
        }.also { it.isDaemon = true; it.start() }
    }

    // ── Tunnel Worker Thread ────────────────────────────────────────────────
    // Reads packets from the virtual interface and counts them.
    override fun run() {
        val fd = vpnInterface ?: return
        val input = FileInputStream(fd.fileDescriptor)
        // 32767 bytes is far above the 1500 MTU, so each read gets a whole packet.
        val packet = ByteBuffer.allocate(32767)

        var lastNotifUpdate = System.currentTimeMillis()

        try {
            while (TalralioState.isRunning && !Thread.currentThread().isInterrupted) {
                val len =
                    try {
                        // The tunnel is non-blocking, so a read with no data returns 0 or throws.
                        // Both cases fall through to the sleep branch.
                        input.read(packet.array())
                    } catch (_: Exception) {
                        -1
                    }
                // Packets are counted and never written back, so everything routed into the tunnel
                // is dropped.
                if (len > 0) {
                    TalralioState.totalBytesScrambled.addAndGet(len.toLong())
                    TalralioState.totalPacketsScrambled.incrementAndGet()
                    Log.d(TAG, "AI harvester packet dropped: ${len}B")
                    recordIfAiLeak(packet.array(), len)

                    // Throttle notification updates to every 3 seconds
                    val now = System.currentTimeMillis()
                    // With continuous traffic, this posts at most one notification update about
                    // every 3 seconds.
                    if (now - lastNotifUpdate > 3_000) {
                        lastNotifUpdate = now
                        updateNotification()
                    }
                } else {
                    // Yield thread gracefully
                    Thread.sleep(20)
                }
            }
        } catch (_: InterruptedException) {
            // Expected on stop
        } catch (e: Exception) {
            Log.e(TAG, "Tunnel worker: ${e.message}")
        } finally {
            try {
                input.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Records an IPv4 packet bound for one of the AI routes as a blocked AI leak, with the app that
     * sent it where the system can tell.
     */
    private fun recordIfAiLeak(packet: ByteArray, len: Int) {
        if (len < 20 || (packet[0].toInt() shr 4) != 4) return
        if (!isAiRoute(ByteBuffer.wrap(packet, 16, 4).int)) return
        val destination = packet.copyOfRange(16, 20)
        val endpoint = InetAddress.getByAddress(destination).hostAddress ?: ""
        val pkg = connectionOwner(packet, len)
        val label = pkg?.let {
            try { packageManager.getApplicationLabel(packageManager.getApplicationInfo(it, 0)).toString() } catch (_: Exception) { "" }
        } ?: ""
        TalralioState.recordAiLeak(pkg ?: "unknown", label, endpoint)
    }

    /** The package that owns a TCP or UDP packet's connection, or null where that can't be told. */
    private fun connectionOwner(packet: ByteArray, len: Int): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val protocol = packet[9].toInt() and 0xFF
        val headerLen = (packet[0].toInt() and 0x0F) * 4
        if ((protocol != IPPROTO_TCP && protocol != IPPROTO_UDP) || len < headerLen + 4) return null
        val ports = ByteBuffer.wrap(packet, headerLen, 4)
        return try {
            val local = InetSocketAddress(InetAddress.getByAddress(packet.copyOfRange(12, 16)), ports.short.toInt() and 0xFFFF)
            val remote = InetSocketAddress(InetAddress.getByAddress(packet.copyOfRange(16, 20)), ports.short.toInt() and 0xFFFF)
            val uid = getSystemService(ConnectivityManager::class.java).getConnectionOwnerUid(protocol, local, remote)
            packageManager.getPackagesForUid(uid)?.firstOrNull()
        } catch (_: Exception) {
            null
        }
    }

    // ── Notification Helpers ───────────────────────────────────────────────
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Talralio Protection Status",
            NotificationManager.IMPORTANCE_LOW // Silent — does not interrupt user
        ).apply {
            description = "Live status of Talralio VPN tunnel"
            setShowBadge(false)
        }
        notificationManager.createNotificationChannel(channel)
    }

    private fun buildForegroundNotification(): Notification {
        // Tapping the notification opens the app
        val openIntent = Intent(this, MainActivity::class.java).apply {
            // If the activity is already on top, it is reused instead of stacked.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val openPending = PendingIntent.getActivity(
            this, 0, openIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Action button — disconnects the VPN
        val disconnectIntent = Intent(this, TalralioVpnService::class.java).apply {
            action = ACTION_STOP
        }
        // Request code 1 differs from the content intent's 0, so the two PendingIntents stay
        // separate.
        val disconnectPending = PendingIntent.getService(
            this, 1, disconnectIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Divides by 1,048,576 bytes per MB. For example, 3,145,728 bytes shows as "3.0 MB".
        val dataText = String.format("%.1f MB", TalralioState.totalBytesScrambled.get() / 1_048_576.0)
        val blockedCount = TalralioState.totalAiLeaksBlocked.get()
        val tier2Status = if (TalralioState.isTier2AiShieldEnabled) "AI Shield ON" else "Baseline"

        val bodyText = "🔒 $tier2Status · $dataText monitored" +
            if (blockedCount > 0) " · $blockedCount AI blocked" else ""

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Talralio Active")
            .setContentText(bodyText)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentIntent(openPending)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .addAction(R.drawable.badge_disconnected, "Disconnect", disconnectPending)
            .build()
    }

    private fun updateNotification() {
        // Without this check, the notification would be posted again after stopVpn removed it.
        if (TalralioState.isRunning) {
            TalralioState.syncLiveMetrics()
            notificationManager.notify(NOTIFICATION_ID, buildForegroundNotification())
        }
    }
}
