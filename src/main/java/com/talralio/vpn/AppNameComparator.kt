/*
 * Sorts items by appName A to Z, ignoring case, so "apple" comes before "Zoom" and "Mail" ties
 * with "mail".
 */
package com.talralio.vpn

class AppNameComparator : Comparator<InstalledAppItem> {
    override fun compare(a: InstalledAppItem, b: InstalledAppItem): Int = compareValues(
        a.appName.lowercase(),
        b.appName.lowercase()
    )
}
