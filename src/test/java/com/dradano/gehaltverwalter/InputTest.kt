/*
 * Robolectric tests of the monthly input screen, its edit dialogs, the income sub-summary and the
 * text2int and textFormat helpers. Each input test goes through openInput. It starts the main
 * screen, edits one month's Report row inside a Realm transaction and opens ActivityInput on that
 * row's id. The report field then stays on that row, so assertions can read what the dialogs
 * wrote. Dialogs are reached through choose, which drives the edit menu's chooser, and most UI
 * steps are followed by idle so queued main-looper work such as fragment transactions has run
 * before anything is read.
 */
package com.dradano.gehaltverwalter

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InputTest {
    /**
     * Read once when the test instance is built; tests write their settings through it before
     * openInput, so the screens see them when they are created.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
    /**
     * Set by openInput to the row that findFirst returns; tests read it after dialog presses and
     * expect the newly stored values on it.
     */
    private lateinit var report: Report

    /**
     * Runs everything queued on the paused main looper, such as fragment transactions and dialog
     * display, so views exist before they are looked up.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the main screen (which seeds the year), lets [fill] write the month's row, opens the input screen on it. */
    private fun openInput(month: Int, fill: Report.() -> Unit = {}): ActivityInput {
        val main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        idle()
        // The !! fails the test at once if the main screen did not create a row for this month in
        // the year it seeded.
        report = main.realm.where(Report::class.java).equalTo("month", month).findFirst()!!
        // fill runs inside a write transaction because Realm rejects changes to a managed object
        // outside one.
        main.realm.executeTransaction { report.fill() }
        val intent = Intent(main, ActivityInput::class.java).putExtra("ID", report.id).putExtra("PREMIUM", false)
        return Robolectric.buildActivity(ActivityInput::class.java, intent).setup().get().also { idle() }
    }

    private fun page(input: ActivityInput): View {
        val pager = input.findViewById<ViewPager>(R.id.monthlyPager)
        // Looks up the fragment for the pager's current position through the adapter, so after the
        // page changes this returns the newly shown page's view; requireView throws if that
        // fragment has no view yet.
        return (pager.adapter as ActivityInput.MonthlyPagerAdapter).findFragmentByPosition(pager, pager.currentItem).requireView()
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * Returns each card's formatted string in adapter order, so the lists below compare whole
     * columns of cards.
     */
    private fun cards(v: View, id: Int) = (v.findViewById<RecyclerView>(id).adapter as CardAdapter).dataSet.map { it.formatted }

    /** The edit menu's chooser: picks entry [which] and presses OK; returns the editor it opened. */
    private fun choose(input: ActivityInput, which: Int, tag: String): AlertDialog {
        shadowOf(input).clickMenuItem(R.id.menu_edit)
        idle()
        // The cast fails the test if the menu click did not show a dialog fragment under
        // SELECT_EDIT_DIALOG.
        val chooser = (input.supportFragmentManager.findFragmentByTag("SELECT_EDIT_DIALOG") as DialogFragment).dialog as AlertDialog
        // which is the chooser position: the tests use 0 for income, 1 for deductions, 2 for work
        // and 3 for the memo, each paired with the tag of the editor it opens.
        chooser.listView.performItemClick(null, which, which.toLong())
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The editor is found by the tag the caller passes, after idle has let its fragment
        // transaction run.
        return (input.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
    }

    private fun press(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        idle()
    }

    /**
     * The !! makes a missing layout fail the test instead of silently shrinking the list.
     */
    private fun fields(dialog: AlertDialog, ids: List<Int>) = ids.map { dialog.findViewById<TextInputLayout>(it)!! }

    /**
     * Sixteen slot layouts in order, 0 to 9 then A to F; the income test expects only six of them
     * to be visible.
     */
    private val plusIds = listOf(R.id.pInput0, R.id.pInput1, R.id.pInput2, R.id.pInput3, R.id.pInput4, R.id.pInput5, R.id.pInput6, R.id.pInput7,
        R.id.pInput8, R.id.pInput9, R.id.pInputA, R.id.pInputB, R.id.pInputC, R.id.pInputD, R.id.pInputE, R.id.pInputF)

    @Test
    fun pagesAreTitledFromFiscalStartOrBonusLabelAndCardsShowTheMonth() {
        // fiscal 3 moves the year start to April, BONUS0 renames the page after the twelve months,
        // and currency 1 formats amounts with the dollar sign as asserted below.
        prefs.edit().putInt("fiscal", 3).putString("BONUS0", "Xmas").putInt("currency", 1).commit()
        val input = openInput(10) {
            // Amounts are stored in hundredths: 250000 shows as 2,500.00 and 40000 as 400.00;
            // service2 830 reads as 8 h 30 min.
            payment0 = 250000; payment = 250000; deduction1 = 40000; deduction = 40000; net = 210000; service2 = 830; memo = "late"
        }
        // Row 10 counted from April lands in February of the next calendar year: month index 3 +
        // 10 = 13, which wraps to index 1 one year later.
        assertEquals("February ${report.year + 1}", input.title)
        val v = page(input)
        assertEquals("Net: $2,100.00", text(v, R.id.inputTitle))
        assertEquals("$2,500.00", text(v, R.id.plus0))
        assertEquals("$400.00", text(v, R.id.minus0))
        // Six income cards are listed, and only slot 0 holds a value here.
        assertEquals(listOf("2,500.00", "0.00", "0.00", "0.00", "0.00", "0.00"), cards(v, R.id.pRecycler))
        assertEquals("400.00", cards(v, R.id.mRecycler)[1])
        assertEquals("8 h 30 min", cards(v, R.id.sRecycler)[2])
        assertEquals("late", text(v, R.id.textMemo))
        // Page 12 is the first page after the twelve months, and it takes the BONUS0 label as its
        // title.
        input.findViewById<ViewPager>(R.id.monthlyPager).currentItem = 12
        idle()
        assertEquals("Xmas", input.title)
    }

    @Test
    fun incomeAndDeductionDialogsStoreEnabledSlotsAndNet() {
        val input = openInput(0)
        val realm = io.realm.Realm.getDefaultInstance()
        // Item 1 gets a wert of 30000 before the dialog opens; the dialog then shows it in slot 1
        // as 300.00 and stores it in payment1.
        realm.executeTransaction { realm.where(Item::class.java).equalTo("id", 1L).findFirst()!!.wert = 30000 }
        realm.close()
        var plus = choose(input, 0, "INPUT_PLUS_DIALOG")
        var edits = fields(plus, plusIds)
        assertEquals(6, edits.count { it.visibility == View.VISIBLE })
        assertEquals("300.00", edits[1].editText!!.text.toString())
        // 1234.5 becomes 123450 hundredths; abc in slot 2 is read as 0.
        edits[0].editText!!.setText("1234.5")
        edits[2].editText!!.setText("abc")
        press(plus, DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(123450, 30000, 0), listOf(report.payment0, report.payment1, report.payment2))
        // payment is the slot sum: 123450 + 30000 = 153450.
        assertEquals(153450, report.payment)
        val minus = choose(input, 1, "INPUT_MINUS_DIALOG")
        minus.findViewById<TextInputLayout>(R.id.mInput0)!!.editText!!.setText("100")
        press(minus, DialogInterface.BUTTON_POSITIVE)
        // Deduction 100 becomes 10000, and net = 153450 - 10000 = 143450, shown as 1,434.50 in the
        // page title.
        assertEquals(listOf(10000, 10000, 143450), listOf(report.deduction0, report.deduction, report.net))
        assertEquals("Net: $1,434.50", text(page(input), R.id.inputTitle))
        plus = choose(input, 0, "INPUT_PLUS_DIALOG")
        edits = fields(plus, plusIds)
        // On reopening, the stored values show with two decimals and a zero slot shows as an empty
        // field.
        assertEquals(listOf("1234.50", "300.00", ""), edits.take(3).map { it.editText!!.text.toString() })
        // The neutral button clears the income: payment0 and the total drop to 0 while the
        // deduction stays, so net becomes 0 - 10000 = -10000.
        press(plus, DialogInterface.BUTTON_NEUTRAL)
        assertEquals(listOf(0, 0, -10000), listOf(report.payment0, report.payment, report.net))
        assertEquals("Net: -$100.00", text(page(input), R.id.inputTitle))
    }

    @Test
    fun workDialogStoresDaysAndTimesByUnitAndMemoDialogStoresTheMemo() {
        val input = openInput(0)
        val work = choose(input, 2, "INPUT_WORK_DIALOG")
        val edits = fields(work, listOf(R.id.inputWork0, R.id.inputWork1, R.id.inputWork2, R.id.inputWork3, R.id.inputWork4))
        // 2.54 keeps one decimal of days (25); 150 days is stored as 1000 and shown as 100.0 days;
        // 8:30 becomes 830; 1:75 carries the 75 minutes into the hour for 215 (2 h 15 min); x
        // reads as 0.
        listOf("2.54", "150", "8:30", "1:75", "x").forEachIndexed { i, s -> edits[i].editText!!.setText(s) }
        press(work, DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(25, 1000, 830, 215, 0), sRecordFetch(report).take(5))
        assertEquals(listOf("2.5 days", "100.0 days", "8 h 30 min", "2 h 15 min", "0 h 00 min"), cards(page(input), R.id.sRecycler))
        val memo = choose(input, 3, "INPUT_MEMO_DIALOG")
        memo.findViewById<EditText>(R.id.inputMemo)!!.setText("night shift")
        press(memo, DialogInterface.BUTTON_POSITIVE)
        assertEquals("night shift", report.memo)
        assertEquals("night shift", text(page(input), R.id.textMemo))
    }

    @Test
    fun longPressOnIncomeCardOpensSubSummaryWithToggledSubtotals() {
        // The totals are set to match the slots: 100000 + 20000 income and 30000 deduction.
        val input = openInput(0) { payment0 = 100000; payment1 = 20000; deduction0 = 30000; payment = 120000; deduction = 30000 }
        page(input).findViewById<CardView>(R.id.cardPlus).performLongClick()
        // The long press only records the start request, so its intent is taken from the shadow
        // and the sub-summary is built from it by hand.
        val intent = shadowOf(input).nextStartedActivity
        val sub = Robolectric.buildActivity(ActivitySubSummary::class.java, intent).setup().get()
        val list = sub.findViewById<ExpandableListView>(R.id.elvSub)
        fun totals() = listOf(R.id.pTotal, R.id.mTotal, R.id.nTotal).map { sub.findViewById<TextView>(it).text.toString() }
        // Nothing is selected at first, so all three totals are zero.
        assertEquals(listOf("0.00", "0.00", "0.00"), totals())
        list.performItemClick(null, 1, 0)      // income row 0
        list.performItemClick(null, 8, 0)      // deduction row 0 (after 6 income rows and the group)
        // Income row 0 (1,000.00) and deduction row 0 (300.00) are now selected, giving a net of
        // 1,000.00 - 300.00 = 700.00.
        assertEquals(listOf("1,000.00", "300.00", "700.00"), totals())
        shadowOf(sub).clickMenuItem(R.id.menu_flip)
        // Flip inverts the selections: income row 1 (200.00) becomes the selected row with a
        // value, so income and net are 200.00 and the deduction total is 0.
        assertEquals(listOf("200.00", "0.00", "200.00"), totals())
        shadowOf(sub).clickMenuItem(R.id.menu_reset)
        assertEquals(listOf("0.00", "0.00", "0.00"), totals())
    }

    @Test
    fun text2intReadsEmptyOrNonNumericAsZeroAndRoundTripsTextFormatInEveryCurrency() {
        val context = RuntimeEnvironment.getApplication()
        val edit = EditText(context)
        // Sets the text on one reused EditText and parses it with divisor d.
        fun read(s: String, d: Double) = text2int(edit.apply { setText(s) }, d)
        // Empty text, non-numeric text, a lone minus and a lone dot all give 0; 0.29 with divisor
        // 100 gives exactly 29, -1.5 gives -150 and .5 gives 50.
        assertEquals(listOf(0, 0, 0, 0, 29, -150, 50), listOf(read("", 100.0), read("abc", 100.0), read("-", 100.0), read(".", 100.0),
            read("0.29", 100.0), read("-1.5", 100.0), read(".5", 100.0)))
        // Covers currency choices -2 to 6: each one formats 1234567 with its digit count and
        // divisor, and the text must parse back to the same number.
        for (node in -2..6) {
            val (_, digit, d) = getLocaleAndDigit(node)
            assertEquals("node $node", 1234567, read(textFormat(context.getString(R.string.format_edit, digit), 1234567, d), d))
        }
    }
}
