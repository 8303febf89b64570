/*
 * Sorts items by totalDeviceBytes from highest to lowest by passing b's value to compareValues
 * first.
 */
package com.talralio.vpn

class TotalDeviceBytesDescAltComparator : Comparator<InstalledAppItem> {
    override fun compare(a: InstalledAppItem, b: InstalledAppItem): Int =
        compareValues(b.totalDeviceBytes, a.totalDeviceBytes)
}
