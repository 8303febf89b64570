package com.talralio.vpn

import android.net.TrafficStats
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

object TalralioState {
    @Volatile
    var isRunning = false

    @Volatile
    var isTier2AiShieldEnabled = false

    @Volatile
    var isLocalChainingEnabled = false

    val totalPacketsScrambled = AtomicLong(0)
    val totalBytesScrambled = AtomicLong(0)
    val totalAiLeaksBlocked = AtomicInteger(0)
    
    // Per-app AI leak counters (package name -> count)
    val appAiLeakMap = ConcurrentHashMap<String, AtomicInteger>()

    // Most recent AI leak records, newest first
    val leakLog = CopyOnWriteArrayList<AiLeakRecord>()

    // Random identifier generated once per process
    val sessionToken: String = UUID.randomUUID().toString()

    // Device-wide traffic totals captured at the first sync, used as the zero point for the counters
    var baselineTotalBytes = 0L
    var baselineTotalPackets = 0L

    // Per-app traffic baselines
    val appBaselineBytes = ConcurrentHashMap<Int, Long>()
    val appBaselinePackets = ConcurrentHashMap<Int, Long>()

    fun recordAiLeak(pkg: String, appLabel: String = "", endpoint: String = "api.openai.com/v1/telemetry", reason: String = "Prompt & telemetry harvest pipe blocked") {
        totalAiLeaksBlocked.incrementAndGet()
        appAiLeakMap.getOrPut(pkg) { AtomicInteger(0) }.incrementAndGet()
        
        // A new formatter per call, since SimpleDateFormat is not safe to share across threads.
        val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        val timeStr = sdf.format(Date())
        
        // Derive a user-friendly name if appLabel is blank
        val friendlyName = if (appLabel.isBlank()) {
            // Falls back to the last package segment, capitalized: "com.example.chat" gives
            // "Chat".
            pkg.substringAfterLast(".").replaceFirstChar { it.uppercase(Locale.ROOT) }
        } else {
            appLabel
        }
        
        leakLog.add(0, AiLeakRecord(friendlyName, pkg, endpoint, reason, timeStr))
        // Keep log lightweight (max 50 entries)
        if (leakLog.size > 50) {
            leakLog.removeAt(leakLog.size - 1)
        }
    }

    /**
     * Updates the scrambled byte and packet counters from the device-wide
     * [TrafficStats] totals, relative to the baseline taken at the first sync.
     */
    fun syncLiveMetrics() {
        if (!isRunning) return

        val rxBytes = TrafficStats.getTotalRxBytes()
        val txBytes = TrafficStats.getTotalTxBytes()
        // A negative value from either direction means the stat is unavailable, so the pair counts
        // as 0 instead of a sum skewed by it.
        val currentBytes = if (rxBytes >= 0L && txBytes >= 0L) {
            rxBytes + txBytes
        } else 0L

        val rxPackets = TrafficStats.getTotalRxPackets()
        val txPackets = TrafficStats.getTotalTxPackets()
        val currentPackets = if (rxPackets >= 0L && txPackets >= 0L) {
            rxPackets + txPackets
        } else 0L

        // Baselines are taken only from a positive reading, so an unavailable stat leaves the
        // baseline unset and the counters untouched.
        if (baselineTotalBytes <= 0L && currentBytes > 0L) baselineTotalBytes = currentBytes
        if (baselineTotalPackets <= 0L && currentPackets > 0L) baselineTotalPackets = currentPackets

        // A reading below the baseline keeps the previous count rather than setting a negative
        // one.
        if (baselineTotalBytes > 0L && currentBytes >= baselineTotalBytes) {
            totalBytesScrambled.set(currentBytes - baselineTotalBytes)
        }
        if (baselineTotalPackets > 0L && currentPackets >= baselineTotalPackets) {
            totalPacketsScrambled.set(currentPackets - baselineTotalPackets)
        }
    }

    fun reset() {
        totalPacketsScrambled.set(0)
        totalBytesScrambled.set(0)
        totalAiLeaksBlocked.set(0)
        appAiLeakMap.clear()
        leakLog.clear()
        // Zeroed baselines make the next sync take a fresh zero point.
        baselineTotalBytes = 0L
        baselineTotalPackets = 0L
        appBaselineBytes.clear()
        appBaselinePackets.clear()
    }
}
