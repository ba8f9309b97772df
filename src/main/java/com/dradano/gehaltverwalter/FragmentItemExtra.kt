/*
 * Lets the user set the fiscal-year start month, three bonus pay months and three bonus labels.
 * These are stored in default SharedPreferences under "fiscal", "special", "summer", "winter" and
 * "BONUS0" to "BONUS2". onViewCreated fills four month spinners and three text fields from those
 * keys. onItemSelected allows editing either the start month or the bonus months, until all four
 * match the stored values again. onTapSave compares the stored start month with the chosen one;
 * when they differ, dataPaddingAndShift adds a padding year through createReport and renumbers and
 * moves Report rows in Realm, and only after that are the new settings written.
 */
package com.dradano.gehaltverwalter

import android.content.Context
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner

import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import io.realm.Realm

import java.util.Calendar

/**
 * The fragment is the listener of all four spinners, so every selection change ends in
 * onItemSelected.
 */
class FragmentItemExtra : Fragment(), AdapterView.OnItemSelectedListener {

    /**
     * Opened in onCreateView and closed in onDestroyView; the shifting methods open and close
     * their own instances.
     */
    private lateinit var realm: Realm

    companion object {
        const val TAG = "F_Extra"
        @JvmStatic
        fun newInstance() = FragmentItemExtra().apply {
            // The bundle is empty and onCreate reads nothing from it.
            arguments = Bundle().apply { }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {}
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        realm = Realm.getDefaultInstance()
        return inflater.inflate(R.layout.fragment_item_rows, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 保存データのロード
        val pref = PreferenceManager.getDefaultSharedPreferences(activity as Context)
        // 月リスト
        val months = arrayOfNulls<String>(12)
        for(i in 0..11) { months[i] = "" }
        val cal = Calendar.getInstance()
        for(i in 0..11) {
            // Index i is Calendar's zero-based month, so spinner position 0 is January and 11 is
            // December; only the month name is shown.
            cal.set(2018, i, 1)
            // The flags drop day and year and abbreviate, giving the locale's short month name.
            months[i] = DateUtils.formatDateTime(context, cal.timeInMillis, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_MONTH_DAY or DateUtils.FORMAT_ABBREV_MONTH or DateUtils.FORMAT_NO_YEAR)
        }
        // One adapter is shared by all four spinners, since they offer the same twelve months.
        val monthsAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, months)
        monthsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinner).adapter = monthsAdapter
        // Stored values are zero-based positions; defaults are 0 for the start and 2, 5 and 11 for
        // the bonus months, as in every other read of these keys.
        requireView().findViewById<Spinner>(R.id.spinner).setSelection(pref.getInt("fiscal", 0))
        requireView().findViewById<Spinner>(R.id.spinner0).adapter = monthsAdapter
        requireView().findViewById<Spinner>(R.id.spinner1).adapter = monthsAdapter
        requireView().findViewById<Spinner>(R.id.spinner2).adapter = monthsAdapter
        requireView().findViewById<Spinner>(R.id.spinner0).setSelection(pref.getInt("special", 2))
        requireView().findViewById<Spinner>(R.id.spinner1).setSelection(pref.getInt("summer", 5))
        requireView().findViewById<Spinner>(R.id.spinner2).setSelection(pref.getInt("winter", 11))

        // Labels fall back to the row14, row17 and row23 strings, matching resetText and the
        // empty-field fallback in onTapSave.
        requireView().findViewById<EditText>(R.id.bonus0).setText(pref.getString("BONUS0", getString(R.string.row14)))
        requireView().findViewById<EditText>(R.id.bonus1).setText(pref.getString("BONUS1", getString(R.string.row17)))
        requireView().findViewById<EditText>(R.id.bonus2).setText(pref.getString("BONUS2", getString(R.string.row23)))
        // Puts the cursor after the loaded text.
        requireView().findViewById<EditText>(R.id.bonus0).setSelection(requireView().findViewById<EditText>(R.id.bonus0).text.length)
        requireView().findViewById<EditText>(R.id.bonus1).setSelection(requireView().findViewById<EditText>(R.id.bonus1).text.length)
        requireView().findViewById<EditText>(R.id.bonus2).setSelection(requireView().findViewById<EditText>(R.id.bonus2).text.length)

        requireView().findViewById<Spinner>(R.id.spinner).onItemSelectedListener = this
        requireView().findViewById<Spinner>(R.id.spinner0).onItemSelectedListener = this
        requireView().findViewById<Spinner>(R.id.spinner1).onItemSelectedListener = this
        requireView().findViewById<Spinner>(R.id.spinner2).onItemSelectedListener = this
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the getDefaultInstance call in onCreateView.
        realm.close()
    }

