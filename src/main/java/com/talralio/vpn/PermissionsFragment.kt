/*
 * Shows whether the VPN, notification and battery-exemption permissions are granted, and wires
 * each grant button to the matching request method on MainActivity. Badges are recomputed from the
 * activity's has-checks whenever the view is created, the fragment resumes, or MainActivity calls
 * refreshStatus after a permission result or its own resume.
 */
package com.talralio.vpn

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton

class PermissionsFragment : Fragment() {

    /**
     * Held so refreshStatus, called from MainActivity, can reach the badges; it is null until
     * onCreateView runs.
     */
    private var rootView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_permissions, container, false)
        return rootView!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The cast throws if the fragment is hosted by any activity other than MainActivity.
        val act = requireActivity() as MainActivity

        view.findViewById<MaterialButton>(R.id.grantVpnBtn).setOnClickListener {
            act.requestVpnPermissionOnly()
        }
        view.findViewById<MaterialButton>(R.id.grantNotifBtn).setOnClickListener {
            act.requestNotificationPermission()
        }
        view.findViewById<MaterialButton>(R.id.grantBatteryBtn).setOnClickListener {
            act.requestBatteryOptimisationExemption()
        }

        refreshStatus()
    }

    override fun onResume() {
        super.onResume()
        refreshStatus()
    }

    fun refreshStatus() {
        // MainActivity may call this before the view exists or after detaching, so both cases
        // return quietly.
        val v = rootView ?: return
        val act = activity as? MainActivity ?: return

        setBadge(v, R.id.vpnPermStatus, act.hasVpnPermission())
        setBadge(v, R.id.notifPermStatus, act.hasNotificationPermission())
        setBadge(v, R.id.batteryStatus, act.hasBatteryExemption())
    }

    private fun setBadge(v: View, viewId: Int, granted: Boolean) {
        val tv = v.findViewById<TextView>(viewId) ?: return
        if (granted) {
            tv.text = "✓ Granted"
            // These ARGB literals are above Int's range, so Kotlin types them as Long and they
            // need toInt().
            tv.setTextColor(0xFF16A34A.toInt())
        } else {
            tv.text = "Needed"
            tv.setTextColor(0xFFEF4444.toInt())
        }
    }
}
