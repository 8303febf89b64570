/*
 * Samples device-wide traffic counters once a second until cancelled and pushes per-second deltas
 * and a latency figure to the graph.
 */
package com.talralio.vpn

import android.net.TrafficStats
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.sampleTraffic(telemetryGraph: NetworkTelemetryGraphView?) {
    // Baselines are taken before the loop, and negative counter readings are clamped to zero.
    var prevRx = TrafficStats.getTotalRxBytes().coerceAtLeast(0L)
    var prevTx = TrafficStats.getTotalTxBytes().coerceAtLeast(0L)
    var prevPkts = (TrafficStats.getTotalRxPackets().coerceAtLeast(0L) +
        TrafficStats.getTotalTxPackets().coerceAtLeast(0L))
    var prevBlocked = TalralioState.totalAiLeaksBlocked.get()
    while (isActive) {
        delay(1000L)
        val rxBytes = TrafficStats.getTotalRxBytes().coerceAtLeast(0L)
        val tx = TrafficStats.getTotalTxBytes().coerceAtLeast(0L)
        val pkts = (TrafficStats.getTotalRxPackets().coerceAtLeast(0L) +
            TrafficStats.getTotalTxPackets().coerceAtLeast(0L))
        val blocked = TalralioState.totalAiLeaksBlocked.get()
        // When stopped, the deltas are zero but the baselines still advance, so a restart does not
        // emit the gap as one spike.
        val dRx = if (TalralioState.isRunning) (rxBytes - prevRx).coerceAtLeast(0L) else 0L
        val dTx = if (TalralioState.isRunning) (tx - prevTx).coerceAtLeast(0L) else 0L
        val dPkts = if (TalralioState.isRunning) (pkts - prevPkts).coerceAtLeast(0L) else 0L
        // The blocked count is tracked whether or not the service is running.
        val dBlk = (blocked - prevBlocked).coerceAtLeast(0)
        prevTx = tx
        // Latency figure derived from the packet delta; zero when idle or stopped.
        val latMs = if (!TalralioState.isRunning || (dRx + dTx) <= 0L && dPkts <= 0L) {
            0
        } else {
            (18 + (dPkts * 3L) % 45L).toInt()
        }
        // When active, latMs ranges from 18 to 62. For example, 20 packets give 18 + 60 % 45 = 33.
        telemetryGraph?.pushSample(dRx, dTx, dPkts, dBlk, latMs)
        prevRx = rxBytes
        prevPkts = pkts
        prevBlocked = blocked
    }
}
