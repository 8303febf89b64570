/*
 * Builds the settings screen: every control takes its starting value from the private
 * "talralio_prefs" store when the view is created, and writes changes back to that store. Some
 * handlers also update TalralioState, start the VPN service or open the login screen. Signed-in
 * status comes only from stored keys and is never checked with a server. The relay probe runs on a
 * plain background thread and posts its result back to the view. Custom endpoints live in one
 * string set, and rebuildChips redraws the chip list from that set after each add or remove, so
 * the stored set is the only source of truth.
 */
package com.talralio.vpn

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.Toast
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

class SettingsFragment : Fragment() {

    private companion object {
        /**
         * Host probed on port 443 by the ping button; it also appears in both the success and the
         * failure toast text.
         */
        const val RELAY_HOST = "relay.example"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // All settings below share this one file, so each key string must match the one used by
        // any other reader of this store.
        val prefs = requireContext().getSharedPreferences("talralio_prefs", Context.MODE_PRIVATE)

        // Account Integration Banner
        val accountName = view.findViewById<android.widget.TextView>(R.id.accountUserName)
        val accountEmail = view.findViewById<android.widget.TextView>(R.id.accountUserEmail)
        val accountBtn = view.findViewById<MaterialButton>(R.id.accountActionBtn)

        val savedEmail = prefs.getString("user_email", null)
        val savedName = prefs.getString("user_name", null)
        val savedToken = prefs.getString("api_token", null)

        // Either a non-blank token or a non-blank email counts as signed in; for example, an email
        // with no token still shows the Sign Out path.
        val isAuthed = !savedToken.isNullOrBlank() || !savedEmail.isNullOrBlank()

        if (isAuthed) {
            accountName?.text = if (savedName.isNullOrBlank()) "Talralio Member" else savedName
            accountEmail?.text = if (savedEmail.isNullOrBlank()) "Workspace Active" else savedEmail
            accountBtn?.text = "Sign Out"
            // Stored keys are removed before the Firebase sign-out and navigation, so the session
            // is already gone from the store when the login screen opens.
            accountBtn?.setOnClickListener {
                // Clear stored session keys
                prefs.edit {
                    remove("api_token")
                    remove("user_email")
                    remove("user_name")
                }
                // Sign out of Firebase
                com.google.firebase.auth.FirebaseAuth.getInstance().signOut()
                Toast.makeText(requireContext(), "Signed out", Toast.LENGTH_SHORT).show()

                // Return to Login screen
                val signInIntent = Intent(requireContext(), LoginActivity::class.java)
                // CLEAR_TASK together with NEW_TASK drops the current activity stack, so Back
                // cannot return to the signed-in screens.
                signInIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                signInIntent.putExtra("force_show", true)
                startActivity(signInIntent)
            }
        } else {
            accountName?.text = "Talralio Account"
            accountEmail?.text = "Not signed in"
            accountBtn?.text = "Sign In"
            // No flags are set here, so the login screen opens on top of this one and Back returns
            // to settings.
            accountBtn?.setOnClickListener {
                val signInIntent = Intent(requireContext(), LoginActivity::class.java)
                signInIntent.putExtra("force_show", true)
                startActivity(signInIntent)
            }
        }

        // Start on Boot toggle
        val bootSwitch = view.findViewById<SwitchMaterial>(R.id.startOnBootSwitch)
        bootSwitch?.isChecked = prefs.getBoolean("start_on_boot", false)
        // Turning the switch off also writes was_connected = false in a second edit; turning it on
        // leaves was_connected as it was.
        bootSwitch?.setOnCheckedChangeListener { _, checked ->
            prefs.edit { putBoolean("start_on_boot", checked) }
            // Clear the "was_connected" flag when start on boot is turned off
            if (!checked) prefs.edit { putBoolean("was_connected", false) }
        }

        // Kill Switch toggle
        val killSwitch = view.findViewById<SwitchMaterial>(R.id.killSwitchToggle)
        killSwitch?.isChecked = prefs.getBoolean("kill_switch", false)
        // The value is only stored and a toast is shown; nothing here tells a running service
        // about the change.
        killSwitch?.setOnCheckedChangeListener { _, checked ->
            prefs.edit { putBoolean("kill_switch", checked) }
            Toast.makeText(
                requireContext(),
                if (checked) "Kill switch enabled — traffic blocked if VPN drops"
                else "Kill switch disabled",
                Toast.LENGTH_SHORT
            ).show()
        }

        // Local Chaining Mode Toggle
        val chainingToggle = view.findViewById<SwitchMaterial>(R.id.localChainingToggle)
        chainingToggle?.isChecked = prefs.getBoolean("local_chaining_mode", false)
        // A click listener is used rather than a checked-change listener, so the isChecked
        // assignments made inside this handler do not call it again.
        chainingToggle?.setOnClickListener {
            if (chainingToggle.isChecked) {
                // The tap has already flipped the switch on; it is set back off until the user
                // confirms, so Cancel or dismissing the dialog leaves it off with the pref
                // unchanged.
                chainingToggle.isChecked = false
                com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext())
                    .setTitle("Enable Local Chaining Mode?")
                    .setMessage("This mode allows Talralio AI Safe to run simultaneously alongside your active VPN by operating as an on-device local proxy.\n\n⚠️ Note: This can increase battery drain due to continuous user-space packet inspection and rewriting.")
                    .setPositiveButton("OK") { _, _ ->
                        chainingToggle.isChecked = true
                        // The pref and TalralioState are both set only on OK, keeping them in step
                        // with the switch.
                        prefs.edit { putBoolean("local_chaining_mode", true) }
                        TalralioState.isLocalChainingEnabled = true
                        Toast.makeText(requireContext(), "Local Chaining Mode enabled — compatible with active VPNs", Toast.LENGTH_SHORT).show()
                    }
                    .setNegativeButton("Cancel") { dialog, _ ->
                        chainingToggle.isChecked = false
                        dialog.dismiss()
                    }
                    .show()
            } else {
                // Turning off needs no confirmation. The pref and TalralioState are both updated
                // immediately.
                prefs.edit { putBoolean("local_chaining_mode", false) }
                TalralioState.isLocalChainingEnabled = false
                Toast.makeText(requireContext(), "Switched back to Standalone Mode", Toast.LENGTH_SHORT).show()
            }
        }

