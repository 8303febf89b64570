package com.talralio.vpn

/**
 * onEach overwrites excluded on every item and keeps the same list as allApps.
 */
private fun TrafficFragment.applyInstalledApps(installed: List<InstalledAppItem>) {
    val exclusions = loadExclusions()
    allApps = installed.onEach { it.excluded = exclusions.contains(it.packageName) }
    updateAppMetrics()
}
