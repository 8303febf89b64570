/*
 * Sorts items by excluded in its natural ascending order, with a passed as the first argument.
 */
package com.talralio.vpn

class ExcludedComparator : Comparator<InstalledAppItem> {
    override fun compare(a: InstalledAppItem, b: InstalledAppItem): Int =
        compareValues(a.excluded, b.excluded)
}
