/*
 * Shows the VPN status and counters and turns taps into calls on MainActivity or intents to
 * TalralioVpnService. All shared state lives in TalralioState: click handlers read isRunning at
 * tap time, and a coroutine started in onViewCreated refreshes that state and redraws until
 * onDestroyView cancels it. The connect button and the tier 1 switch both connect or disconnect.
 * The tier 2 switch stores its choice in TalralioState and forwards it to the service only while
 * the service is running.
 */
package com.talralio.vpn

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.switchmaterial.SwitchMaterial
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Dashboard page. While its view exists, it polls TalralioState once per second and redraws the
 * status and counters.
 */
class DashboardFragment : Fragment() {

    /**
     * The polling coroutine runs in a scope not tied to the fragment, so this handle is the only
     * way to stop it.
     */
    private var syncJob: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_dashboard, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val connectButton = view.findViewById<MaterialButton>(R.id.connectButton)
        val statusLabel = view.findViewById<TextView>(R.id.statusLabel)
        val statusBadge = view.findViewById<TextView>(R.id.statusBadge)

        val statPacketsTv = view.findViewById<TextView>(R.id.statPackets)
        val statAiLeaksTv = view.findViewById<TextView>(R.id.statAiLeaks)
        val statBytesTv = view.findViewById<TextView>(R.id.statBytes)
        val statProtocolTv = view.findViewById<TextView>(R.id.statProtocol)

        val tier1Switch = view.findViewById<SwitchMaterial>(R.id.tier1Switch)
        val tier2Switch = view.findViewById<SwitchMaterial>(R.id.tier2Switch)

        val cardAiLeaks = view.findViewById<View>(R.id.cardStatAiLeaks)
        val cardPackets = view.findViewById<View>(R.id.cardStatPackets)

        // The ?. calls let a layout without these cards simply skip the listeners.
        cardAiLeaks?.setOnClickListener {
            showAiLeaksDialog()
        }

        cardPackets?.setOnClickListener {
            // The pager belongs to the activity layout, so it is looked up there to jump to page
            // index 1.
            requireActivity().findViewById<ViewPager2>(R.id.viewPager)
                .setCurrentItem(1)
        }

        connectButton.setOnClickListener {
            val act = requireActivity() as MainActivity
            // One button toggles: on disconnect the views are redrawn immediately instead of
            // waiting up to a second for the loop.
            if (!TalralioState.isRunning) {
                act.connectOrStartVpn()
            } else {
                act.stopTalralioVpn()
                updateUi(statusLabel, statusBadge, connectButton, tier1Switch, false)
            }
        }

        // Tier 1 Switch Sync
        tier1Switch.setOnCheckedChangeListener { _, checked ->
            val act = requireActivity() as MainActivity
            // The loop's updateUi sets this switch to match isRunning, which fires this listener;
            // the isRunning checks make that echo a no-op, so syncing never starts or stops the
            // VPN again.
            if (checked && !TalralioState.isRunning) {
                act.connectOrStartVpn()
            } else if (!checked && TalralioState.isRunning) {
                act.stopTalralioVpn()
                updateUi(statusLabel, statusBadge, connectButton, tier1Switch, false)
            }
        }

        // Tier 2 Switch
        tier2Switch.isChecked = TalralioState.isTier2AiShieldEnabled
        // The initial isChecked is set before this listener is attached, so restoring it sends no
        // intent; when the service is stopped the choice is only kept in TalralioState.
        tier2Switch.setOnCheckedChangeListener { _, checked ->
            TalralioState.isTier2AiShieldEnabled = checked
            if (TalralioState.isRunning) {
                val intent = Intent(requireContext(), TalralioVpnService::class.java).apply {
                    action = "com.talralio.TOGGLE_TIER2"
                    putExtra("enable_tier2", checked)
                }
                requireContext().startService(intent)
            }
        }

