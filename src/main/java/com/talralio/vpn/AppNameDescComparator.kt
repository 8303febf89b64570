/*
 * Sorts items by appName Z to A, ignoring case, by swapping a and b in the lowercase comparison.
 */
package com.talralio.vpn

class AppNameDescComparator : Comparator<InstalledAppItem> {
    override fun compare(a: InstalledAppItem, b: InstalledAppItem): Int = compareValues(
        b.appName.lowercase(),
        a.appName.lowercase()
    )
}
