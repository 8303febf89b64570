package com.talralio.vpn

import android.graphics.drawable.Drawable

/**
 * UI model representing a single installed application in the Talralio VPN list.
 *
 * Tracks cumulative packet and byte counters for data obfuscation metrics
 * and toggles split-tunnel exclusion states.
 */
data class InstalledAppItem(
    val packageName: String,
    val appName: String,
    val icon: Drawable?,
    val category: String,
    val uid: Int = -1,
    var packetsScrambled: Long = 0,    // Cumulative packet counter
    var bytesScrambled: Long = 0,      // Cumulative byte counter (app data)
    var totalDeviceBytes: Long = 0,    // Device-wide byte counter
    var aiLeaksBlocked: Int = 0,       // Count of blocked exfiltration payloads
    var expanded: Boolean = false,     // UI collapsed/expanded layout state in the recycler view
    var excluded: Boolean = false
)
