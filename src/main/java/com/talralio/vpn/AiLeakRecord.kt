/*
 * Describes one blocked AI leak as plain strings for display.
 */
package com.talralio.vpn

data class AiLeakRecord(
    val appName: String,
    val packageName: String,
    val endpoint: String,
    val reason: String,
    val timestamp: String
)
