/*
 * Sorts items by totalDeviceBytes from highest to lowest, so 5000 comes before 800.
 */
package com.talralio.vpn

class TotalDeviceBytesDescComparator : Comparator<InstalledAppItem> {
    override fun compare(a: InstalledAppItem, b: InstalledAppItem): Int =
        compareValues(b.totalDeviceBytes, a.totalDeviceBytes)
}
