/*
 * Sorts items by aiLeaksBlocked from highest to lowest by passing b's value to compareValues
 * before a's.
 */
package com.talralio.vpn

class AiLeaksBlockedDescComparator : Comparator<InstalledAppItem> {
    override fun compare(a: InstalledAppItem, b: InstalledAppItem): Int =
        compareValues(b.aiLeaksBlocked, a.aiLeaksBlocked)
}
