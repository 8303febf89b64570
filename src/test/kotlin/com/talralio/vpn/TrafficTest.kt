package com.talralio.vpn

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.TrafficStats
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TrafficTest {

    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun installApps() {
        resetState()
        install("com.openai.chatgpt", "ChatGPT", 10_101)
        install("com.instagram.android", "Instagram", 10_102)
        install("com.chase.sig.android", "Chase Mobile", 10_103)
        install("org.example.notes", "Notes", 10_104)
        // Shares Notes' UID, so it is listed once under that UID.
        install("org.example.notes.sync", "Notes Sync", 10_104)
    }

    private fun install(pkg: String, label: String, uid: Int) {
        val app = ApplicationInfo().apply {
            packageName = pkg
            nonLocalizedLabel = label
            this.uid = uid
        }
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
    }

    private fun openTraffic(): Pair<View, RecyclerView> {
        val (_, page) = openTab(1)
        val list = page.findViewById<RecyclerView>(R.id.appTrafficList)
        waitUntil { (list.adapter as RealAppTrafficAdapter).itemCount > 0 }
        return page to list
    }

    private val RecyclerView.items get() = (adapter as RealAppTrafficAdapter).let { a -> (0 until a.itemCount).map { a.getItem(it) } }

    private fun RecyclerView.row(pkg: String): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return (0 until childCount).map { getChildAt(it) }.first { it.findViewById<TextView>(R.id.trafficPkgName).text == pkg }
    }

    @Test
    fun listsEachUidOnceWithItsCategoryAndMetrics() {
        val (page, list) = openTraffic()
        val byPackage = list.items.associateBy { it.packageName }
        assertEquals(setOf("com.openai.chatgpt", "com.instagram.android", "com.chase.sig.android", "org.example.notes"), byPackage.keys)
        assertEquals(listOf("ai", "social", "banking", "other"), listOf("com.openai.chatgpt", "com.instagram.android", "com.chase.sig.android", "org.example.notes").map { byPackage.getValue(it).category })
        assertEquals("4 apps", page.findViewById<TextView>(R.id.appCountLabel).text)
        assertTrue(byPackage.values.all { it.totalDeviceBytes > 0 })

        // The 2 s refresh picks up leaks recorded since.
        TalralioState.recordAiLeak("com.openai.chatgpt", "ChatGPT", "52.11.0.9")
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(1, list.items.first { it.packageName == "com.openai.chatgpt" }.aiLeaksBlocked)
        assertEquals("1 AI leaks blocked", list.row("com.openai.chatgpt").findViewById<TextView>(R.id.trafficAiLeaks).text)
    }

    @Test
    fun filterChipsAndSearchNarrowTheList() {
        val (page, list) = openTraffic()
        page.findViewById<View>(R.id.chipAI).performClick()
        assertEquals(listOf("com.openai.chatgpt"), list.items.map { it.packageName })
        page.findViewById<View>(R.id.chipBanking).performClick()
        assertEquals(listOf("com.chase.sig.android"), list.items.map { it.packageName })
        page.findViewById<View>(R.id.chipAll).performClick()
        assertEquals(4, list.items.size)

        page.findViewById<View>(R.id.searchToggleBtn).performClick()
        page.findViewById<TextInputEditText>(R.id.searchEditText).setText("INSTA")
        assertEquals(listOf("com.instagram.android"), list.items.map { it.packageName })
        page.findViewById<View>(R.id.searchToggleBtn).performClick()
        assertEquals(4, list.items.size)
    }

    @Test
    fun eachSortOrderOrdersByItsKey() {
        val (page, list) = openTraffic()
        context.getSharedPreferences("talralio_prefs", Context.MODE_PRIVATE).edit().putStringSet("excluded_apps", setOf("org.example.notes")).apply()
        list.row("com.chase.sig.android").findViewById<View>(R.id.excludeBtn).performClick()
        val orders: List<Comparator<InstalledAppItem>> = listOf(
            compareByDescending { it.totalDeviceBytes }, compareByDescending { it.bytesScrambled },
            compareByDescending { it.packetsScrambled }, compareByDescending { it.aiLeaksBlocked },
            compareBy { it.appName.lowercase() }, compareByDescending { it.appName.lowercase() },
            compareBy { it.excluded }, compareByDescending { it.excluded })
        orders.forEachIndexed { which, order ->
            page.findViewById<View>(R.id.sortBtn).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.listView.performItemClick(null, which, which.toLong())
            val shown = list.items
            assertEquals("order $which", shown.sortedWith(order), shown)
        }
        assertEquals("Sorted: ⚠️ Bypassed ▼", page.findViewById<TextView>(R.id.activeSortLabel).text)
        assertEquals(setOf("com.chase.sig.android"), list.items.takeWhile { it.excluded }.map { it.packageName }.toSet())
    }

    @Test
    fun bypassButtonStoresTheExclusionAndCardsExpand() {
        val (_, list) = openTraffic()
        val prefs = context.getSharedPreferences("talralio_prefs", Context.MODE_PRIVATE)
        val row = list.row("com.instagram.android")
        val button = row.findViewById<TextView>(R.id.excludeBtn)
        assertEquals("🛡️ Protected", button.text)
        button.performClick()
        // Until the next layout the refreshed rows have no position, so these taps are ignored.
        button.performClick()
        row.performClick()
        assertEquals(setOf("com.instagram.android"), prefs.getStringSet("excluded_apps", null))
        assertEquals("Bypassed", list.row("com.instagram.android").findViewById<TextView>(R.id.excludeBtn).text)
        list.row("com.instagram.android").findViewById<View>(R.id.excludeBtn).performClick()
        assertEquals(emptySet<String>(), prefs.getStringSet("excluded_apps", null))

        val card = list.row("com.instagram.android")
        assertEquals(View.GONE, card.findViewById<View>(R.id.trafficExpandDetail).visibility)
        card.performClick()
        assertEquals(View.VISIBLE, list.row("com.instagram.android").findViewById<View>(R.id.trafficExpandDetail).visibility)
    }

    @Test
    @Config(shadows = [ShadowAppTraffic::class])
    fun sessionTrafficCountsFromTheFirstRealBytes() {
        ShadowAppTraffic.bytes[10_102] = 0
        val (_, list) = openTraffic()
        ShadowAppTraffic.bytes[10_102] = 5_000
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(5_000L, list.items.first { it.packageName == "com.instagram.android" }.bytesScrambled)
    }

    @Test
    fun telemetryGraphGetsASampleEachSecond() {
        val (page, _) = openTraffic()
        val graph = page.findViewById<NetworkTelemetryGraphView>(R.id.networkTelemetryGraph)
        val before = graph.samples.size
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(before + 3, graph.samples.size)
    }
}

/** Per-app byte counters, which Robolectric's TrafficStats leaves unsupported; the others stay so. */
@Implements(TrafficStats::class)
class ShadowAppTraffic {
    companion object {
        val bytes = mutableMapOf<Int, Long>()
        @JvmStatic @Implementation fun getUidRxBytes(uid: Int) = bytes[uid] ?: -1L
        @JvmStatic @Implementation fun getUidTxBytes(uid: Int) = if (uid in bytes) 0L else -1L
        @JvmStatic @Implementation fun getUidRxPackets(uid: Int) = -1L
        @JvmStatic @Implementation fun getUidTxPackets(uid: Int) = -1L
        @JvmStatic @Implementation fun getTotalRxBytes() = -1L
        @JvmStatic @Implementation fun getTotalTxBytes() = -1L
        @JvmStatic @Implementation fun getTotalRxPackets() = -1L
        @JvmStatic @Implementation fun getTotalTxPackets() = -1L
    }
}