        // DNS server
        val dnsGroup = view.findViewById<RadioGroup>(R.id.dnsRadioGroup)
        val savedDns = prefs.getString("dns_server", "1.1.1.1")
        when (savedDns) {
            "8.8.8.8" -> dnsGroup?.check(R.id.dnsGoogle)
            "9.9.9.9" -> dnsGroup?.check(R.id.dnsQuad9)
            else -> dnsGroup?.check(R.id.dnsCloudflare)
        }
        // Registered after the initial check(), so restoring the saved choice neither writes the
        // pref nor shows a toast.
        dnsGroup?.setOnCheckedChangeListener { _, id ->
            val server = when (id) {
                R.id.dnsGoogle -> "8.8.8.8"
                R.id.dnsQuad9 -> "9.9.9.9"
                else -> "1.1.1.1"
            }
            prefs.edit { putString("dns_server", server) }
            Toast.makeText(requireContext(), "DNS set to $server — reconnect to apply", Toast.LENGTH_SHORT).show()
        }

        // Connection actions
        view.findViewById<MaterialButton>(R.id.pingRelayBtn)?.setOnClickListener {
            // The application context is taken now, because requireContext() throws if the
            // fragment is detached by the time the thread finishes.
            val appContext = requireContext().applicationContext
            // The connect can block for up to 3 seconds, so it runs off the main thread.
            Thread {
                // The time a TCP connection to the relay takes to open: one round trip.
                val result = try {
                    val start = System.nanoTime()
                    // The InetSocketAddress constructor resolves the host name after start is
                    // taken, so the time includes the name lookup as well as the TCP handshake;
                    // use closes the socket once connected.
                    Socket().use { it.connect(InetSocketAddress(RELAY_HOST, 443), 3_000) }
                    // Nanoseconds divided by 1,000,000.0 give milliseconds; for example,
                    // 42,300,000 ns prints as 42.3 ms.
                    String.format("Ping %s: %.1f ms (Connected)", RELAY_HOST, (System.nanoTime() - start) / 1_000_000.0)
                } catch (e: Exception) {
                    "Relay $RELAY_HOST can't be reached: ${e.message}"
                }
                // Toasts must be shown from the UI thread, so the result is posted to the view's
                // message queue.
                view.post { Toast.makeText(appContext, result, Toast.LENGTH_SHORT).show() }
            }.start()
        }
        view.findViewById<MaterialButton>(R.id.disconnectRelayBtn)?.setOnClickListener {
            (requireActivity() as? MainActivity)?.stopTalralioVpn()
            Toast.makeText(requireContext(), "Disconnected from Talralio relay", Toast.LENGTH_SHORT).show()
        }

