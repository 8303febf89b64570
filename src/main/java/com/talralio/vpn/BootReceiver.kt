/*
 * After the device boots, restarts the VPN service in the foreground, but only when saved
 * preferences show that the user enabled start on boot and that the tunnel was connected before.
 * The saved tier 2 choice travels with the connect action as an extra.
 */
package com.talralio.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Besides the standard boot action, two quick boot power-on actions are accepted; any
         * other broadcast returns at once.
         */
        private val BOOT_ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON"
        )
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action !in BOOT_ACTIONS) return

        val prefs = context.getSharedPreferences("talralio_prefs", Context.MODE_PRIVATE)
        val startOnBoot = prefs.getBoolean("start_on_boot", false)
        val wasConnected = prefs.getBoolean("was_connected", false)

        // Both flags default to false, so missing preferences never start the service.
        if (!startOnBoot || !wasConnected) return

        val tier2Enabled = prefs.getBoolean("tier2_enabled", false)
        val vpnIntent = Intent(context, TalralioVpnService::class.java).apply {
            action = "com.talralio.CONNECT"
            putExtra("enable_tier2", tier2Enabled)
        }
        context.startForegroundService(vpnIntent)
    }
}
