/*
 * Robolectric tests of rules behind the main screen: the currency table returned by
 * getLocaleAndDigit, the first and last pages of the year pager, and which upgrade steps run when
 * the stored version is old. Screens are opened through start, which runs the activity to resumed
 * and drains the main looper, so pager and Realm setup has finished before any assertion.
 */
package com.dradano.gehaltverwalter

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainRulesTest {
    /**
     * A getter, so each use fetches the default preferences anew.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    private fun start(): ActivityMain =
        Robolectric.buildActivity(ActivityMain::class.java).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun currencyChoicesGiveLocaleDigitsAndDivisor() {
        // Yen has no minor unit: 0 digits and divisor 1, so stored values are whole units.
        assertEquals(Triple(Locale.JAPAN, 0, 1.0), getLocaleAndDigit(5))
        assertEquals(Triple(Locale("hi", "IN"), 2, 100.0), getLocaleAndDigit(6))
        assertEquals(Triple(Locale.US, 2, 100.0), getLocaleAndDigit(-1))
        // Choice -2 keeps the US locale but uses three digits and divides by 1000.
        assertEquals(Triple(Locale.US, 3, 1000.0), getLocaleAndDigit(-2))
        // The default locale is global to the JVM, so it is restored in finally even when the
        // assertion fails.
        val saved = Locale.getDefault()
        try {
            // A language-only default has no currency: the dollar's digits are used.
            Locale.setDefault(Locale.GERMAN)
            assertEquals(Triple(Locale.GERMAN, 2, 100.0), getLocaleAndDigit(0))
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun pagerEdgesHideTheArrowAndCalendarYearRangeEndsInDecember() {
        val a = start()
        val pager = a.findViewById<ViewPager>(R.id.viewPager)
        val label = a.findViewById<TextView>(R.id.nowYear)
        pager.currentItem = 0
        // Position 0 is the earliest year, 1958; with no fiscal start set, the range runs from
        // January to December of one calendar year.
        assertEquals("Jan 1958 - Dec 1958", label.text.toString())
        // The first page has no earlier year, so prev is hidden; one step forward shows it again.
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.prev).visibility)
        a.findViewById<View>(R.id.next).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.prev).visibility)
        // Position 160 is 1958 + 160 = 2118, the last page, where next is hidden.
        pager.currentItem = 160
        assertEquals("Jan 2118 - Dec 2118", label.text.toString())
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.next).visibility)
    }

    @Test
    fun upgradeRunsOnlyTheStepsWhoseFlagIsUnset() {
        // The old stored version starts the upgrade; EXTRA and DIENST are already true, so the
        // steps they guard are skipped.
        prefs.edit().putString("Version", "0.9.0").putBoolean("EXTRA", true).putBoolean("DIENST", true).commit()
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction { it.createObject(Report::class.java, 1L).apply { year = 2015; month = 0 } }
        realm.close()
        val a = start()
        // No bonus rows are added to the single 2015 report, unlike the case where EXTRA is unset.
        assertEquals(1, a.realm.where(Report::class.java).findAll().size)
        assertEquals(32, a.realm.where(Item::class.java).findAll().size)
        // Only services 5 to 9 are created, all switched off; the five lower ids, guarded by
        // DIENST, are not created.
        assertEquals((5L..9L).toList(), a.realm.where(Dienst::class.java).sort("id").findAll().map { it.id })
        assertFalse(a.realm.where(Dienst::class.java).findAll().any { it.isOn })
    }
}
