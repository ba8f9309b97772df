/*
 * Checks a first launch of the main screen. The visible year page lists 15 months, and the store
 * holds 15 reports for the current calendar year, two groups of 16 items split at id 16, and 10
 * services.
 */
package com.dradano.gehaltverwalter

import android.os.Looper
import android.widget.ListView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun firstLaunchShowsCurrentYearAndSeedsItemsAndServices() {
        val activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        // Idles the main looper so anything posted during setup has run before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        val year = Calendar.getInstance().get(Calendar.YEAR)
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        val page = (pager.adapter as ActivityMain.PagerAdapter).findFragmentByPosition(pager, pager.currentItem)
        assertEquals(15, page.requireView().findViewById<ListView>(R.id.monthList).adapter.count)
        assertEquals(15, activity.realm.where(Report::class.java).equalTo("year", year).findAll().size)
        assertEquals(16, activity.realm.where(Item::class.java).lessThan("id", 16).findAll().size)
        assertEquals(16, activity.realm.where(Item::class.java).greaterThan("id", 15).findAll().size)
        assertEquals(10, activity.realm.where(Dienst::class.java).findAll().size)
    }
}
