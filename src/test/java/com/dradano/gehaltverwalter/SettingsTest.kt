/*
 * Robolectric tests of the settings screen reached from the main screen's drawer. Each test starts
 * the main screen so that it seeds items, services and this year's reports, then writes chosen
 * values into those reports and opens the settings activity. It then drives one page through its
 * rows, dialogs, drags and menu items, and checks what saving leaves in Realm and in the
 * preferences.
 */
package com.dradano.gehaltverwalter

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.textfield.TextInputLayout
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowPausedAsyncTask

/**
 * Uses a 1000dp-tall screen so the RecyclerView binds every row the tests touch. A row that is not
 * bound has no view holder, and row() would throw.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class SettingsTest {
    private var year = 0
    private lateinit var main: ActivityMain
    private lateinit var setting: ActivitySetting
    private lateinit var settingController: ActivityController<ActivitySetting>

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** First start (seeds items, services and this year's rows), then the drawer's settings item. */
    private fun openSetting(seed: Realm.() -> Unit = {}) {
        main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        idle()
        year = main.realm.where(Report::class.java).findFirst()!!.year // this fiscal year's rows
        // Runs after the first start has seeded the store, so the test's values overwrite seeded
        // rows inside one transaction.
        main.realm.executeTransaction { main.realm.seed() }
        main.onNavigationItemSelected(RoboMenuItem(R.id.nav_change_item))
        // Builds the settings screen from the intent the main screen started for the drawer item.
        settingController = Robolectric.buildActivity(ActivitySetting::class.java, shadowOf(main).nextStartedActivity).setup()
        setting = settingController.get()
        idle()
    }

    private fun Realm.report(month: Int, y: Int = year) = where(Report::class.java).equalTo("year", y).equalTo("month", month).findFirst()!!

    /**
     * Selects the page and idles so the pager has created its fragment before the view is read.
     */
    private fun page(position: Int): View {
        val pager = setting.findViewById<ViewPager>(R.id.settingPager)
        pager.currentItem = position
        idle()
        return (pager.adapter as ActivitySetting.SettingPagerAdapter).findFragmentByPosition(pager, position).requireView()
    }

    private fun RecyclerView.row(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView
    private fun RecyclerView.check(position: Int) = row(position).findViewById<CheckBox>(R.id.checkBox)!!
    private fun RecyclerView.checks() = (0 until adapter!!.itemCount).map { check(it).isChecked }

    /** The page's own drag callback, as ItemTouchHelper calls it when a row is dragged onto another. */
    private fun RecyclerView.drag(from: Int, to: Int) {
        val helper = (0 until itemDecorationCount).map { getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().first()
        // The callback is private to ItemTouchHelper, so it is read by reflection and onMove is
        // called directly, without touch events.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        callback.onMove(this, findViewHolderForAdapterPosition(from)!!, findViewHolderForAdapterPosition(to)!!)
        idle()
    }

    private fun edit(rv: RecyclerView, position: Int, tag: String, fill: AlertDialog.() -> Unit) {
        rv.row(position).performClick()
        idle()
        val dialog = (setting.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
        dialog.fill()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun AlertDialog.text(id: Int, text: String) = findViewById<TextInputLayout>(id)!!.editText!!.setText(text)

    /** Presses a menu item. Save's AsyncTask runs in place, so its result is in when the looper idles. */
    private fun menu(id: Int) {
        // Save runs an AsyncTask, and this executor runs it on the calling thread. The check below
        // therefore expects the progress bar to be hidden again once the save has finished.
        @Suppress("DEPRECATION") ShadowPausedAsyncTask.overrideExecutor { it.run() }
        shadowOf(setting).clickMenuItem(id)
        idle()
        assertEquals(View.INVISIBLE, setting.findViewById<ProgressBar>(R.id.pBarItemSetting)!!.visibility)
    }

    /**
     * Items with an id below 16 belong to the income page and those above 15 to the deduction
     * page, both in id order.
     */
    private fun items(plus: Boolean) = main.realm.where(Item::class.java).let { if (plus) it.lessThan("id", 16) else it.greaterThan("id", 15) }.sort("id").findAll()

    @Test
    fun incomePageEditsAndSaveMovesValuesAndRecomputesEveryReport() {
        openSetting { report(0).apply { payment0 = 100000; payment1 = 2000; payment6 = 500; deduction0 = 30000 } }
        val rv = page(0).findViewById<RecyclerView>(R.id.recyclerView)
        edit(rv, 1, "update") { text(R.id.dialogItem0, "Bonus"); text(R.id.dialogItem1, "12.5") }
        assertEquals("Bonus", rv.row(1).findViewById<TextView>(R.id.detail0).text.toString())
        rv.check(6).performClick() // "Night shift pay" on
        rv.check(12).performClick() // blank name: stays off
        assertFalse(rv.check(12).isChecked)
        rv.drag(0, 1)
        menu(R.id.menu_save)

        val p = items(true)
        assertEquals(listOf("Bonus", "Base salary"), listOf(p[0].name, p[1].name))
        assertEquals(1250, p[0].wert)
        assertEquals(listOf(true, false), listOf(p[6].isOn, p[12].isOn))
        // Dragging row 0 onto row 1 swapped the rows' report values, giving 2000 and 100000. The
        // totals are 100000 + 2000 + the 500 of row 6, now switched on, which gives 102500; less
        // 30000 that leaves 72500. The entered 12.5 is stored as 1250.
        val r = main.realm.report(0)
        assertEquals(listOf(2000, 100000), listOf(r.payment0, r.payment1))
        assertEquals(listOf(102500, 30000, 72500), listOf(r.payment, r.deduction, r.net))
    }

    @Test
    fun deductionPageFlipAllAndResetLeaveBlankRowsOffAndSaveCountsOnlyEnabledItems() {
        openSetting { report(3).apply { deduction0 = 1000; deduction8 = 300; payment0 = 5000 } }
        val rv = page(1).findViewById<RecyclerView>(R.id.recyclerView)
        // The first ten deduction rows have names and the last six are blank. Switching all rows
        // on skips the blank ones.
        val named = List(10) { true } + List(6) { false }
        menu(R.id.menu_on)
        assertEquals(named, rv.checks())
        menu(R.id.menu_off)
        assertEquals(List(16) { false }, rv.checks())
        edit(rv, 2, "update") { text(R.id.dialogItem0, "\u3000 ") } // blank: flip leaves it off
        menu(R.id.menu_flip)
        assertEquals(named.mapIndexed { i, on -> on && i != 2 }, rv.checks())
        menu(R.id.menu_default)
        assertEquals(List(7) { true } + List(9) { false }, rv.checks())
        assertEquals("Unemployment insurance", rv.row(2).findViewById<TextView>(R.id.detail0).text.toString())
        rv.check(0).performClick()
        menu(R.id.menu_save)

        // Row 0 was switched off after the reset, and rows from 7 on are off by default. So
        // neither deduction0's 1000 nor deduction8's 300 is counted, which leaves deduction 0 and
        // net 5000.
        assertEquals(listOf(false, true, true), items(false).take(3).map { it.isOn })
        val r = main.realm.report(3)
        assertEquals(listOf(5000, 0, 5000), listOf(r.payment, r.deduction, r.net))
    }

    @Test
    fun servicePageRenameUnitReorderAndSaveMovesValuesAndZeroesAChangedUnit() {
        openSetting { report(0).apply { service0 = 215; service1 = 30; service2 = 830 } }
        val rv = page(2).findViewById<RecyclerView>(R.id.recyclerView)
        edit(rv, 1, "SERVICE_UPDATE") { text(R.id.service_name, "Night"); findViewById<RadioButton>(R.id.radioTime)!!.isChecked = true }
        assertEquals("Night", rv.row(1).findViewById<TextView>(R.id.detail0).text.toString())
        rv.check(3).performClick() // off
        rv.check(5).performClick() // blank: stays off
        rv.drag(2, 1)
        rv.drag(1, 0)
        menu(R.id.menu_save)

        // Dragging row 2 to 1 and then to 0 gives the order old 2, old 0, old 1. Their values
        // follow: 830 and 215 move to service0 and service1, while old row 1's 30 becomes 0
        // because its unit was changed.
        val s = main.realm.where(Dienst::class.java).sort("id").findAll()
        assertEquals(listOf("Overtime", "Work days", "Night", "Night work"), s.take(4).map { it.name })
        assertEquals(listOf(1, 0, 1), s.take(3).map { it.unit })
        assertEquals(listOf(true, true, true, false, true, false), s.take(6).map { it.isOn })
        val r = main.realm.report(0)
        assertEquals(listOf(830, 215, 0), listOf(r.service0, r.service1, r.service2))
    }

    @Test
    fun extraPageSavesBonusSettingsAndMovesRowsIntoTheNewFiscalYears() {
        openSetting { report(0).payment0 = 111; report(3).payment0 = 333; report(12).payment0 = 1212; report(13).payment0 = 1313 }
        val view = page(3)
        view.findViewById<Spinner>(R.id.spinner).setSelection(3) // fiscal year from April
        idle()
        assertFalse(view.findViewById<Spinner>(R.id.spinner1).isEnabled) // no bonus month change with it
        view.findViewById<EditText>(R.id.bonus0).setText("Xmas")
        view.findViewById<EditText>(R.id.bonus2).setText("")
        menu(R.id.menu_save)

        val pref = PreferenceManager.getDefaultSharedPreferences(setting)
        assertEquals(listOf(3, 2, 5, 11), listOf("fiscal", "special", "summer", "winter").map { pref.getInt(it, -1) })
        // The emptied third bonus name is saved as its default.
        assertEquals(listOf("Xmas", "Summer bonus", "Winter bonus"), (0..2).map { pref.getString("BONUS$it", null) })
        val realm = main.realm
        // With the fiscal year starting in April, January's 111 ends at month 9 of the previous
        // year and April's 333 at month 0 of this year. Bonus row 12 goes to year − 1 and row 13
        // stays, and both years end with months 0 to 14.
        for (y in year - 1..year) assertEquals((0..14).toList(), realm.where(Report::class.java).equalTo("year", y).sort("month").findAll().map { it.month })
        assertEquals(listOf(111, 333, 1212, 1313), listOf(realm.report(9, year - 1), realm.report(0), realm.report(12, year - 1), realm.report(13)).map { it.payment0 })
        // A second save that changes only the summer month leaves the rows where they are.
        view.findViewById<Spinner>(R.id.spinner1).setSelection(6)
        menu(R.id.menu_save)
        assertEquals(6, pref.getInt("summer", -1))
        assertEquals(1313, realm.report(13).payment0)
    }

    @Test
    fun movingTheFiscalStartBackMovesEarlyMonthsAndEarlyBonusesIntoTheNextYear() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("fiscal", 3).commit()
        openSetting { report(0).payment0 = 4; report(9).payment0 = 1; report(12).payment0 = 3; report(13).payment0 = 6 }
        page(3).findViewById<Spinner>(R.id.spinner).setSelection(0)
        menu(R.id.menu_save)

        val realm = main.realm
        // This moves the start from April back to January. Index 0 (April) becomes month 3 of this
        // year, and index 9 (January) becomes month 0 of the next year. Bonus row 12 goes to the
        // next year and row 13 stays, and both years end with 15 rows.
        for (y in year..year + 1) assertEquals(15, realm.where(Report::class.java).equalTo("year", y).findAll().size)
        assertEquals(listOf(4, 1, 3, 6), listOf(realm.report(3), realm.report(0, year + 1), realm.report(12, year + 1), realm.report(13)).map { it.payment0 })
    }

    @Test
    fun leavingTheScreenWhileASaveIsStillRunningLetsTheSaveFinish() {
        openSetting { report(0).apply { payment0 = 100000; deduction0 = 30000 } }
        page(3)
        val rv = page(0).findViewById<RecyclerView>(R.id.recyclerView)
        edit(rv, 0, "update") { text(R.id.dialogItem0, "Pay") }
        @Suppress("DEPRECATION") ShadowPausedAsyncTask.overrideExecutor { it.run() }
        shadowOf(setting).clickMenuItem(R.id.menu_save) // its onPostExecute still waits on the main thread
        // The activity is destroyed before the looper idles, so the save's onPostExecute runs
        // after the screen is gone. The new name and the net of 70000 (100000 − 30000) must still
        // be saved.
        settingController.pause().stop().destroy() // back pressed at once
        idle()

        assertEquals("Pay", items(true)[0].name)
        assertEquals(70000, main.realm.report(0).net)
    }
}
