package com.talralio.vpn

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/**
 * MainActivity — 4 tabs: Dashboard · Traffic · Setup · Settings
 */
class MainActivity : AppCompatActivity() {

    private lateinit var viewPager: ViewPager2
    private lateinit var tabLayout: TabLayout

    // ── VPN permission launcher ──────────────────────────────────────────────
    private val vpnPermLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                // Only connectOrStartVpn uses this launcher, so a grant here starts the VPN.
                startTalralioVpn()
                notifyStatusChanged()
            } else {
                Toast.makeText(this, "VPN permission is required to scramble packets", Toast.LENGTH_SHORT).show()
            }
        }

    /** Setup's grant button only obtains the permission, so its result just refreshes the badges. */
    private val vpnPermOnlyLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) {
                Toast.makeText(this, "VPN permission is required to scramble packets", Toast.LENGTH_SHORT).show()
            }
            notifyStatusChanged()
        }

    /**
     * The grant result is ignored because the badges read the live notification state, so a grant
     * and a denial both just trigger a refresh.
     */
    private val notifPermLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { notifyStatusChanged() }

    // ── Lifecycle ────────────────────────────────────────────────────────────
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        viewPager = findViewById(R.id.viewPager)
        tabLayout = findViewById(R.id.tabLayout)

        val adapter = TalralioPagerAdapter(this)
        viewPager.adapter = adapter
        // Keep all tabs alive in memory for instant tab switches
        viewPager.offscreenPageLimit = 3

        // Positions must follow the adapter's page order. Any position past 3 gets a blank label.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = when (position) {
                0 -> "Dashboard"
                1 -> "Traffic"
                2 -> "Setup"
                3 -> "Settings"
                else -> ""
            }
        }.attach()
    }

    override fun onResume() {
        super.onResume()
        // The settings screens opened below return no result, so badges are re-read whenever the
        // user comes back.
        notifyStatusChanged()
    }

    // ── VPN actions ──────────────────────────────────────────────────────────

    /**
     * Starts the VPN, asking for the VPN permission first if needed.
     *
     * VpnService.prepare() call order matters:
     *   1. If we already have permission ⟶ prepare() returns null ⟶ start service immediately.
     *   2. If we do NOT have permission ⟶ prepare() returns a system Intent ⟶ launch dialog;
     *      only after it returns RESULT_OK will the VPN actually connect (handled above).
     */
    fun connectOrStartVpn() {
        // prepare() returns null once consent exists, so no dialog is needed.
        val prepareIntent = VpnService.prepare(this)
        if (prepareIntent != null) {
            // Permission not granted yet — show the system dialog.
            vpnPermLauncher.launch(prepareIntent)
        } else {
            // Permission already granted — start right away.
            startTalralioVpn()
            notifyStatusChanged()
        }
    }

    fun requestVpnPermissionOnly() {
        val prepareIntent = VpnService.prepare(this)
        if (prepareIntent != null) {
            vpnPermOnlyLauncher.launch(prepareIntent)
        } else {
            Toast.makeText(this, "✓ VPN permission already granted", Toast.LENGTH_SHORT).show()
            notifyStatusChanged()
        }
    }

    fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                return
            }
        }
        // Already granted or pre-API 33 — open system settings
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        }
        startActivity(intent)
    }

    fun requestBatteryOptimisationExemption() {
        val pm = getSystemService(POWER_SERVICE) as android.os.PowerManager
        val isExempted = pm.isIgnoringBatteryOptimizations(packageName)

        if (isExempted) {
            Toast.makeText(this, "✓ Battery optimization already disabled (Unrestricted)", Toast.LENGTH_SHORT).show()
            notifyStatusChanged()
        } else {
            // Ask the system to exempt this package from battery optimization
            try {
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = android.net.Uri.parse("package:$packageName")
                }
                // Throws if no activity handles the request, which drops into the dialog below.
                startActivity(intent)
            } catch (e: Exception) {
                // Fall back to a dialog that points the user to the app's settings page
                com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                    .setTitle("Disable Battery Optimization")
                    .setMessage("To keep Talralio VPN active continuously in the background:\n\n1. In App Settings, tap 'App battery usage' or 'Battery'.\n2. Select 'Unrestricted'.")
                    .setPositiveButton("Open App Settings") { _, _ ->
                        try {
                            val intent2 = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                data = android.net.Uri.parse("package:$packageName")
                            }
                            startActivity(intent2)
                        } catch (e2: Exception) {
                            // Last resort: the system-wide battery optimization list, not this
                            // app's page.
                            startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                        }
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            }
        }
    }

    fun startTalralioVpn() {
        // Record each app's UID counters as a baseline
        snapshotAppBaselines()

        // Persist reconnect and tier-2 preference values
        val sharedPrefs = getSharedPreferences("talralio_prefs", Context.MODE_PRIVATE)
        // was_connected is set only when start-on-boot is enabled, but stopTalralioVpn always
        // clears it.
        if (sharedPrefs.getBoolean("start_on_boot", false)) {
            sharedPrefs.edit().putBoolean("was_connected", true).apply()
        }
        // The tier-2 flag is both stored and sent as an extra, so the service gets the current
        // value even before the prefs write lands.
        sharedPrefs.edit().putBoolean("tier2_enabled", TalralioState.isTier2AiShieldEnabled).apply()

        val intent = Intent(this, TalralioVpnService::class.java).apply {
            action = "com.talralio.CONNECT"
            putExtra("enable_tier2", TalralioState.isTier2AiShieldEnabled)
        }
        // A service started this way must call startForeground promptly or the system stops it.
        startForegroundService(intent)
    }

    /**
     * Record the current TrafficStats snapshot for every installed app.
     * Called at connect-time.
     */
    private fun snapshotAppBaselines() {
        // Any exception ends the loop early, leaving baselines only for the apps already visited.
        try {
            val apps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
            for (info in apps) {
                val uid = info.uid
                // Skips uid 0 (root) and any non-positive uid.
                if (uid <= 0) continue

                // Counters are negative when unavailable
                val rx = android.net.TrafficStats.getUidRxBytes(uid)
                val tx = android.net.TrafficStats.getUidTxBytes(uid)
                val rxPkt = android.net.TrafficStats.getUidRxPackets(uid)
                val txPkt = android.net.TrafficStats.getUidTxPackets(uid)

                // Store only valid counters
                if (rx >= 0L && tx >= 0L) {
                    // Packages that share a uid write the same sum, so overwriting is harmless.
                    // Example: rx 1200, tx 300 gives a baseline of 1500.
                    TalralioState.appBaselineBytes[uid] = rx + tx
                }
                if (rxPkt >= 0L && txPkt >= 0L) {
                    TalralioState.appBaselinePackets[uid] = rxPkt + txPkt
                }
            }
        } catch (_: Exception) {}
    }

    fun stopTalralioVpn() {
        // Clear the reconnect flag so a manual stop is not restored later
        getSharedPreferences("talralio_prefs", Context.MODE_PRIVATE).edit().putBoolean("was_connected", false).apply()

        val intent = Intent(this, TalralioVpnService::class.java).apply {
            action = "com.talralio.DISCONNECT"
        }
        // running is cleared here without waiting for the service to confirm the stop.
        startService(intent)
        TalralioState.isRunning = false
        // Clearing baselines makes the next connect take a fresh snapshot instead of reusing stale
        // counters.
        TalralioState.appBaselineBytes.clear()
        TalralioState.appBaselinePackets.clear()
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    fun hasVpnPermission() = VpnService.prepare(this) == null

    fun hasNotificationPermission(): Boolean {
        return NotificationManagerCompat.from(this).areNotificationsEnabled()
    }

    fun hasBatteryExemption(): Boolean {
        val pm = getSystemService(POWER_SERVICE) as android.os.PowerManager
        return pm.isIgnoringBatteryOptimizations(packageName)
    }

    /**
     * Only PermissionsFragment instances currently held by the fragment manager are refreshed.
     * offscreenPageLimit = 3 keeps the Setup page's fragment alive, so it updates even when
     * another tab is showing.
     */
    private fun notifyStatusChanged() {
        supportFragmentManager.fragments.forEach { fragment ->
            if (fragment is PermissionsFragment) fragment.refreshStatus()
        }
    }
}
