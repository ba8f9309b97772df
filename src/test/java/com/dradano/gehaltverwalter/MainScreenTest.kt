/*
 * Robolectric tests of the main screen as a user drives it: the upgrade from an old stored
 * version, year paging, creating and deleting a year, the year list and its sorting, export,
 * currency and theme choices, the PIN lock and the drawer's links. Tests set up state before start
 * through the default shared preferences, through rows written straight into the default Realm,
 * and through BillingClient.purchasesForTest, which clearPurchases empties after each test.
 * Helpers reach the current pager page's list, dialogs by fragment tag and drawer items by calling
 * onNavigationItemSelected directly; drawer and press drain the main looper, so the next read sees
 * the result.
 */
package com.dradano.gehaltverwalter

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import io.realm.Realm
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Getters, so each use resolves the current application and its default preferences.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * The purchase list is shared across tests; clearing it stops the premium purchase from
     * carrying over into later tests.
     */
    @After
    fun clearPurchases() = BillingClient.purchasesForTest.clear()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start(intent: Intent = Intent(app, ActivityMain::class.java)): ActivityMain =
        Robolectric.buildActivity(ActivityMain::class.java, intent).setup().get().also { idle() }

    /**
     * Reports no active network to the app's connectivity checks.
     */
    private fun offline() = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

    /** Marks the installed version as seen, so the start takes the ordinary branch (offline: no news). */
    private fun ordinary() { prefs.edit().putString("Version", getVersionName(app)).commit(); offline() }

    /**
     * The fiscal year of today's date: with fiscal 3 (April), a February date gives the previous
     * calendar year and a May date the current one.
     */
    private fun fiscalYear(fiscal: Int) = Calendar.getInstance().let { it.get(Calendar.YEAR) - if (it.get(Calendar.MONTH) < fiscal) 1 else 0 }

    private fun seed(year: Int, fill: Report.(Int) -> Unit = {}) {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction { r ->
            for (m in 0..14) {
                // The next id is recomputed inside the transaction for each of the 15 months 0 to
                // 14; with no rows, max is null and the first id is 1.
                val id = (r.where(Report::class.java).max("id")?.toLong() ?: 0L) + 1L
                r.createObject(Report::class.java, id).apply { this.year = year; month = m; fill(m) }
            }
        }
        realm.close()
    }

    private fun list(a: ActivityMain): ListView {
        val pager = a.findViewById<ViewPager>(R.id.viewPager)
        val page = (pager.adapter as ActivityMain.PagerAdapter).findFragmentByPosition(pager, pager.currentItem)
        return page.requireView().findViewById(R.id.monthList)
    }

    private fun cell(list: ListView, row: Int, id: Int) =
        list.adapter.getView(row, null, list).findViewById<TextView>(id).text.toString()

    private fun drawer(a: ActivityMain, id: Int) {
        // Calls the drawer listener directly instead of opening the drawer.
        a.onNavigationItemSelected(a.findViewById<NavigationView>(R.id.nav_view).menu.findItem(id))
        idle()
    }

    private fun dialog(a: ActivityMain, tag: String) =
        (a.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog

    private fun press(d: AlertDialog, which: Int) { d.getButton(which).performClick(); idle() }

    private fun fab(a: ActivityMain) = a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_fab)

    /**
     * Reads the fill color of the fab icon; the cast fails if the icon is not a GradientDrawable.
     */
    private fun fabColor(a: ActivityMain) = (fab(a).icon as GradientDrawable).color!!.defaultColor

    /**
     * Registers an activity that answers ACTION_SEND with text/plain in the shadow package
     * manager, so send intents have a handler to resolve to.
     */
    private fun acceptSend() {
        val cn = ComponentName("org.example.mail", "org.example.mail.Send")
        shadowOf(app.packageManager).addActivityIfNotPresent(cn)
        shadowOf(app.packageManager).addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_SEND).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataType("text/plain") })
    }

    private fun reports(year: Int): List<Report> {
        val realm = Realm.getDefaultInstance()
        return realm.where(Report::class.java).equalTo("year", year).findAll().toList().also { realm.close() }
    }

    @Test
    fun upgradeAddsBonusRowsMovesItemsAndSeedsServices() {
        // Version 0.9.0 starts the upgrade with none of its flags set; income0, check00 and
        // deduction1 are old-style settings that it carries over into Item rows.
        prefs.edit().putString("Version", "0.9.0").putString("income0", "Basis").putBoolean("check00", false)
            .putString("deduction1", "Steuer").commit()
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction { r ->
            r.createObject(Report::class.java, 1L).apply { year = 2015; month = 0 }
            r.createObject(Report::class.java, 2L).apply { year = 2015; month = 5 }
            r.createObject(Report::class.java, 3L).apply { year = 2016; month = 4 }
        }
        realm.close()
        val a = start()
        // 2015 gains bonus rows 12, 13 and 14, while 2016 keeps only its month 4 row.
        assertEquals(listOf(0, 5, 12, 13, 14), reports(2015).map { it.month }.sorted())
        assertEquals(listOf(4), reports(2016).map { it.month })
        val item0 = a.realm.where(Item::class.java).equalTo("id", 0L).findFirst()!!
        assertEquals("Basis", item0.name)
        assertFalse(item0.isOn)
        // The deduction1 label lands in Item 21.
        assertEquals("Steuer", a.realm.where(Item::class.java).equalTo("id", 21L).findFirst()!!.name)
        assertEquals(32, a.realm.where(Item::class.java).findAll().size)
        val services = a.realm.where(Dienst::class.java).sort("id").findAll()
        // There are ten services: the first is named from service_arr, and index 7 has an empty
        // name.
        assertEquals(10, services.size)
        assertEquals(app.resources.getStringArray(R.array.service_arr)[0], services[0]!!.name)
        assertEquals("", services[7]!!.name)
        // Both guard flags are set afterwards and the stored version becomes the installed one.
        assertTrue(prefs.getBoolean("EXTRA", false) && prefs.getBoolean("ADD_DIENST", false))
        assertEquals(getVersionName(app), prefs.getString("Version", ""))
    }

    @Test
    fun prevNextAndSwipeChangeTheYearAndItsFiscalRange() {
        prefs.edit().putInt("fiscal", 3).commit()
        val a = start()
        // The year the screen opens on, computed the same way from today's date.
        val y = fiscalYear(3)
        val label = a.findViewById<TextView>(R.id.nowYear)
        assertEquals("Apr $y - Mar ${y + 1}", label.text.toString())
        a.findViewById<View>(R.id.next).performClick(); idle()
        assertEquals("Apr ${y + 1} - Mar ${y + 2}", label.text.toString())
        a.findViewById<View>(R.id.prev).performClick(); a.findViewById<View>(R.id.prev).performClick(); idle()
        assertEquals("Apr ${y - 1} - Mar $y", label.text.toString())
        val pager = a.findViewById<ViewPager>(R.id.viewPager)
        // Dragging left by 80% of the width pages forward once, from y - 1 back to y.
        pager.beginFakeDrag(); pager.fakeDragBy(-pager.width * 0.8f); pager.endFakeDrag(); idle()
        assertEquals(year2position(y), pager.currentItem)
        assertEquals("Apr $y - Mar ${y + 1}", label.text.toString())
    }

    @Test
    fun firstMenuItemCreatesOrAsksAndDeletesTheYear() {
        val a = start()
        // The fab colors expected when the shown year has no rows (create) and when it has rows
        // (delete).
        val create = 0xFF43A047.toInt()
        val delete = 0xFFE53935.toInt()
        // The current year already has rows because start seeds it, so the fab offers deletion.
        assertEquals(delete, fabColor(a))
        a.findViewById<View>(R.id.next).performClick(); idle()
        // One page ahead of today's year, which relies on the default January fiscal start.
        val y = Calendar.getInstance().get(Calendar.YEAR) + 1
        assertEquals(create, fabColor(a))
        a.onOptionsItemSelected(fab(a)); idle()
        assertEquals((0..14).toList(), reports(y).map { it.month }.sorted())
        assertEquals(15, list(a).adapter.count)
        assertEquals(delete, fabColor(a))
        a.onOptionsItemSelected(fab(a)); idle()
        // Deleting only asks first: the rows remain until HINT_DIALOG is confirmed.
        assertEquals(15, reports(y).size)
        press(dialog(a, "HINT_DIALOG"), AlertDialog.BUTTON_POSITIVE)
        assertEquals(0, reports(y).size)
        assertEquals(0, list(a).adapter.count)
        // The previous year's 15 rows are left untouched.
        assertEquals(15, reports(y - 1).size)
        assertEquals(create, fabColor(a))
    }

    @Test
    fun yearListShowsMonthsBonusLabelsCurrencyTotalsAndSortsByHeader() {
        ordinary()
        prefs.edit().putInt("fiscal", 3).putInt("currency", 2).putString("BONUS1", "Sommer").commit()
        seed(fiscalYear(3)) { m ->
            payment = 100000 + 1000 * (m * 7 % 15); deduction = 1000 * (m * 4 % 15); net = payment - deduction }
        val a = start()
        var l = list(a)
        // With fiscal 3, row 0 is April and row 9 is January; row 12 keeps its default label
        // because BONUS0 is unset, and row 13 shows BONUS1.
        assertEquals(listOf("Apr", "Jan", "Special bonus", "Sommer"), listOf(0, 9, 12, 13).map { cell(l, it, R.id.item1) })
        // Currency 2 uses dot thousands and comma decimals: row 0 has 100000, which shows as
        // 1.000,00, and row 3 has a deduction of 1000 × (12 mod 15) = 12000, which shows as
        // 120,00.
        assertEquals("1.000,00", cell(l, 0, R.id.item2))
        assertEquals("120,00", cell(l, 3, R.id.item3))
        val page = l.rootView
        // Income is 15 × 100000 + 1000 × (0 + … + 14) = 1605000, deductions total 105000, and net
        // is 1500000.
        assertEquals("16.050,00", page.findViewById<TextView>(R.id.textIncome).text.toString())
        assertEquals("1.050,00", page.findViewById<TextView>(R.id.textDeduction).text.toString())
        assertEquals("15.000,00", page.findViewById<TextView>(R.id.textNet).text.toString())
        // First tap: descending by the column (its largest row first); second tap: ascending.
        for ((header, first) in listOf(R.id.itemTitle1 to (14 to 0), R.id.itemTitle2 to (2 to 0),
                R.id.itemTitle3 to (11 to 0), R.id.itemTitle4 to (4 to 11))) {
            page.findViewById<View>(header).performClick()
            l = list(a)
            assertEquals(first.first, (l.adapter.getItem(0) as Report).month)
            page.findViewById<View>(header).performClick()
            l = list(a)
            assertEquals(first.second, (l.adapter.getItem(0) as Report).month)
        }
    }

    @Test
    fun tappingARowOpensTheInputAtThatMonth() {
        val a = start()
        val l = list(a)
        l.performItemClick(l.adapter.getView(4, null, l), 4, l.adapter.getItemId(4))
        // The row opens the input screen for a result; its intent is replayed by hand to check the
        // page the input screen starts on.
        val intent = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(ActivityInput::class.java.name, intent.component!!.className)
        val input = Robolectric.buildActivity(ActivityInput::class.java, intent).setup().get()
        idle()
        assertEquals(4, input.findViewById<ViewPager>(R.id.monthlyPager).currentItem)
    }

    @Test
    fun exportWritesTsvOfAllYearsAndSendsItThroughTheFileProvider() {
        prefs.edit().putInt("fiscal", 3).commit()
        acceptSend()
        val a = start()
        // Written after start and before the export, with summer set to 1 and a BONUS1 label.
        prefs.edit().putInt("summer", 1).putString("BONUS1", "Sommer").commit()
        // 2010 rows: payment0 is 12345 × (m + 1), payment2 is 500, service0 is 25 tenths of a day
        // and service2 is 830.
        seed(2010) { m -> payment0 = 12345 * (m + 1); payment2 = 500; service0 = 25; service2 = 830 }
        // Switching item 1 off drops income[1] from the header, so income[2] follows income[0].
        a.realm.executeTransaction { a.realm.where(Item::class.java).equalTo("id", 1L).findFirst()!!.isOn = false }
        drawer(a, R.id.nav_output)
        press(dialog(a, "EXPORT"), AlertDialog.BUTTON_POSITIVE)
        val chooser = shadowOf(a).nextStartedActivityForResult.intent
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.dradano.gehaltverwalter.fileprovider", uri.authority)
        // The exported file is read back from the cache directory under the URI's last path
        // segment.
        val lines = File(a.cacheDir, uri.lastPathSegment!!).readLines()
        val income = app.resources.getStringArray(R.array.income_arr)
        val header = lines[0].split("\t")
        assertEquals(listOf(app.getString(R.string.year), app.getString(R.string.month), income[0], income[2]), header.take(4))
        // One header line, 15 rows for 2010 and 15 for the year that start seeded.
        assertEquals(1 + 15 + 15, lines.size)
        val rows2010 = lines.drop(1).take(15).map { it.split("\t") }
        // Row 0 is April 2010 (month 4 with fiscal 3): 12345 gives 123.45 and 500 gives 5.00.
        assertEquals(listOf("2010", "4", "123.45", "5.00"), rows2010[0].take(4))
        // Rows 8 and 9 cross the calendar year: December 2010, then January 2011.
        assertEquals(listOf("2010", "12", "2011", "1"), rows2010[8].take(2) + rows2010[9].take(2))
        assertEquals(listOf("2011", app.getString(R.string.row14)), rows2010[12].take(2))
        assertEquals(listOf("2011", "Sommer"), rows2010[13].take(2))
        assertEquals(listOf("2010", app.getString(R.string.row23)), rows2010[14].take(2))
        val w = header.indexOf(app.resources.getStringArray(R.array.service_arr)[0])
        // Service columns: 25 gives 2.5, an unset value gives 0.0, and 830 gives 8h 30.
        assertEquals(listOf("2.5", "0.0", "8h 30"), rows2010[0].subList(w, w + 3))
    }

    @Test
    fun currencyAndThemeChoicesAreStoredAndRestartTheMainScreen() {
        val a = start()
        drawer(a, R.id.nav_select_currency)
        val d = dialog(a, "SELECT_CURRENCY_DIALOG")
        // Position 8 of the currency list stores -2, the three-digit choice.
        d.listView.performItemClick(d.listView, 8, 8L)
        press(d, AlertDialog.BUTTON_POSITIVE)
        assertEquals(-2, prefs.getInt("currency", 0))
        val restart = shadowOf(a).nextStartedActivity
        assertEquals(ActivityMain::class.java.name, restart.component!!.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        drawer(a, R.id.nav_select_theme)
        val t = dialog(a, "SELECT_THEME_DIALOG")
        t.listView.performItemClick(t.listView, 2, 2L)
        press(t, AlertDialog.BUTTON_POSITIVE)
        assertEquals(2, prefs.getInt("theme", 0))
        assertEquals(ActivityMain::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Stored as 123456 before the restarted screen starts, so the new currency's divisor
        // applies: 1000, giving 123.456.
        a.realm.executeTransaction { a.realm.where(Report::class.java).equalTo("month", 0).findFirst()!!.payment = 123456 }
        offline()
        val b = start(restart)
        assertEquals(app.getString(R.string.change_currency), ShadowToast.getTextOfLatestToast())
        assertEquals("123.456", cell(list(b), 0, R.id.item2))
        val zero = list(b).adapter.getView(0, null, list(b)).findViewById<TextView>(R.id.item3)
        // A zero amount takes the theme's dark primary color, and theme 2 resolves
        // colorPrimaryDark to the Cranach color.
        assertEquals(ContextCompat.getColor(b, R.color.colorPrimaryDarkCranach), zero.currentTextColor)
        val tv = TypedValue()
        b.theme.resolveAttribute(R.attr.colorPrimaryDark, tv, true)
        assertEquals(ContextCompat.getColor(b, R.color.colorPrimaryDarkCranach), tv.data)
    }

    @Test
    fun freeUserCannotSetAPinAndResetClearsIt() {
        prefs.edit().putString("PIN", "1111").commit()
        val a = start(Intent(app, ActivityMain::class.java).putExtra("INTENT_CODE", 10))
        drawer(a, R.id.nav_pin_lock)
        var d = dialog(a, "PIN_LOCK")
        val field = d.findViewById<TextInputLayout>(R.id.pinCode)!!.editText!!
        // The dialog opens prefilled with the stored PIN.
        assertEquals("1111", field.text.toString())
        field.setText("2222")
        press(d, AlertDialog.BUTTON_POSITIVE)
        // Without a premium purchase, a new PIN is refused with a toast and the old one is kept.
        assertEquals(app.getString(R.string.cannot_set_pin), ShadowToast.getTextOfLatestToast())
        assertEquals("1111", prefs.getString("PIN", ""))
        drawer(a, R.id.nav_pin_lock)
        d = dialog(a, "PIN_LOCK")
        // The neutral button stores an empty PIN rather than removing the key, so the null default
        // is not returned.
        press(d, AlertDialog.BUTTON_NEUTRAL)
        assertEquals("", prefs.getString("PIN", null))
    }

    @Test
    fun premiumUserCanSetAPin() {
        // Adds a purchase whose JSON carries the premium product id and a token; offline then
        // keeps start from using the network.
        BillingClient.purchasesForTest += Purchase(JSONObject().put("productId", app.getString(R.string.sku_premium))
            .put("purchaseToken", "t1").toString(), "sig")
        offline()
        val a = start()
        drawer(a, R.id.nav_pin_lock)
        val d = dialog(a, "PIN_LOCK")
        d.findViewById<TextInputLayout>(R.id.pinCode)!!.editText!!.setText("4321")
        press(d, AlertDialog.BUTTON_POSITIVE)
        assertEquals("4321", prefs.getString("PIN", ""))
    }

    @Test
    fun storedPinHidesContentUntilTheRightPinAndBackEndsTheApp() {
        ordinary()
        prefs.edit().putString("PIN", "2468").commit()
        val a = start()
        val content = a.findViewById<View>(R.id.content)
        // With a stored PIN, the content stays hidden until the PIN is entered.
        assertEquals(View.INVISIBLE, content.visibility)
        a.onOptionsItemSelected(fab(a))
        // The fab creates no year while locked, and start has not seeded one either.
        assertEquals(0, a.realm.where(Report::class.java).findAll().size)
        var d = dialog(a, "INPUT_PIN1")
        d.findViewById<TextInputLayout>(R.id.pinCode)!!.editText!!.setText("1357")
        press(d, AlertDialog.BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.pin_incorrect), ShadowToast.getTextOfLatestToast())
        assertEquals(View.INVISIBLE, content.visibility)
        // A wrong PIN shows a toast and opens a second dialog, INPUT_PIN2.
        d = dialog(a, "INPUT_PIN2")
        d.findViewById<TextInputLayout>(R.id.pinCode)!!.editText!!.setText("2468")
        press(d, AlertDialog.BUTTON_POSITIVE)
        assertEquals(View.VISIBLE, content.visibility)

        // A second start asks for the PIN again; back on that dialog finishes the activity.
        val b = start()
        dialog(b, "INPUT_PIN1").dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
        assertTrue(b.isFinishing)
    }

    @Test
    fun drawerLinksShareReviewUpdateAboutAndHelp() {
        acceptSend()
        val a = start()
        drawer(a, R.id.nav_share)
        val share = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The shared text is the app name and its URL on two lines.
        assertEquals("${app.getString(R.string.app_name)}\n${app.getString(R.string.app_url)}",
            share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        drawer(a, R.id.nav_review)
        assertEquals(app.getString(R.string.app_url), shadowOf(a).nextStartedActivity.dataString)
        drawer(a, R.id.nav_update)
        assertEquals(app.getString(R.string.release_url), shadowOf(a).nextStartedActivity.dataString)
        drawer(a, R.id.nav_app)
        assertEquals(getVersionName(app), dialog(a, "LICENSE").findViewById<TextView>(R.id.version_code)!!.text.toString())
        drawer(a, R.id.nav_enquiry)
        // In the Help dialog, the positive button opens frage_url and the negative button opens
        // twitter_url.
        press(dialog(a, "Help"), AlertDialog.BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.frage_url), shadowOf(a).nextStartedActivity.dataString)
        drawer(a, R.id.nav_enquiry)
        press(dialog(a, "Help"), AlertDialog.BUTTON_NEGATIVE)
        assertEquals(app.getString(R.string.twitter_url), shadowOf(a).nextStartedActivity.dataString)
    }
}
