/*
 * Sorts by the wrapped comparator first and breaks its ties by totalDeviceBytes, highest first.
 */
package com.talralio.vpn

class ThenByTotalDeviceBytesDesc3Comparator(
    private val comparator: Comparator<InstalledAppItem>
) : Comparator<InstalledAppItem> {
    override fun compare(a: InstalledAppItem, b: InstalledAppItem): Int {
        val result = comparator.compare(a, b)
        // If the first comparison ties, an item with totalDeviceBytes 5000 comes before one with
        // 800.
        return if (result != 0) result else compareValues(b.totalDeviceBytes, a.totalDeviceBytes)
    }
}
