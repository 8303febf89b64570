/*
 * Supplies the four pages of a ViewPager2, creating a new fragment for each position the pager
 * requests.
 */
package com.talralio.vpn

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class TalralioPagerAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {
    /**
     * Must match the positions handled in createFragment below.
     */
    override fun getItemCount(): Int = 4

    override fun createFragment(position: Int): Fragment {
        // Any position outside 0–3 falls back to the dashboard.
        return when (position) {
            0 -> DashboardFragment()
            1 -> TrafficFragment()
            2 -> PermissionsFragment()
            3 -> SettingsFragment()
            else -> DashboardFragment()
        }
    }
}
