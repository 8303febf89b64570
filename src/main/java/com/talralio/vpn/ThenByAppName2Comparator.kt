/*
 * Sorts by the wrapped comparator first and breaks its ties by appName, A to Z, ignoring case.
 */
package com.talralio.vpn

class ThenByAppName2Comparator(
    private val comparator: Comparator<InstalledAppItem>
) : Comparator<InstalledAppItem> {
    override fun compare(a: InstalledAppItem, b: InstalledAppItem): Int {
        val result = comparator.compare(a, b)
        return if (result != 0) {
            result
        } else {
            // Runs only when the wrapped comparator returns 0, and "Mail" and "mail" still compare
            // as equal.
            compareValues(a.appName.lowercase(), b.appName.lowercase())
        }
    }
}