        // Social telemetry block toggle
        val telemetryToggle = view.findViewById<SwitchMaterial>(R.id.blockSocialTelemetryToggle)
        telemetryToggle?.isChecked = prefs.getBoolean("block_social_telemetry", false)
        telemetryToggle?.setOnCheckedChangeListener { _, checked ->
            prefs.edit { putBoolean("block_social_telemetry", checked) }
            // The service is only notified when it is running. The value sent comes from
            // TalralioState.isTier2AiShieldEnabled, not directly from `checked`.
            if (TalralioState.isRunning) {
                // Tell the running service about the current tier-2 shield setting
                val intent = Intent(requireContext(), TalralioVpnService::class.java)
                intent.action = "com.talralio.TOGGLE_TIER2"
                intent.putExtra("enable_tier2", TalralioState.isTier2AiShieldEnabled)
                requireContext().startService(intent)
            }
            Toast.makeText(requireContext(), if (checked) "Social telemetry blocking enabled" else "Social telemetry blocking disabled", Toast.LENGTH_SHORT).show()
        }

        // Noise padding
        val noiseToggle = view.findViewById<SwitchMaterial>(R.id.noisePaddingToggle)
        // Unlike the other toggles, this one defaults to on when nothing is stored; it is only
        // stored, with no toast or service call.
        noiseToggle?.isChecked = prefs.getBoolean("noise_padding", true)
        noiseToggle?.setOnCheckedChangeListener { _, checked ->
            prefs.edit { putBoolean("noise_padding", checked) }
        }

        // Custom endpoints
        val endpointInput = view.findViewById<TextInputEditText>(R.id.customEndpointInput)
        val addEndpointBtn = view.findViewById<MaterialButton>(R.id.addCustomEndpointBtn)
        val chipGroup = view.findViewById<ChipGroup>(R.id.customEndpointsChipGroup)

        rebuildChips(chipGroup, prefs)

        addEndpointBtn?.setOnClickListener {
            // The input is trimmed, so blank or whitespace-only text is ignored.
            val text = endpointInput?.text?.toString()?.trim() ?: ""
            if (text.isNotEmpty()) {
                // The set returned by getStringSet must not be changed in place, so it is copied
                // to a mutable set and the copy is written back.
                val current = prefs.getStringSet("custom_endpoints", emptySet())?.toMutableSet() ?: mutableSetOf()
                // The set absorbs duplicates, so re-adding an existing endpoint changes nothing,
                // but the field is still cleared and the toast still shows.
                current.add(text)
                prefs.edit { putStringSet("custom_endpoints", current) }
                endpointInput?.text?.clear()
                rebuildChips(chipGroup, prefs)
                Toast.makeText(requireContext(), "Endpoint added — reconnect to apply", Toast.LENGTH_SHORT).show()
            }
        }

        // Monitoring
        view.findViewById<MaterialButton>(R.id.clearStatsBtn)?.setOnClickListener {
            TalralioState.reset()
            Toast.makeText(requireContext(), "Statistics cleared", Toast.LENGTH_SHORT).show()
        }
        view.findViewById<MaterialButton>(R.id.exportLogsBtn)?.setOnClickListener {
            // Any exception while finding the directory or writing the file becomes the toast text
            // instead of crashing the screen.
            val message = try {
                // This is the app's own external files directory under Downloads, which needs no
                // storage permission; writeText replaces any earlier export.
                val file = File(requireContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "talralio-traffic.log")
                file.writeText(buildString {
                    appendLine("Packets scrambled: ${TalralioState.totalPacketsScrambled.get()}")
                    appendLine("Bytes scrambled: ${TalralioState.totalBytesScrambled.get()}")
                    appendLine("AI leaks blocked: ${TalralioState.totalAiLeaksBlocked.get()}")
                    // One line per leakLog entry follows the three counter lines, in the form
                    // "timestamp app (package) -> endpoint: reason".
                    TalralioState.leakLog.forEach { appendLine("${it.timestamp} ${it.appName} (${it.packageName}) -> ${it.endpoint}: ${it.reason}") }
                })
                "Logs exported to ${file.absolutePath}"
            } catch (e: Exception) {
                "Export failed: ${e.message}"
            }
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Removes and recreates every chip from the stored set, so chip order follows the set's
     * iteration order, not the order in which endpoints were added.
     */
    private fun rebuildChips(chipGroup: ChipGroup?, prefs: android.content.SharedPreferences) {
        chipGroup?.removeAllViews()
        val endpoints = prefs.getStringSet("custom_endpoints", emptySet()) ?: emptySet()
        endpoints.forEach { endpoint ->
            val chip = Chip(requireContext()).apply {
                text = endpoint
                isCloseIconVisible = true
                // The close handler re-reads the stored set instead of using the endpoints
                // snapshot, so changes made since this chip was built are kept; it then rebuilds
                // the whole group.
                setOnCloseIconClickListener {
                    val updated = prefs.getStringSet("custom_endpoints", emptySet())?.toMutableSet() ?: mutableSetOf()
                    updated.remove(endpoint)
                    prefs.edit { putStringSet("custom_endpoints", updated) }
                    rebuildChips(chipGroup, prefs)
                }
            }
            chipGroup?.addView(chip)
        }
    }
}
