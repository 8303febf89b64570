/*
 * Sorts items by packetsScrambled from highest to lowest, so larger counts come first, by passing
 * b before a.
 */
package com.talralio.vpn

class PacketsScrambledDescComparator : Comparator<InstalledAppItem> {
    override fun compare(a: InstalledAppItem, b: InstalledAppItem): Int =
        compareValues(b.packetsScrambled, a.packetsScrambled)
}
