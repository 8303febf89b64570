/*
 * Scans installed apps in the caller's context, then on Main flags each app whose package is in
 * the saved exclusions, stores the list, refreshes metrics and ends the refresh spinner.
 */
package com.talralio.vpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun TrafficFragment.loadInstalledApps() {
    val pm = requireContext().packageManager
    val installed = scanInstalledApps(pm)
    withContext(Dispatchers.Main) {
        val exclusions = loadExclusions()
        allApps = installed.onEach { it.excluded = exclusions.contains(it.packageName) }
        updateAppMetrics()
        swipeRefresh?.isRefreshing = false
    }
}