        // Sync background counters every second
        syncJob = CoroutineScope(Dispatchers.Main).launch {
            // The loop runs on the main dispatcher, so it can write views directly; after cancel,
            // isActive ends the loop and delay stops waiting.
            while (isActive) {
                // State is refreshed first so the status and all counters below come from the same
                // sync.
                TalralioState.syncLiveMetrics()
                updateUi(statusLabel, statusBadge, connectButton, tier1Switch, TalralioState.isRunning)

                val packets = TalralioState.totalPacketsScrambled.get()
                val leaks = TalralioState.totalAiLeaksBlocked.get()
                val bytes = TalralioState.totalBytesScrambled.get()

                statPacketsTv.text = formatCount(packets)
                statAiLeaksTv.text = formatCount(leaks.toLong())
                // The value is in mebibytes with two decimals and the default locale's separator,
                // for example 5,242,880 / 1,048,576 = 5.00 MB.
                statBytesTv?.text = String.format("%.2f MB", bytes / (1024.0 * 1024.0))

                // The protocol label is fixed text chosen by isRunning, not read from the service.
                statProtocolTv?.text = if (TalralioState.isRunning) {
                    "DoH · Cloudflare 1.1.1.1"
                } else {
                    "—"
                }
                
                delay(1000)
            }
        }
    }

    /**
     * Called by the loop every second and right after a disconnect; it only writes views and never
     * changes TalralioState.
     */
    private fun updateUi(
        statusLabel: TextView,
        statusBadge: TextView,
        connectButton: MaterialButton,
        tier1Switch: SwitchMaterial,
        isConnected: Boolean
    ) {
        if (isConnected) {
            statusLabel.text = "Protected"
            statusBadge.text = "Connected"
            statusBadge.setBackgroundColor(0xFF16A34A.toInt()) // green
            connectButton.text = "Disconnect"
            connectButton.backgroundTintList = ColorStateList.valueOf(0xFFEF4444.toInt()) // red
            tier1Switch.isChecked = true
        } else {
            statusLabel.text = "Not Protected"
            statusBadge.text = "Disconnected"
            statusBadge.setBackgroundColor(0xFF71717A.toInt()) // grey
            connectButton.text = "Connect"
            connectButton.backgroundTintList = ColorStateList.valueOf(0xFF18181B.toInt())
            tier1Switch.isChecked = false
        }
    }

    /**
     * The title count comes from the counter, while the body lists at most the first 12 records of
     * leakLog, numbered from 1, so the two can differ.
     */
    private fun showAiLeaksDialog() {
        val leakLog = TalralioState.leakLog
        val leaksCount = TalralioState.totalAiLeaksBlocked.get()

        val title = "🛡️ Blocked AI Harvester Leaks ($leaksCount)"
        val messageBuilder = StringBuilder()

        if (leakLog.isEmpty()) {
            messageBuilder.append("Zero AI leaks intercepted.\n\n")
            messageBuilder.append("Talralio AI Shield specifically neutralizes background telemetry, prompt harvesting, and retraining pipes from AI services (OpenAI, Anthropic, Cohere, Meta AI).\n\n")
            messageBuilder.append("Since no AI applications are actively transmitting on this device right now, zero leaks have occurred.")
        } else {
            messageBuilder.append("Recent Intercepted AI Telemetry:\n\n")
            leakLog.take(12).forEachIndexed { index, record ->
                messageBuilder.append("${index + 1}. ${record.appName} [${record.timestamp}]\n")
                messageBuilder.append("   • Target: ${record.endpoint}\n")
                messageBuilder.append("   • Status: ${record.reason}\n\n")
            }
        }

        // trimEnd drops the blank lines left after the last entry.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(title)
            .setMessage(messageBuilder.toString().trimEnd())
            .setPositiveButton("Got It", null)
            .show()
    }

    /**
     * Abbreviates counts with one decimal, for example 1,234 gives 1.2K and 2,500,000 gives 2.5M;
     * values below 1,000 print unchanged.
     */
    fun formatCount(n: Long): String = when {
        n >= 1_000_000 -> String.format("%.1fM", n / 1_000_000.0)
        n >= 1_000 -> String.format("%.1fK", n / 1_000.0)
        else -> n.toString()
    }

    override fun onDestroyView() {
        // Cancelling stops the loop, which holds this view's widgets and would otherwise keep
        // writing to them after the view is destroyed.
        syncJob?.cancel()
        super.onDestroyView()
    }
}
