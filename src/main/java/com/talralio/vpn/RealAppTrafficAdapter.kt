/*
 * Shows installed apps in a RecyclerView, each row with its traffic figures, a leak counter, a
 * toggle button and an expandable detail panel. submitList replaces the whole list, and each bind
 * fills one row from its InstalledAppItem, picking text and colors from the item's counters and
 * flags. The toggle shows a Toast and passes the item to onExcludeToggle without changing it, so
 * the caller must update excluded and resubmit before the button changes. A card tap flips the
 * item's own expanded flag in place and rebinds only that row.
 */
package com.talralio.vpn

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

/**
 * The default callback does nothing, so without one a toggle tap only shows the Toast.
 */
class RealAppTrafficAdapter(
    private val onExcludeToggle: (InstalledAppItem) -> Unit = {}
) : RecyclerView.Adapter<RealAppTrafficAdapter.ViewHolder>() {

    private var items: List<InstalledAppItem> = emptyList()

    fun submitList(newItems: List<InstalledAppItem>) {
        // Copying means later edits to the caller's list leave the rows alone until the next
        // submit, but the items are shared, so expanded flags set here are visible to the caller.
        // Every row is rebound.
        items = ArrayList(newItems)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    // Throws on an out-of-range position, which is why the click handlers use getOrNull instead.
    fun getItem(position: Int): InstalledAppItem = items[position]

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_app_traffic, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)

        holder.appName.text = item.appName
        holder.pkgName.text = item.packageName
        // uppercase() ignores the device locale.
        holder.category.text = item.category.uppercase()

        // App icon, with launcher fallback
        if (item.icon != null) {
            holder.appIcon.setImageDrawable(item.icon)
        } else {
            holder.appIcon.setImageResource(R.drawable.ic_launcher_foreground)
        }

        // Scrambled traffic stats
        if (item.bytesScrambled > 0) {
            val scrambledLabel = formatSize(item.bytesScrambled)
            holder.packets.text = "🔒 ${item.packetsScrambled} pkts · $scrambledLabel this session"
        } else if (item.totalDeviceBytes > 0) {
            val totalLabel = formatSize(item.totalDeviceBytes)
            holder.packets.text = "📡 $totalLabel total · monitoring"
        } else {
            holder.packets.text = "Idle · Ready to scramble"
        }

        // AI leak indicator
        if (item.aiLeaksBlocked > 0) {
            holder.aiLeaks.text = "${item.aiLeaksBlocked} AI leaks blocked"
            holder.aiLeaks.setTextColor(0xFFEF4444.toInt()) // warning red
        } else {
            holder.aiLeaks.text = "Protected"
            holder.aiLeaks.setTextColor(0xFF16A34A.toInt()) // green
        }

        // Expand detail
        holder.expandDetail.visibility = if (item.expanded) View.VISIBLE else View.GONE
        // Built on every bind, even while the panel is hidden.
        holder.detailText.text = buildDetailText(item)

        // Shield toggle — use bindingAdapterPosition for live position
        val excludeBtn = holder.itemView.findViewById<MaterialButton>(R.id.excludeBtn)
        if (item.excluded) {
            excludeBtn.text = "Bypassed"
            excludeBtn.setTextColor(0xFFEF4444.toInt())
            excludeBtn.strokeColor = ColorStateList.valueOf(0xFFEF4444.toInt())
            excludeBtn.alpha = 0.85f
        } else {
            excludeBtn.text = "🛡️ Protected"
            excludeBtn.setTextColor(0xFF16A34A.toInt())
            excludeBtn.strokeColor = ColorStateList.valueOf(0xFF16A34A.toInt())
            excludeBtn.alpha = 1.0f
        }
        // Setting the listener again on each bind replaces the previous one, so a recycled holder
        // keeps only one.
        excludeBtn.setOnClickListener {
            // Looks up the item at click time instead of capturing it at bind, because a recycled
            // or moved holder would otherwise act on a stale row. Before the next layout after a
            // refresh the position is unknown, and the tap is ignored.
            val liveItem = items.getOrNull(holder.bindingAdapterPosition) ?: return@setOnClickListener
            val newState = !liveItem.excluded
            val msg = if (newState)
                "${liveItem.appName} excluded — will bypass VPN"
            else
                "${liveItem.appName} protected — included in VPN"
            Toast.makeText(holder.itemView.context, msg, Toast.LENGTH_SHORT).show()
            // newState only picks the message. The item still carries its old excluded value when
            // the callback receives it.
            onExcludeToggle(liveItem)
        }

        // Card tap to expand/collapse
        holder.card.setOnClickListener {
            val liveItem = items.getOrNull(holder.bindingAdapterPosition) ?: return@setOnClickListener
            // A position that getOrNull accepted is valid, so rereading it for notifyItemChanged
            // targets the same row.
            liveItem.expanded = !liveItem.expanded
            notifyItemChanged(holder.bindingAdapterPosition)
        }
    }

    // Uses binary units. 1,572,864 gives "1.50 MB", and 1536 gives "1 KB" because KB uses integer
    // division and truncates. String.format follows the default locale, so the decimal separator
    // may be a comma.
    private fun formatSize(bytes: Long): String = when {
        bytes >= 1_073_741_824L -> String.format("%.2f GB", bytes / 1_073_741_824.0)
        bytes >= 1_048_576L -> String.format("%.2f MB", bytes / 1_048_576.0)
        bytes >= 1024L -> "${bytes / 1024} KB"
        else -> "$bytes B"
    }

    private fun buildDetailText(e: InstalledAppItem): String {
        // Both sizes are formatted even when they are zero, giving "0 B".
        val sessionMb = formatSize(e.bytesScrambled)
        val totalMb = formatSize(e.totalDeviceBytes)
        val leakDetail = if (e.aiLeaksBlocked > 0) {
            "⚠️ Blocked AI Telemetry: ${e.aiLeaksBlocked} request(s)\n" +
                "   • Intercepted: prompt ingestion, diagnostic harvest\n" +
                "   • Neutralized: third-party training data extraction"
        } else {
            "✅ Zero AI training telemetry exposed"
        }
        // The content lines start at column 0, so trimIndent only drops the leading and trailing
        // blank lines. The indented bullet lines inside leakDetail keep their spaces.
        return """
📦 Session Scrambled: $sessionMb (${e.packetsScrambled} packets)
📊 Device Total Traffic: $totalMb
🔐 DNS Protocol: Encrypted DoH (Cloudflare 1.1.1.1)
🕵️ SNI Obfuscation: Active
🧱 Noise Padding: Injected (Jittered packet sizes)
🛡️ Carrier Inspection: Blinded
$leakDetail
        """.trimIndent()
    }

    // Each view is resolved once per inflated row, and binds reuse these references.
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val card: MaterialCardView = view.findViewById(R.id.trafficCard)
        val appIcon: ImageView = view.findViewById(R.id.trafficAppIcon)
        val appName: TextView = view.findViewById(R.id.trafficAppName)
        val pkgName: TextView = view.findViewById(R.id.trafficPkgName)
        val category: TextView = view.findViewById(R.id.trafficCategory)
        val packets: TextView = view.findViewById(R.id.trafficPackets)
        val aiLeaks: TextView = view.findViewById(R.id.trafficAiLeaks)
        val expandDetail: View = view.findViewById(R.id.trafficExpandDetail)
        val detailText: TextView = view.findViewById(R.id.trafficDetailText)
    }
}
