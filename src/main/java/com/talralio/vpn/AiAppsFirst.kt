package com.talralio.vpn

// Sort key: false for AI apps, so they order before the rest.
private object AiAppsFirst : (InstalledAppItem) -> Comparable<*> {

    /**
     * Only the exact, case-sensitive category "ai" yields false.
     */
    override fun invoke(it: InstalledAppItem) = it.category != "ai"

}
