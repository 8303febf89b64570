/*
 * Sorts items by excluded in reverse natural order because b's value is passed first.
 */
package com.talralio.vpn

class ExcludedDescComparator : Comparator<InstalledAppItem> {
    override fun compare(a: InstalledAppItem, b: InstalledAppItem): Int =
        compareValues(b.excluded, a.excluded)
}
