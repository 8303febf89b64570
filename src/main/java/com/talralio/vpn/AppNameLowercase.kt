/*
 * Sort key: the app name lowercased with the root locale.
 */
package com.talralio.vpn

import java.util.Locale

private object AppNameLowercase : (InstalledAppItem) -> Comparable<*> {

    override fun invoke(it: InstalledAppItem) = it.appName.lowercase(Locale.ROOT)

}
