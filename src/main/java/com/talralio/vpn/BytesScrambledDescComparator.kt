/*
 * Sorts items by bytesScrambled from highest to lowest, so 900 comes before 40.
 */
package com.talralio.vpn

class BytesScrambledDescComparator : Comparator<InstalledAppItem> {
    override fun compare(a: InstalledAppItem, b: InstalledAppItem): Int =
        compareValues(b.bytesScrambled, a.bytesScrambled)
}
