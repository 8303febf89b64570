/*
 * Robolectric smoke tests of launching the app. The launcher intent resolves to LoginActivity,
 * which shows its four sign-in controls. MainActivity builds four titled tabs, and each page gets
 * a view when selected.
 */
package com.talralio.vpn

import android.view.View
import org.robolectric.RuntimeEnvironment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun launcherShowsSignInScreen() {
        val context = RuntimeEnvironment.getApplication()
        // The launch intent comes from the manifest's launcher entry, so this pins which activity
        // opens first.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)

        val login = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        for (id in listOf(R.id.googleSignInBtn, R.id.githubSignInBtn, R.id.emailInput, R.id.sendMagicLinkBtn)) {
            assertEquals(View.VISIBLE, login.findViewById<View>(id).visibility)
        }
    }

    @Test
    fun mainActivityShowsFourTabsWithTheirPages() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idles the looper so that tab and pager setup posted to the main looper has finished.
        ShadowLooper.idleMainLooper()
        val tabs = main.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Dashboard", "Traffic", "Setup", "Settings"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })

        val pager = main.findViewById<ViewPager2>(R.id.viewPager)
        for (position in 0 until 4) {
            // false turns off smooth scrolling, so the page changes at once.
            pager.setCurrentItem(position, false)
            ShadowLooper.idleMainLooper()
            // ViewPager2's FragmentStateAdapter tags each fragment "f" plus its item id, and by
            // default the item id equals the position.
            assertNotNull(main.supportFragmentManager.findFragmentByTag("f$position")?.view)
        }
    }
}
