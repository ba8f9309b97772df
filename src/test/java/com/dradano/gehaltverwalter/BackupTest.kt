/*
 * Tests ActivityFile's backups to local storage and to Drive, and its parsers for current, old and
 * malformed backup text. startFile() first runs the main screen so this year's reports exist, then
 * opens the backup screen. mark() writes known settings, reports and items, change() alters part
 * of them, and state() turns everything into one string, so a restore is checked by comparing the
 * string from before with the one after. Storage rows only work when SDK_INT is forced to 29; that
 * static field is changed by reflection and put back after each test.
 */
package com.dradano.gehaltverwalter

import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ExpandableListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    /**
     * Captured when the test instance is built, before startFile can override it, so restoreSdk
     * can put it back.
     */
    private val sdk = Build.VERSION.SDK_INT

    @After
    fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Seeds the data with a first start of the main screen, then opens the backup screen. */
    private fun startFile(android10: Boolean = false): ActivityFile {
        // Reports API 29 with write permission and mounted storage; without this the storage rows
        // only show the ANDROID11 error dialog.
        if (android10) {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        }
        // The first start of the main screen creates this year's reports; mark() and change() need
        // the month 3 row it makes.
        Robolectric.buildActivity(ActivityMain::class.java).setup()
        idle()
        return Robolectric.buildActivity(ActivityFile::class.java).setup().get().also { idle() }
    }

    private fun ActivityFile.tap(group: Int, child: Int) {
        val list = findViewById<ExpandableListView>(R.id.expandableListView)
        // Turns a group and child pair into the flat position performItemClick needs; for example
        // tap(0, 1) is the storage restore row and tap(1, 0) the Drive backup row.
        list.performItemClick(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0)
        idle()
    }

    private fun ActivityFile.alert(tag: String) =
        (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog

    private fun ActivityFile.press(tag: String, button: Int) {
        alert(tag).getButton(button).performClick()
        idle()
    }

    private fun ActivityFile.message(tag: String) = alert(tag).findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Group 2, child 0 is the account row; its name is either the no_login text or the signed-in
     * address.
     */
    private fun ActivityFile.accountRow() =
        (findViewById<ExpandableListView>(R.id.expandableListView).expandableListAdapter as FileAdapter).getChild(2, 0).rowName

    /** Waits, boundedly, for a Drive call to end (the progress bar hides in its completion listener). */
    private fun ActivityFile.settle() {
        // Polls for up to 400 × 25 ms, about 10 s. Each round idles first so a completion listener
        // posted to the main thread can run and hide the bar.
        val bar = findViewById<ProgressBar>(R.id.pBar)
        repeat(400) { idle(); if (bar.visibility != View.VISIBLE) return; Thread.sleep(25) }
        fail("Drive call did not finish")
    }

    /** Answers the sign-in request the way the account chooser does; no email means no account chosen. */
    private fun ActivityFile.answerSignIn(email: String?) {
        // Takes the pending sign-in request. The result is always RESULT_OK, so only a missing
        // KEY_ACCOUNT_NAME makes the sign-in fail.
        val request = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().apply { email?.let { putExtra(AccountManager.KEY_ACCOUNT_NAME, it) } })
        idle()
    }

    private fun storageDir() = File(Environment.getExternalStorageDirectory(), "IncomeBackup")

    private fun mark(a: ActivityFile) {
        // Sets every kind of value a backup must carry: bonus names, four integer settings, a
        // report with a two-line memo, a report of another year with id 999, and item and service
        // changes made inside the transaction.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("BONUS0", "Summer").putString("BONUS1", "Winter")
            .putString("BONUS2", "Extra").putInt("special", 7).putInt("summer", 6).putInt("winter", 12).putInt("fiscal", 3).commit()
        a.realm.executeTransaction { r ->
            r.where(Report::class.java).equalTo("month", 3).findFirst()!!.apply { payment = 1234; deduction5 = 56; service9 = 8; memo = "a\nb" }
            r.createObject(Report::class.java, 999L).apply { year = 2001; net = 77 }
            a.pItems[15]!!.name = "Tip"
            a.mItems[0]!!.isOn = false
            a.sItems[9]!!.unit = 3
        }
    }

    /**
     * Changes part of what mark() set and adds a report for a later year, so a correct restore
     * must both bring back the old values and drop the new report.
     */
    private fun change(a: ActivityFile) {
        PreferenceManager.getDefaultSharedPreferences(a).edit().putInt("special", 9).putString("BONUS0", "-").commit()
        a.realm.executeTransaction { r ->
            r.where(Report::class.java).equalTo("month", 3).findFirst()!!.payment = 1
            r.createObject(Report::class.java, 1000L).year = 2030
            a.pItems[15]!!.name = "x"
            a.sItems[9]!!.unit = 1
        }
    }

    /**
     * Reports are sorted by year * 100 + month, e.g. year 2001 month 0 gives 200100, so the order
     * does not depend on the database's order.
     */
    private fun state(a: ActivityFile): String {
        val p = PreferenceManager.getDefaultSharedPreferences(a)
        // A report without memo comes back with the text "null" (MemoInputDialog shows that as empty).
        return a.realm.where(Report::class.java).findAll().sortedBy { it.year * 100 + it.month }
            .joinToString { "${it.year}/${it.month}:${it.payment},${it.deduction5},${it.net},${it.service9},${it.memo ?: "null"}" } +
            (a.pItems + a.mItems).joinToString { "${it.name}${it.isPlus}${it.isOn}${it.wert}" } +
            a.sItems.joinToString { "${it.name}${it.unit}${it.isOn}" } +
            listOf("BONUS0", "BONUS1", "BONUS2").map { p.getString(it, null) } +
            listOf("special", "summer", "winter", "fiscal").map { p.getInt(it, -1) }
    }

    @Test
    fun storageBackupOnAndroid10WritesSettingsItemsServicesAndReports() {
        // A storage backup writes exactly one file whose name is eight digits, an underscore, six
        // digits and .income.
        val a = startFile(android10 = true)
        mark(a)
        a.tap(0, 0)
        val file = storageDir().listFiles()!!.single()
        assertTrue(file.name, file.name.matches(Regex("\\d{8}_\\d{6}\\.income")))
        val lines = file.readLines()
        assertEquals("IncomeBackup^3^4^5^6", lines[0])
        assertTrue(lines[16].startsWith("Tip^1^"))
        assertEquals("Summer^Winter^Extra^7^6^12^3^", lines[17])
        assertEquals(10, lines.subList(18, 28).count { it.split("^").size == 4 })
        // 15 rows of this year and one of 2001, two lines each, oldest year first
        assertEquals(28 + 16 * 2, lines.size)
        assertTrue(lines[28].startsWith("2001,0,"))
        assertTrue(lines.any { it.contains(",3,1234,") && it.endsWith(",8") })
        // A newline in a memo is written as a tab, so each memo keeps to a single line.
        assertTrue(lines.contains("a\tb"))
    }

    @Test
    fun storageRowsOnAndroid11ShowNotAvailable() {
        // Without the API 29 setup, both storage rows show the same error dialog and no backup
        // directory is created.
        val a = startFile()
        for (row in 0..1) {
            a.tap(0, row)
            assertEquals(a.getString(R.string.error_meg_storage), a.message("ANDROID11"))
            a.press("ANDROID11", DialogInterface.BUTTON_POSITIVE)
        }
        assertFalse(storageDir().exists())
    }

    @Test
    fun storageRestoreListsNewestFirstRestoresAndDeletes() {
        val a = startFile(android10 = true)
        mark(a)
        val before = state(a)
        a.tap(0, 0)
        val newest = storageDir().listFiles()!!.single()
        // An extra file whose name sorts as older, with content that is not a backup, checks the
        // order of the list and that the newest file stays selected.
        File(storageDir(), "20000101_000000.income").writeText("x")
        change(a)
        a.tap(0, 1)
        val list = a.alert("File_Select").listView.adapter
        // Newest first: the file just written comes before the older name.
        assertEquals(listOf(newest.name, "20000101_000000.income"), (0 until list.count).map { list.getItem(it) })
        a.press("File_Select", DialogInterface.BUTTON_POSITIVE)
        // The positive button restores the first entry, so the state string must equal the one
        // taken before change().
        assertEquals(before, state(a))
        assertEquals(a.getString(R.string.restore_done), ShadowToast.getTextOfLatestToast())
        a.tap(0, 1)
        // The neutral button deletes the selected file, here the newest one.
        a.press("File_Select", DialogInterface.BUTTON_NEUTRAL)
        assertFalse(newest.exists())
        assertEquals(a.getString(R.string.remove_done), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun oldLayoutFilesRestoreItemsAndReports() {
        val a = startFile(android10 = true)
        // An old layout joined by ^: 20 item names, 20 on/off flags of which only the first is
        // "1", then three bonus names, three integers and an empty field.
        val file = File(storageDir().apply { mkdirs() }, "old.income")
        val names = (0 until 20).map { "N$it" } + List(20) { if (it == 0) "1" else "0" }
        // 25 numbers (net last), then a memo that holds a comma
        val report = (listOf(2015, 0) + List(22) { 1 } + 500).joinToString(",") + ",a,b"
        file.writeText((names + listOf("B0", "B1", "B2", "4", "7", "12", "")).joinToString("^") + "\n$report\n")
        a.tap(0, 1)
        a.press("File_Select", DialogInterface.BUTTON_POSITIVE)
        // In this layout the first ten names are payments and the next ten deductions, so
        // mItems[0] gets N10; items past the old ten, such as pItems[12], come back with an empty
        // name.
        assertEquals(listOf("N0", "N10", ""), listOf(a.pItems[0]!!.name, a.mItems[0]!!.name, a.pItems[12]!!.name))
        assertTrue(a.pItems[0]!!.isOn)
        assertFalse(a.mItems[0]!!.isOn)
        val p = PreferenceManager.getDefaultSharedPreferences(a)
        assertEquals("B0", p.getString("BONUS0", null))
        assertEquals(4, p.getInt("special", 0))
        val restored = a.realm.where(Report::class.java).findAll().single()
        assertEquals(listOf(2015, 0, 1, 500, "a,b"), listOf(restored.year, restored.month, restored.deduction9, restored.net, restored.memo))
        // 41 fields: the oldest layout, whose years get their three bonus rows added
        file.writeText((names + "x").joinToString("^") + "\n$report\n")
        // Restores by path directly, without the selection dialog.
        a.restore(file.path)
        // Besides January, the restored 2015 has bonus rows 12, 13 and 14.
        assertEquals(listOf(0, 12, 13, 14), a.realm.where(Report::class.java).equalTo("year", 2015).findAll().map { it.month }.sorted())
    }

    @Test
    fun parsersCopeWithShortAndMalformedLines() {
        val a = startFile()
        // Clears every report, so findFirst() afterwards can only return the row that str2data
        // parsed.
        a.realm.executeTransaction { it.where(Report::class.java).findAll().deleteAllFromRealm() }
        // 42 fields (five services) with a non-numeric payment
        val row = (listOf("2020", "5", "x") + List(39) { "2" }).joinToString(",")
        // Rows come in pairs, numbers then memo: the non-numeric payment becomes 0, the fifth
        // service keeps its 2, the missing sixth reads 0 and the tab in the memo becomes a
        // newline.
        assertTrue(a.str2data(listOf(row, "m\tn")))
        val r = a.realm.where(Report::class.java).findFirst()!!
        assertEquals(listOf(2020, 0, 2, 0, "m\nn"), listOf(r.year, r.payment, r.service4, r.service5, r.memo))
        // A row without its memo line, and a row with only two numbers, both make str2data return
        // false.
        assertFalse(a.str2data(listOf(row)))
        assertFalse(a.str2data(listOf("2020,5", "memo")))

        val p = PreferenceManager.getDefaultSharedPreferences(a)
        // Seventy fields where 20..39 and from 58 on are "1" and the rest are names, with 43..45
        // set to the integer settings.
        val long = (0 until 70).map { if (it in 20..39 || it >= 58) "1" else "S$it" }.toMutableList()
        long[43] = "4"; long[44] = "6"; long[45] = "12"
        // Cut to 45 fields, the line is refused and the special setting keeps its unset value.
        assertFalse(a.str2pref3(long.take(45)))
        assertEquals(-1, p.getInt("special", -1))
        // With all 70 fields, the eleventh payment and deduction items take their names from
        // fields 46 and 52, and the flag at 58 turns the payment item on.
        assertTrue(a.str2pref3(long))
        assertEquals(listOf("S46", "S52"), listOf(a.pItems[10]!!.name, a.mItems[10]!!.name))
        assertTrue(a.pItems[10]!!.isOn)
        assertEquals(4, p.getInt("special", 0))
        // A 47-field line is accepted, but it clears the name and the switch of the eleventh
        // payment item.
        assertTrue(a.str2pref3(long.take(47)))
        assertEquals("", a.pItems[10]!!.name)
        assertFalse(a.pItems[10]!!.isOn)
    }

    @Test
    fun signInRowDriveRowsErrorAndToggle() {
        val a = startFile()
        // With no account, both Drive rows only show the request_login toast.
        assertEquals(a.getString(R.string.no_login), a.accountRow())
        for (row in 0..1) {
            ShadowToast.reset()
            a.tap(1, row)
            assertEquals(a.getString(R.string.request_login), ShadowToast.getTextOfLatestToast())
        }
        val button = a.findViewById<View>(R.id.signInButton)
        button.performClick()
        // An answer without an account shows SIGN_IN_ERROR and leaves the account row unchanged.
        a.answerSignIn(null)
        assertEquals(a.getString(R.string.error_meg_sign_in), a.message("SIGN_IN_ERROR"))
        assertEquals(a.getString(R.string.no_login), a.accountRow())
        button.performClick()
        a.answerSignIn("ann@example.com")
        assertEquals("ann@example.com", a.accountRow())
        // A fresh backup screen shows the same account, so the sign-in outlasts the activity.
        assertEquals("ann@example.com", Robolectric.buildActivity(ActivityFile::class.java).setup().get().accountRow())
        // A third click signs out: there is no last account, and a new sign-in request is started.
        button.performClick()
        idle()
        assertNull(GoogleSignIn.getLastSignedInAccount(a))
        assertNotNull(shadowOf(a).nextStartedActivityForResult)
    }

    @Test
    fun driveBackupListRestoreAndDelete() {
        // Resets StubServer so no files from earlier tests are listed.
        StubServer.ensureRunning()
        StubServer.reset()
        val a = startFile()
        a.findViewById<View>(R.id.signInButton).performClick()
        a.answerSignIn("ann@example.com")
        // An unrelated text file is created directly through the helper, so the listing is also
        // checked against files that are not backups.
        val other = a.mDriveServiceHelper!!.createFile("notes.txt", "x")
        // The Task completes on the helper's background thread; this waits up to 200 × 25 ms
        // without idling the looper.
        repeat(200) { if (!other.isComplete) Thread.sleep(25) }
        mark(a)
        val before = state(a)
        a.tap(1, 0)
        a.settle()
        assertEquals(a.getString(R.string.save2cloud), ShadowToast.getTextOfLatestToast())
        change(a)
        a.tap(1, 1)
        a.settle()
        // Only one entry is listed, and it ends in .income, although the Drive space also holds
        // the text file.
        val list = a.alert("FILE_CLOUD").listView.adapter
        assertEquals(1, list.count)
        assertTrue(list.getItem(0).toString().endsWith(".income"))
        a.press("FILE_CLOUD", DialogInterface.BUTTON_POSITIVE)
        a.settle()
        assertEquals(before, state(a))
        a.tap(1, 1)
        a.settle()
        // The neutral button deletes the backup; a second listing then finds none and shows the
        // no_backup_file toast.
        a.press("FILE_CLOUD", DialogInterface.BUTTON_NEUTRAL)
        a.settle()
        assertEquals(a.getString(R.string.remove_done), ShadowToast.getTextOfLatestToast())
        a.tap(1, 1)
        a.settle()
        assertEquals(a.getString(R.string.no_backup_file), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unreachableDriveShowsMatchingErrors() {
        val a = startFile()
        a.findViewById<View>(R.id.signInButton).performClick()
        a.answerSignIn("ann@example.com")
        // Points the Drive client at port 1 on the loopback address, so every request fails and
        // create, query and restore each show their error dialog.
        a.mDriveServiceHelper = DriveServiceHelper(Drive.Builder(AndroidHttp.newCompatibleTransport(), GsonFactory(), null)
            .setRootUrl("http://127.0.0.1:1/").build())
        a.tap(1, 0)
        a.settle()
        assertEquals(a.getString(R.string.error_meg_create), a.message("CREATE_FILE_TO_CLOUD"))
        a.tap(1, 1)
        a.settle()
        assertEquals(a.getString(R.string.error_meg_query), a.message("QUERY_FILE"))
        // Called with an id directly, because the failing query leaves no list to pick from.
        a.restoreFromCloud("gone")
        a.settle()
        assertEquals(a.getString(R.string.error_meg_restore), a.message("RESTORE_FILE"))
    }
}
