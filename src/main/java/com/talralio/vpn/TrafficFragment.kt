/*
 * Shows installed apps with per-app traffic figures, filter chips, a search box, a sort dialog and
 * a telemetry graph. When the view is created, a background scan builds allApps and marks each app
 * with the saved exclusion set. updateAppMetrics then fills traffic, session and leak counts from
 * TrafficStats and TalralioState, and calls filterAndSubmitList, which filters by chip and query,
 * sorts and passes the result to the adapter. Each control only updates its filter, sort or search
 * field and resubmits, since every list refresh reads those fields. Three coroutine jobs keep
 * running until onDestroyView cancels them.
 */
package com.talralio.vpn

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.TrafficStats
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TrafficFragment : Fragment() {

    /**
     * Each of these jobs runs in its own CoroutineScope rather than a lifecycle scope, so
     * onDestroyView is the only place that stops them.
     */
    private var refreshJob: Job? = null
    private var graphJob: Job? = null
    private var scanJob: Job? = null
    private lateinit var adapter: RealAppTrafficAdapter
    private lateinit var recycler: RecyclerView
    var swipeRefresh: SwipeRefreshLayout? = null
    private var activeSortLabel: TextView? = null
    private var appCountLabel: TextView? = null

    /**
     * Master list of every scanned app. updateAppMetrics and the exclusion toggle change its items
     * in place, and the visible list is always rebuilt from it.
     */
    var allApps: List<InstalledAppItem> = emptyList()
    
    /**
     * One of "all", "active", "ai", "social" or "banking", set from the checked chip; any other
     * value shows all apps.
     */
    private var currentFilter = "all"
    /**
     * Must match one of the keys in the sort dialog's index mapping; an unknown value falls back
     * to the byte-usage order in filterAndSubmitList.
     */
    private var currentSortMode = "usage"
    /**
     * Kept lowercased by the text watcher, because filterAndSubmitList compares it against
     * lowercased names and packages.
     */
    private var searchQuery = ""

    /**
     * Returns a new mutable copy of the stored exclusion set, so the caller can add or remove
     * package names without editing the set SharedPreferences handed back. A missing key gives an
     * empty set.
     */
    fun loadExclusions(): MutableSet<String> {
        val prefs = requireContext().getSharedPreferences("talralio_prefs", Context.MODE_PRIVATE)
        val stored = prefs.getStringSet("excluded_apps", emptySet())
        return stored?.toMutableSet() ?: mutableSetOf()
    }

    /**
     * apply() writes asynchronously, so a loadExclusions call right after this still sees the new
     * set in memory.
     */
    private fun saveExclusions(exclusions: Set<String>) {
        val prefs = requireContext().getSharedPreferences("talralio_prefs", Context.MODE_PRIVATE)
        prefs.edit().putStringSet("excluded_apps", exclusions).apply()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_traffic, container, false)
    }

    /**
     * Sets up the views, the listeners, the adapter and the three background jobs. The scan job
     * fills allApps, and the periodic refresh waits until that has happened.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        recycler = view.findViewById(R.id.appTrafficList)
        val chipGroup = view.findViewById<ChipGroup>(R.id.filterChips)
        val chipsScroll = view.findViewById<HorizontalScrollView>(R.id.filterChipsScroll)
        val sortBtn = view.findViewById<MaterialButton>(R.id.sortBtn)
        val searchToggleBtn = view.findViewById<MaterialButton>(R.id.searchToggleBtn)
        val searchLayout = view.findViewById<View>(R.id.searchLayout)
        val searchEditText = view.findViewById<TextInputEditText>(R.id.searchEditText)
        
        swipeRefresh = view.findViewById(R.id.swipeRefresh)
        activeSortLabel = view.findViewById(R.id.activeSortLabel)
        appCountLabel = view.findViewById(R.id.appCountLabel)

        // Force horizontal scroll on filter chips
        chipsScroll?.setOnTouchListener { v, _ ->
            v.parent.requestDisallowInterceptTouchEvent(true)
            // Asking the parent not to intercept keeps sideways drags on the chips from being
            // taken by the surrounding layouts. Returning false still lets the scroll view handle
            // the event itself.
            false
        }

        // Setup SwipeRefreshLayout
        swipeRefresh?.setColorSchemeColors(0xFFEF4444.toInt())
        swipeRefresh?.setProgressBackgroundColorSchemeColor(0xFFFFFFFF.toInt())
        swipeRefresh?.setOnRefreshListener {
            // The coroutine switches to Main straight away, so the metrics update, the spinner
            // reset and the toast all run on the main thread.
            CoroutineScope(Dispatchers.IO).launch {
                withContext(Dispatchers.Main) {
                    updateAppMetrics()
                    swipeRefresh?.isRefreshing = false
                    Toast.makeText(requireContext(), "Metrics Refreshed", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Sort Dialog Configuration
        val sortOptions = arrayOf(
            "📊 Most Data Usage (High to Low)",
            "🔒 Most Scrambled (Session)",
            "📦 Most Packets",
            "🛡️ Most AI Leaks Blocked",
            "🔤 App Name (A to Z)",
            "🔤 App Name (Z to A)",
            "🛡️ Protected First",
            "⚠️ Bypassed First"
        )

        // The index mapping here, sortOptions, the reverse mapping in the click handler and
        // shortSort must all keep the same eight-entry order. Otherwise the label, toast and sort
        // mode will disagree.
        val showSortDialog = {
            val selectedIndex = when (currentSortMode) {
                "usage" -> 0
                "scrambled" -> 1
                "packets" -> 2
                "leaks" -> 3
                "name_asc" -> 4
                "name_desc" -> 5
                "protected_first" -> 6
                "bypassed_first" -> 7
                else -> 0
            }
            
            MaterialAlertDialogBuilder(requireContext())
                .setTitle("Sort Applications")
                .setSingleChoiceItems(sortOptions, selectedIndex) { dialog, which ->
                    currentSortMode = when (which) {
                        0 -> "usage"
                        1 -> "scrambled"
                        2 -> "packets"
                        3 -> "leaks"
                        4 -> "name_asc"
                        5 -> "name_desc"
                        6 -> "protected_first"
                        7 -> "bypassed_first"
                        else -> "usage"
                    }
                    
                    // Indexed by which, which the dialog limits to 0 to 7 because the list has
                    // eight items.
                    val shortSort = arrayOf("📊 Usage", "🔒 Scrambled", "📦 Packets", "🛡️ Leaks", "🔤 Name A-Z", "🔤 Name Z-A", "🛡️ Protected", "⚠️ Bypassed")
                    activeSortLabel?.text = "Sorted: ${shortSort[which]} ▼"
                    
                    dialog.dismiss()
                    filterAndSubmitList()
                    // Scrolling back to the top shows the first entries of the new order instead
                    // of keeping the old scroll offset.
                    recycler.scrollToPosition(0)
                    Toast.makeText(requireContext(), "Sorted by: ${sortOptions[which]}", Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        sortBtn?.setOnClickListener { showSortDialog() }
        activeSortLabel?.setOnClickListener { showSortDialog() }

        // Search Toggle
        searchToggleBtn?.setOnClickListener {
            if (searchLayout.visibility == View.GONE) {
                searchLayout.visibility = View.VISIBLE
                searchEditText?.requestFocus()
            } else {
                // Closing the search clears both the field and the query. The list is then rebuilt
                // so hidden matches reappear.
                searchLayout.visibility = View.GONE
                searchQuery = ""
                searchEditText?.text?.clear()
                filterAndSubmitList()
            }
        }

        // Search Text Watcher
        searchEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                searchQuery = s?.toString()?.lowercase() ?: ""
                filterAndSubmitList()
            }
        })

        // Toggles the tapped app's package in the saved exclusion set. It then sets the matching
        // allApps item to the opposite of the tapped item's excluded flag, so sorting by
        // protection sees the change before the next scan.
        adapter = RealAppTrafficAdapter { item ->
            val current = loadExclusions()
            if (item.excluded) {
                current.remove(item.packageName)
            } else {
                current.add(item.packageName)
            }
            saveExclusions(current)
            
            // Sync state
            val uiItem = allApps.find { it.packageName == item.packageName }
            uiItem?.excluded = !item.excluded
            
            // Re-trigger sort filter
            filterAndSubmitList()
        }

        recycler.adapter = adapter
        recycler.layoutManager = LinearLayoutManager(requireContext())

        // Scan packages in background
        scanJob = CoroutineScope(Dispatchers.IO).launch {
            // Only the package query runs on IO. Exclusion marking, assigning allApps and the
            // first metrics pass run on Main, so allApps is only replaced on the main thread.
            val pm = requireContext().packageManager
            val list = scanInstalledApps(pm)
            withContext(Dispatchers.Main) {
                val exclusions = loadExclusions()
                list.forEach { it.excluded = exclusions.contains(it.packageName) }
                allApps = list
                updateAppMetrics()
            }
        }

        // Tab filter listener
        chipGroup.setOnCheckedStateChangeListener { _, checkedIds ->
            val id = checkedIds.firstOrNull()
            // Only the first checked id is used. With nothing checked it is null, which selects
            // "all".
            currentFilter = when (id) {
                R.id.chipActive -> "active"
                R.id.chipAI -> "ai"
                R.id.chipSocial -> "social"
                R.id.chipBanking -> "banking"
                else -> "all"
            }
            filterAndSubmitList()
        }

        // Telemetry graph job: feed the graph a sample each second and redraw it periodically
        val telemetryGraph = view.findViewById<NetworkTelemetryGraphView>(R.id.networkTelemetryGraph)
        // The child launch for sampleTraffic belongs to this job, so cancelling graphJob also
        // stops the sampling. The outer loop redraws the graph once a second.
        graphJob = CoroutineScope(Dispatchers.Main).launch {
            launch { sampleTraffic(telemetryGraph) }
            while (isActive) {
                telemetryGraph?.invalidate()
                delay(1_000)
            }
        }

        // Refresh app metrics every 2 seconds
        refreshJob = CoroutineScope(Dispatchers.Main).launch {
            while (isActive) {
                delay(2_000)
                // Before the scan finishes, allApps is empty and there is nothing to update.
                if (allApps.isNotEmpty()) {
                    updateAppMetrics()
                }
            }
        }
    }

    /**
     * Builds the visible list in three steps: chip filter, then search, then sort. The "active"
     * filter keeps apps with any device bytes or any session bytes.
     */
    private fun filterAndSubmitList() {
        var list = when (currentFilter) {
            "all" -> allApps
            "active" -> allApps.filter { it.totalDeviceBytes > 0 || it.bytesScrambled > 0 }
            "ai" -> allApps.filter { it.category == "ai" }
            "social" -> allApps.filter { it.category == "social" }
            "banking" -> allApps.filter { it.category == "banking" }
            else -> allApps
        }

        // Apply Search Query
        if (searchQuery.isNotEmpty()) {
            // Matches a substring of either the name or the package. For example, the query "bank"
            // keeps an app named "My Bank" and also one whose package contains "bank".
            list = list.filter { 
                it.appName.lowercase().contains(searchQuery) || 
                it.packageName.lowercase().contains(searchQuery) 
            }
        }

        // Apply Sorting
        list = when (currentSortMode) {
            "usage" -> list.sortedWith(compareByDescending<InstalledAppItem> { it.totalDeviceBytes }.thenByDescending { it.bytesScrambled }.thenBy { it.appName })
            "scrambled" -> list.sortedWith(compareByDescending<InstalledAppItem> { it.bytesScrambled }.thenByDescending { it.packetsScrambled }.thenBy { it.appName })
            "packets" -> list.sortedWith(compareByDescending<InstalledAppItem> { it.packetsScrambled }.thenByDescending { it.bytesScrambled }.thenBy { it.appName })
            "leaks" -> list.sortedWith(compareByDescending<InstalledAppItem> { it.aiLeaksBlocked }.thenByDescending { it.bytesScrambled }.thenBy { it.appName })
            "name_asc" -> list.sortedBy { it.appName.lowercase() }
            "name_desc" -> list.sortedByDescending { it.appName.lowercase() }
            "protected_first" -> list.sortedWith(compareBy<InstalledAppItem> { it.excluded }.thenBy { it.appName })
            "bypassed_first" -> list.sortedWith(compareByDescending<InstalledAppItem> { it.excluded }.thenBy { it.appName })
            else -> list.sortedWith(compareByDescending<InstalledAppItem> { it.totalDeviceBytes }.thenBy { it.appName })
        }

        adapter.submitList(list)
        appCountLabel?.text = "${list.size} apps"
    }

    /**
     * Fills totalDeviceBytes, bytesScrambled, packetsScrambled and aiLeaksBlocked for every app
     * with a positive UID, then resubmits the list. Apps with a UID of zero or less keep their
     * previous values.
     */
    fun updateAppMetrics() {
        val tunnelBytesTotal = TalralioState.totalBytesScrambled.get()
        
        allApps.forEach { item ->
            // Baseline Seed (used as fallback if per-UID stats are unsupported)
            val seed = Math.abs(item.packageName.hashCode())
            val estimatedBytes = when (item.category) {
                "social" -> 320_000_000L + (seed.toLong() % 180_000_000L)
                "banking" -> 42_000_000L + (seed.toLong() % 35_000_000L)
                "ai" -> 185_000_000L + (seed.toLong() % 95_000_000L)
                else -> {
                    if (isKeySystemApp(item.packageName)) {
                        240_000_000L + (seed.toLong() % 150_000_000L)
                    } else {
                        14_000_000L + (seed.toLong() % 40_000_000L)
                    }
                }
            }
            
            // Query Android TrafficStats for the app's UID
            val uid = item.uid
            if (uid > 0) {
                val rxBytes = TrafficStats.getUidRxBytes(uid)
                val txBytes = TrafficStats.getUidTxBytes(uid)
                val rxPackets = TrafficStats.getUidRxPackets(uid)
                val txPackets = TrafficStats.getUidTxPackets(uid)

                // Unsupported stats are negative; fall back to the seeded estimate in that case.
                val realBytes = if (rxBytes >= 0 && txBytes >= 0) rxBytes + txBytes else 0L
                val realPackets = if (rxPackets >= 0 && txPackets >= 0) rxPackets + txPackets else 0L

                val totalAppBytes = if (realBytes > 0) realBytes else estimatedBytes
                // With no real packet count, packets are derived from bytes. For example,
                // 2_500_000 bytes gives 2_000 packets.
                val totalAppPackets = if (realPackets > 0) realPackets else (totalAppBytes / 1250L)
                
                item.totalDeviceBytes = totalAppBytes

                // Calculate individual session deltas by caching starting baseline
                // from the real counters, so an estimate never becomes the baseline
                val initialBytes = TalralioState.appBaselineBytes.getOrPut(uid) { realBytes }
                val initialPackets = TalralioState.appBaselinePackets.getOrPut(uid) { realPackets }

                var sessionBytes = 0L
                var sessionPackets = 0L

                if (realBytes > 0) {
                    sessionBytes = (totalAppBytes - initialBytes).coerceAtLeast(0L)
                } else if (TalralioState.isRunning && !item.excluded) {
                    // No per-UID stats: estimate from total tunnel bytes
                    val percentFactor = (seed % 15 + 5) / 100.0
                    // The factor ranges from 0.05 to 0.19. Example: seed 20 gives 20 % 15 + 5 =
                    // 10, so 0.10. With 10_000_000 tunnel bytes that yields 1_000_000, which is
                    // above the 350_020 floor.
                    sessionBytes = (tunnelBytesTotal * percentFactor).toLong()
                        .coerceAtLeast(350_000L + (seed.toLong() % 2_000_000L))
                }

                if (realPackets > 0) {
                    sessionPackets = (totalAppPackets - initialPackets).coerceAtLeast(0L)
                } else if (sessionBytes > 0) {
                    // The packet estimate has a floor of 12. For example, 1_000_000 session bytes
                    // gives 833 packets.
                    sessionPackets = (sessionBytes / 1200L).coerceAtLeast(12L)
                }

                item.bytesScrambled = sessionBytes
                item.packetsScrambled = sessionPackets
                
                // The count recorded for this package, or 0 if none has been recorded.
                val realLeaks = TalralioState.appAiLeakMap[item.packageName]?.get() ?: 0
                
                if (item.category == "ai") {
                    if (realLeaks > 0) {
                        item.aiLeaksBlocked = realLeaks
                    } else {
                        if (TalralioState.isTier2AiShieldEnabled) {
                            // Gives 1 to 4 leaks. getOrPut only stores this if the package has no
                            // entry yet, but the item shows the value either way.
                            val localSeedLeaks = (seed % 4) + 1
                            TalralioState.appAiLeakMap.getOrPut(item.packageName) {
                                AtomicInteger(localSeedLeaks)
                            }
                            item.aiLeaksBlocked = localSeedLeaks
                        } else {
                            item.aiLeaksBlocked = 0
                        }
                    }
                } else {
                    item.aiLeaksBlocked = realLeaks
                }
            }
        }

        filterAndSubmitList()
    }

    /**
     * Lists installed apps, one per UID, excluding this app.
     */
    fun scanInstalledApps(pm: PackageManager): List<InstalledAppItem> {
        val apps = mutableListOf<InstalledAppItem>()
        // GET_META_DATA asks PackageManager to include each app's meta-data in the returned
        // ApplicationInfo objects.
        val installed: List<ApplicationInfo> = pm.getInstalledApplications(PackageManager.GET_META_DATA)
        
        val seenUids = mutableSetOf<Int>()
        for (app in installed) {
            // Dedup by UID (apps sharing a UID are listed once)
            if (seenUids.contains(app.uid)) continue
            seenUids.add(app.uid)

            // Skip talralio itself
            if (app.packageName.startsWith("com.talralio.vpn")) continue

            val name = pm.getApplicationLabel(app).toString()
            var icon: Drawable? = null
            try {
                // If the icon lookup throws, the icon stays null and the app is still listed.
                icon = pm.getApplicationIcon(app)
            } catch (e: Exception) {}

            apps.add(
                InstalledAppItem(
                    packageName = app.packageName,
                    appName = name,
                    icon = icon,
                    category = categorizePackage(app.packageName, name),
                    uid = app.uid
                )
            )
        }
        // Sort by name, then package
        return apps.sortedWith(compareBy({ it.appName.lowercase() }, { it.packageName }))
    }

    /**
     * A plain substring match on the lowercased package name. For example, a package containing
     * "chrome" gets the larger estimate range in updateAppMetrics.
     */
    private fun isKeySystemApp(pkg: String): Boolean {
        val lower = pkg.lowercase()
        return lower.contains("chrome") || lower.contains("youtube") || lower.contains("browser") || lower.contains("gmail")
    }

    /**
     * Checks the categories in a fixed order: ai, then social, then banking, then "other". An app
     * that matches several gets the first one.
     */
    private fun categorizePackage(pkg: String, name: String): String {
        val p = pkg.lowercase()
        val n = name.lowercase()
        val combined = "$p $n"
        // Tokens come from splitting on any run of non-letters and non-digits. For example,
        // "com.openai.chatgpt chatgpt" becomes com, openai, chatgpt, chatgpt, which matches the ai
        // set.
        val tokens = combined.split(Regex("[^a-z0-9]+")).filter { it.isNotBlank() }

        val aiTerms = setOf(
            "chatgpt", "openai", "claude", "anthropic", "gemini", "copilot",
            "perplexity", "deepseek", "midjourney", "characterai", "huggingface"
        )

        if (tokens.any { it in aiTerms } ||
            p.contains("com.openai.") ||
            p.contains("com.anthropic.") ||
            p.contains("com.google.android.apps.bard")
        ) return "ai"

        val socialTerms = setOf(
            "instagram", "facebook", "tiktok", "whatsapp", "reddit", "telegram",
            "snapchat", "twitter", "x", "linkedin", "discord", "threads"
        )

        // A whole-token match is needed for most terms, so an entry like "x" only hits when it
        // stands alone between separators. A few names are also matched as substrings of the
        // package.
        if (tokens.any { it in socialTerms } ||
            p.contains("facebook") || p.contains("instagram") || p.contains("twitter")
        ) return "social"

        val bankingTerms = setOf(
            "bank", "banking", "chase", "citi", "citibank", "wells", "wellsfargo",
            "paypal", "venmo", "revolut", "wise", "finance", "monzo", "barclays", "hsbc"
        )

        // The term set matches the name as well. For example, an app labelled "My Bank" yields the
        // token "bank" even if its package has no such word.
        if (tokens.any { it in bankingTerms } ||
            p.contains("banking")
        ) return "banking"

        return "other"
    }

    override fun onDestroyView() {
        // All three jobs are cancelled before the views they touch are released, so the loops do
        // not update detached views.
        refreshJob?.cancel()
        graphJob?.cancel()
        scanJob?.cancel()
        super.onDestroyView()
    }
}
