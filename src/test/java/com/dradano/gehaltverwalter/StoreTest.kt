/*
 * Robolectric tests that the app's store keeps data across a restart and upgrades files left by
 * older versions. The first test enters an amount through the input screen, destroys both screens,
 * runs the application's onCreate again and reads the amount back from a new main screen. The
 * other two tests write default.realm.json in the app's files folder by hand, as JSON with a
 * version, a schema and one Report row. They then check the fields once the file is opened.
 */
package com.dradano.gehaltverwalter

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.textfield.TextInputLayout
import io.realm.Realm
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val app = RuntimeEnvironment.getApplication() as IncomeManagerApplication

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun yearIncome(main: ActivityMain): String {
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        val page = (pager.adapter as ActivityMain.PagerAdapter).findFragmentByPosition(pager, pager.currentItem)
        return page.requireView().findViewById<TextView>(R.id.textIncome).text.toString()
    }

    @Test
    fun incomeEnteredInAMonthSurvivesARestartOfTheApp() {
        val mainController = Robolectric.buildActivity(ActivityMain::class.java).setup()
        idle()
        val main = mainController.get()
        // Takes month 2's report id, which is handed to the input screen as the ID extra.
        val id = main.realm.where(Report::class.java).equalTo("month", 2).findFirst()!!.id
        val inputController = Robolectric.buildActivity(ActivityInput::class.java,
            Intent(main, ActivityInput::class.java).putExtra("ID", id)).setup()
        idle()
        val input = inputController.get()
        // A long click on pDeli on pager page 2 opens the dialog tagged INPUT_PLUS_DIALOG.
        val pager = input.findViewById<ViewPager>(R.id.monthlyPager)
        (pager.adapter as ActivityInput.MonthlyPagerAdapter).findFragmentByPosition(pager, 2).requireView()
            .findViewById<View>(R.id.pDeli).performLongClick()
        idle()
        val dialog = (input.supportFragmentManager.findFragmentByTag("INPUT_PLUS_DIALOG") as DialogFragment).dialog as AlertDialog
        dialog.findViewById<TextInputLayout>(R.id.pInput0)!!.editText!!.setText("1234")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        inputController.pause().stop().destroy()
        mainController.pause().stop().destroy()

        // Runs the application's start-up again on the same files folder, as a restart of the app
        // would.
        app.onCreate()
        val again = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        idle()
        // The 1234 entered is stored in hundredths as 123400 and shown as 1,234.00 in the year's
        // income.
        assertEquals("1,234.00", yearIncome(again))
        assertEquals(123400, again.realm.where(Report::class.java).equalTo("id", id).findFirst()!!.payment0)
    }

    /**
     * These are Report's field names at store version 3.
     */
    private val v3Fields = listOf("id", "year", "month", "plus_total", "salary", "overtime", "allowance", "bonus", "sideIncome",
        "others_plus", "othersPlus1", "othersPlus2", "othersPlus3", "othersPlus4", "minus_total", "income_tax", "resident_tax",
        "health_insurance", "pension_insurance", "employment_insurance", "union_dues", "others_minus", "othersMinus1", "othersMinus2",
        "othersMinus3", "net", "memo")

    /** Writes the store file as an older version of the app left it: one Report row of [fields], 0 unless given in [values]. */
    private fun writeOldStore(version: Int, fields: List<String>, vararg values: Pair<String, Any>): File {
        // Every field starts at 0 and the given pairs overwrite it, so fields that are not named
        // read 0.
        val row = JSONObject(fields.associateWith { 0 })
        values.forEach { (k, v) -> row.put(k, v) }
        return File(app.filesDir, "default.realm.json").apply {
            writeText(JSONObject().put("version", version).put("schema", JSONObject().put("Report", JSONArray(fields)))
                .put("data", JSONObject().put("Report", JSONArray().put(row))).toString())
        }
    }

    @Test
    fun storeWrittenAtVersion3OpensAtVersion11UnderTheNewFieldNames() {
        val file = writeOldStore(3, v3Fields, "id" to 7, "year" to 2015, "plus_total" to 300, "salary" to 200, "bonus" to 60,
            "othersPlus4" to 40, "minus_total" to 50, "income_tax" to 30, "othersMinus3" to 20, "net" to 250, "memo" to "old")
        val main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        idle()
        val r = main.realm.where(Report::class.java).equalTo("year", 2015).findFirst()!!
        assertEquals(7L, r.id)
        // Old names map to new ones: plus_total to payment, salary to payment0, bonus to payment3,
        // othersPlus4 to payment9, minus_total to deduction, income_tax to deduction0 and
        // othersMinus3 to deduction9. paymentF and service9 did not exist at version 3 and read 0.
        assertEquals(listOf(300, 200, 60, 40, 50, 30, 20, 250, 0, 0), listOf(r.payment, r.payment0, r.payment3, r.payment9,
            r.deduction, r.deduction0, r.deduction9, r.net, r.paymentF, r.service9))
        assertEquals("old", r.memo)
        // Opening the store rewrites the file at version 11.
        assertEquals(11L, JSONObject(file.readText()).getLong("version"))
    }

    @Test
    fun storeWrittenAtVersion0RunsEveryStep() {
        val added = listOf("bonus", "othersPlus1", "othersPlus2", "othersPlus3", "othersPlus4", "othersMinus1", "othersMinus2", "othersMinus3", "memo")
        // Version 0 lacks the fields added later, so every upgrade step must run. others_minus
        // arrives as deduction6, and the missing bonus reads 0 in payment3.
        writeOldStore(0, v3Fields - added.toSet(), "id" to 1, "year" to 2012, "salary" to 200, "others_minus" to 9)
        // The store is opened through Realm alone, with no activity started.
        val realm = Realm.getDefaultInstance()
        val r = realm.where(Report::class.java).findFirst()!!
        assertEquals(listOf(2012, 200, 0, 9), listOf(r.year, r.payment0, r.payment3, r.deduction6))
        realm.close()
    }
}