    /**
     * Restores bonus spinners and labels to the built-in defaults on screen only; preferences
     * change only in onTapSave, and the start-month spinner is left as it is.
     */
    fun resetText() {
        requireView().findViewById<Spinner>(R.id.spinner0).setSelection(2)
        requireView().findViewById<Spinner>(R.id.spinner1).setSelection(5)
        requireView().findViewById<Spinner>(R.id.spinner2).setSelection(11)
        requireView().findViewById<EditText>(R.id.bonus0).setText(getString(R.string.row14))
        requireView().findViewById<EditText>(R.id.bonus1).setText(getString(R.string.row17))
        requireView().findViewById<EditText>(R.id.bonus2).setText(getString(R.string.row23))
    }

    /**
     * Called from onItemSelected once every selection is back at its stored value.
     */
    fun spEnable() {
        requireView().findViewById<Spinner>(R.id.spinner).isEnabled = true
        requireView().findViewById<Spinner>(R.id.spinner0).isEnabled = true
        requireView().findViewById<Spinner>(R.id.spinner1).isEnabled = true
        requireView().findViewById<Spinner>(R.id.spinner2).isEnabled = true
    }

    // Spinner項目が選択されたときの処理
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // 保存データのロード
        val pref = PreferenceManager.getDefaultSharedPreferences(activity as Context)
        // Spinnerを無効にして会計年度の変更を禁止する
        if(parent as Spinner == requireView().findViewById<Spinner>(R.id.spinner)) {
            // A start-month change locks the bonus months and a bonus change locks the start
            // month. This is needed because dataPaddingAndShift reads the bonus months from
            // preferences, which hold the old values until after the shift.
            requireView().findViewById<Spinner>(R.id.spinner0).isEnabled = false
            requireView().findViewById<Spinner>(R.id.spinner1).isEnabled = false
            requireView().findViewById<Spinner>(R.id.spinner2).isEnabled = false
        }
        else { requireView().findViewById<Spinner>(R.id.spinner).isEnabled = false }
        // 全て元に戻る場合はSpinnerを有効化する
        if(requireView().findViewById<Spinner>(R.id.spinner).selectedItemPosition == pref.getInt("fiscal",0)
            && requireView().findViewById<Spinner>(R.id.spinner0).selectedItemPosition == pref.getInt("special",2)
            && requireView().findViewById<Spinner>(R.id.spinner1).selectedItemPosition == pref.getInt("summer",5)
            && requireView().findViewById<Spinner>(R.id.spinner2).selectedItemPosition == pref.getInt("winter",11)) {
            // Example: stored start 3, user picks 5 and then 3 again with the bonus spinners
            // untouched; the second callback finds all four equal and unlocks them.
            spEnable()
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    fun onTapSave() {
        // 保存データのロード
        val pref = PreferenceManager.getDefaultSharedPreferences(activity as Context)
        val edit = pref.edit()
        // 年度データの調整（月送り・書き込み）
        val currentMonth = pref.getInt("fiscal",0) + 1
        val nextMonth = requireView().findViewById<Spinner>(R.id.spinner).selectedItemPosition + 1
        if(currentMonth < nextMonth) {
            dataPaddingAndShift(true, nextMonth-currentMonth)
        }
        else if (currentMonth > nextMonth) {
            dataPaddingAndShift(false, nextMonth-currentMonth)
        }
        else { Log.d(TAG,"年度開始月の変更なし") }

        // sharedPreferencesへの保存処理
        edit.putInt("fiscal",requireView().findViewById<Spinner>(R.id.spinner).selectedItemPosition)
        // All values are written together by apply after the shift, since dataPaddingAndShift and
        // createReport must still read the old stored start month.
        edit.putInt("special",requireView().findViewById<Spinner>(R.id.spinner0).selectedItemPosition)
        edit.putInt("summer",requireView().findViewById<Spinner>(R.id.spinner1).selectedItemPosition)
        edit.putInt("winter",requireView().findViewById<Spinner>(R.id.spinner2).selectedItemPosition)
        // An emptied field stores the default label instead of an empty string.
        edit.putString("BONUS0",if(requireView().findViewById<EditText>(R.id.bonus0).text.toString() == "") getString(R.string.row14) else requireView().findViewById<EditText>(R.id.bonus0).text.toString()
        )
        edit.putString("BONUS1",if(requireView().findViewById<EditText>(R.id.bonus1).text.toString() == "") getString(R.string.row17) else requireView().findViewById<EditText>(R.id.bonus1).text.toString()
        )
        edit.putString("BONUS2",if(requireView().findViewById<EditText>(R.id.bonus2).text.toString() == "") getString(R.string.row23) else requireView().findViewById<EditText>(R.id.bonus2).text.toString()
        )
        edit.apply()
    }

    // 年度データの調整（月送り・データの書き込み）
    private fun dataPaddingAndShift(mode: Boolean, markpoint: Int) {
        // 全レポートを年順に取得
        val tempRealm = Realm.getDefaultInstance()
        // mode is true when the start moves later (markpoint above 0) and false when it moves
        // earlier (below 0). Sorting by year makes first() and last() the earliest and latest
        // years.
        val allReport = tempRealm.where(Report::class.java).findAll().sort("year")
        // （レポートが存在しない場合にはスキップ）
        if(allReport.isEmpty()) {
            tempRealm.close()
            return
        }
        // 保存データのロード
        val pref = PreferenceManager.getDefaultSharedPreferences(activity as Context)
        val currentStartMonth = pref.getInt("fiscal",0)
        val bonusMonths = arrayOf(
            pref.getInt("special",2), pref.getInt("summer",5), pref.getInt("winter",11)
        )
        // 先頭と末尾のレポートの年（nullの場合は0）
        var low = allReport.first()?.year?:0
        // If the earliest year is 1958 or the latest is 2118, the shift stops with nothing created
        // or moved.
        var high = allReport.last()?.year?:0
        // 先頭年が1958年または末尾年が2118年の場合は処理中止
        if(low == 1958 || high == 2118) { tempRealm.close(); return }
        // 繰り上げなら先頭年の前年、繰り下げなら末尾年の翌年のレコードを作成
        createReport(if(mode) { low-1 } else { high+1 }, Math.abs(markpoint), mode, low, high)
        if(low <= high) {
            for (yr in low..high) {
                // Months 0 to 11 are regular months; 12 to 14 are the three bonus records.
                val targetYearReport = tempRealm.where(Report::class.java).equalTo("year",yr).sort("month").findAll()
                // レポートがない場合、0-14月のレポートを作成
                if (targetYearReport.isEmpty()) {
                    // A year with no records gets all 15 months, which are not rotated.
                    for (mn in 0..14) {
                        // Each id is the current maximum plus one, looked up again per record; an
                        // empty table gives 0, so the first id is 1.
                        val lastId = tempRealm?.where(Report::class.java)?.max("id")?.toLong() ?: 0L
                        tempRealm.executeTransaction { tempRealm.createObject(Report::class.java, lastId + 1).apply{ year = yr;month = mn} }
                    }
                }
                // レポートがある場合、0-11月のレポートの月をずらす
                else {
                    for (report in targetYearReport) {
                        // 12-14（賞与）は対象外
                        if( 11 < report.month) { continue }
                        // Months rotate down by markpoint: with 3, month 5 becomes 2 and month 1
                        // becomes 10; with -3, month 10 becomes 1 and month 2 becomes 5.
                        val newMonth = (report.month - markpoint + 12) % 12
                        tempRealm.executeTransaction { report.month = newMonth }
                    }
                }
            }
        }
        // 12-14（賞与）のレポート
        val bonusReports = tempRealm.where(Report::class.java).between("month", 12, 14).findAll()
        // After rotation, the wrapped months are still in the wrong year, so they are moved across
        // all years, padding records included.
        if(mode) {   // 繰り上げる場合に・・・
            // 12-markpoint～11月のレポートを前年へ移動
            val shiftedReports = tempRealm.where(Report::class.java).between("month", 12-markpoint, 11).findAll()
            // With markpoint 3, months 9 to 11 (formerly 0 to 2) go to the year before; the
            // padding records placed at high+1 in that range end up at high.
            for (report in shiftedReports) { tempRealm.executeTransaction { report.year -= 1 } }
            // 12-14のうち、支給月がcurrentStartMonthからcurrentStartMonth+markpoint未満のものを前年へ移動
            for (report in bonusReports) {
                // Months 12, 13 and 14 map to the stored special, summer and winter pay months,
                // not to the spinner values.
                val payMonth = bonusMonths[report.month - 12]
                // A bonus paid from the old start up to, but excluding, old start plus markpoint
                // moves back a year. For example, with old start 0 and markpoint 3, a bonus paid
                // in month 2 moves and one paid in month 5 stays.
                if(currentStartMonth <= payMonth && payMonth < currentStartMonth + markpoint) { tempRealm.executeTransaction { report.year -= 1 } }
            }
        }
        else {  // 繰り下げる時に・・・
            // 0～-markpoint-1月のレポートを翌年へ移動
            val shiftedReports = tempRealm.where(Report::class.java).between("month", 0, -markpoint-1).findAll()
            // Mirror case: with markpoint -3, months 0 to 2 (formerly 9 to 11) move to the next
            // year; padding records at low-1 in that range end up at low.
            for (report in shiftedReports) { tempRealm.executeTransaction { report.year += 1 } }
            // 12-14のうち、支給月がcurrentStartMonth+markpointからcurrentStartMonth未満のものを翌年へ移動
            for (report in bonusReports) {
                val payMonth = bonusMonths[report.month - 12]
                // markpoint is negative here, so with old start 5 and markpoint -3, bonuses paid
                // in months 2 to 4 move forward a year.
                if(currentStartMonth + markpoint <= payMonth && payMonth < currentStartMonth) { tempRealm.executeTransaction { report.year += 1 } }
            }
        }
        tempRealm.close()
    }

    /**
     * previousYear is low-1 in mode true and high+1 in mode false, and markpoint arrives as its
     * absolute value. Each record gets the year it must hold before dataPaddingAndShift moves it
     * by one year.
     */
    private fun createReport(previousYear: Int, markpoint: Int, mode: Boolean, low: Int, high: Int) {
        val tempRealm = Realm.getDefaultInstance()

        // 保存データのロード
        val pref = PreferenceManager.getDefaultSharedPreferences(activity as Context)
        val currentStartMonth = pref.getInt("fiscal",0)
        val bonusMonths = arrayOf(
            pref.getInt("special",2), pref.getInt("summer",5), pref.getInt("winter",11)
        )
        // create new records
        for (mn in 0..14) {
            val lastId = tempRealm?.where(Report::class.java)?.max("id")?.toLong() ?: 0L
            tempRealm.executeTransaction {
                tempRealm.createObject(Report::class.java, lastId + 1).apply {
                    if (mode) {
                        // 12-markpoint未満はpreviousYear、11月まではhigh+1
                        if (mn < 12 - markpoint) {
                            // Mode true, markpoint 3: months 0 to 8 go to low-1 and stay there.
                            year = previousYear;month=mn
                        } else if (mn < 12) {
                            // Months 9 to 11 start at high+1 and are later moved back to high.
                            year = high + 1;month=mn
                        } else {
                            // Uses the same pay-month test as dataPaddingAndShift, so a bonus it
                            // later moves back starts one year later.
                            year = if (currentStartMonth <= bonusMonths[mn - 12] && bonusMonths[mn - 12] < currentStartMonth+markpoint) high+1 else previousYear
                            month = mn
                        }
                    } else {
                        // markpoint未満はlow-1、11月まではpreviousYear
                        if (mn < markpoint) {
                            // Mode false, markpoint 3: months 0 to 2 start at low-1 and are later
                            // moved forward to low; months 3 to 11 stay at high+1.
                            year = low - 1;month=mn
                        } else if (mn < 12) {
                            year = previousYear;month=mn
                        } else {
                            // A bonus paid from old start minus markpoint up to, but excluding,
                            // old start begins at low-1 and is later moved to low; the rest stay
                            // at high+1.
                            year = if (currentStartMonth-markpoint <= bonusMonths[mn - 12] && bonusMonths[mn - 12] < currentStartMonth) low - 1 else previousYear;month=mn
                        }
                    }
                }
            }
        }
        tempRealm.close()
    }
}
