/*
 * Shows fifteen swipeable pages for one year's report and opens input dialogs for the page on
 * screen. The pages are twelve months plus three bonus pages. onCreate reads the report id from
 * the intent and loads that Report from Realm; its year feeds the pager adapter and its month
 * picks the starting page. From then on currentPosition follows each page change and drives the
 * title, the card-refresh callbacks and the edit menu. The single Realm instance opened in
 * onCreate serves every lookup and is closed in onDestroy.
 */
package com.dradano.gehaltverwalter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import io.realm.Realm
import io.realm.RealmResults
import java.util.Calendar

class ActivityInput : AppCompatActivity(),
        PlusInputDialog.NoticeDialogListener,
        MinusInputDialog.NoticeDialogListener,
        MemoInputDialog.NoticeDialogListener,
        WorkInputDialog.NoticeDialogListener,
        SelectEditDialog.NoticeDialogListener,
        FragmentReportMonthly.OnFragmentInteractionListener {

    private var mAdView: AdView? = null
    /**
     * Pager index of the page on screen, 0 to 14. It is kept in step by onPageSelected and read as
     * the month index by card updates and the edit menu.
     */
    private var currentPosition: Int = 0
    private lateinit var realm: Realm
    private lateinit var sectionsPagerAdapter: MonthlyPagerAdapter
    /**
     * Id from the "ID" extra, -1 when absent. A missing report makes the lookup in onCreate return
     * null and the !! throw.
     */
    private var reportId: Long = -1L
    /**
     * These getters run findViewById on every access; nothing is cached.
     */
    private val adAreaInput: FrameLayout get() = findViewById(R.id.adAreaInput)
    private val monthlyPager: ViewPager get() = findViewById(R.id.monthlyPager)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(appTheme(this, true))
        setContentView(R.layout.activity_input)
        // Ads load only when the caller did not pass PREMIUM as true.
        if (!intent.getBooleanExtra("PREMIUM", false)) {
            mAdView = admobLoad(applicationContext, getString(R.string.banner_month))
            mAdView?.setAdListener(object : AdListener() {
                override fun onAdOpened() {
                    // Opening an ad sets the activity result to RESULT_OK for the caller.
                    setResult(Activity.RESULT_OK, Intent())
                }
            })
            adAreaInput.addView(mAdView)
        }

        realm = Realm.getDefaultInstance()
        reportId = intent.getLongExtra("ID", -1)
        val report: Report? = realm.where<Report>(Report::class.java)
                .equalTo("id", reportId)
                .findFirst()
        // The report must exist; a missing id throws here before the pager is set up.
        title = titleCreate(report!!.year, report.month)
        sectionsPagerAdapter = MonthlyPagerAdapter(supportFragmentManager, this, report.year)
        monthlyPager.adapter = sectionsPagerAdapter
        // Report.month is used directly as the page index, so it must lie in 0..14 to match a
        // page.
        monthlyPager.currentItem = report.month
        currentPosition = report.month
        monthlyPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Only selection is handled. currentPosition must change here before any dialog
                // callback or menu action reads it.
                currentPosition = position
                title = titleCreate(report.year, position)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

    override fun onDestroy() {
        //Realmを閉じる
        realm.close()
        // Ad teardown order: remove the view, clear the listener, then destroy the AdView. The
        // listener is an anonymous object that calls setResult on this activity.
        adAreaInput.removeAllViews()
        mAdView?.setAdListener(null)
        mAdView?.destroy()
        mAdView = null
        super.onDestroy()
    }

    //タイトルを作成
    fun titleCreate(y: Int, m: Int): String {
        // Months are counted from the fiscal start stored under "fiscal". For example, fiscal 3
        // and page 10 give 13, so the year goes up by one and the month becomes 1. Calendar treats
        // 1 as February because its months are zero-based.
        val sp = PreferenceManager.getDefaultSharedPreferences(this@ActivityInput)
        val fiscal = sp.getInt("fiscal", 0)
        val cal = Calendar.getInstance()

        var y2 = y
        var m2 = fiscal + m
        if (m2 >= 12) y2++
        m2 %= 12

        // Pages 12 to 14 show the bonus names saved in preferences, falling back to built-in
        // strings. Any other index gives an empty title; the y2 and m2 values are only used for
        // 0..11.
        return when (m) {
            in 0..11 -> {
                // Day 1 is valid in every month, and FORMAT_NO_MONTH_DAY hides it, so only month
                // and year appear.
                cal.set(y2, m2, 1)
                DateUtils.formatDateTime(this@ActivityInput, cal.timeInMillis, DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_MONTH_DAY)
            }
            12 -> {
                sp.getString("BONUS0", getString(R.string.row14)) ?: getString(R.string.row14)
            }
            13 -> {
                sp.getString("BONUS1", getString(R.string.row17)) ?: getString(R.string.row17)
            }
            14 -> {
                sp.getString("BONUS2", getString(R.string.row23)) ?: getString(R.string.row23)
            }
            else -> ""
        }
    }

    //表示中のフラグメントのカードを更新
    override fun setPlusCard() {
        // Only the fragment of the page on screen is refreshed, and only if it is a
        // FragmentReportMonthly.
        val frag = sectionsPagerAdapter.findFragmentByPosition(monthlyPager, currentPosition)
        if (frag is FragmentReportMonthly) frag.setPlusCard()
    }

    override fun setMinusCard() {
        val frag = sectionsPagerAdapter.findFragmentByPosition(monthlyPager, currentPosition)
        if (frag is FragmentReportMonthly) frag.setMinusCard()
    }

    override fun setWorkCard() {
        val frag = sectionsPagerAdapter.findFragmentByPosition(monthlyPager, currentPosition)
        if (frag is FragmentReportMonthly) frag.setWorkCard()
    }

    override fun setMemoCard(memo: String) {
        val frag = sectionsPagerAdapter.findFragmentByPosition(monthlyPager, currentPosition)
        if (frag is FragmentReportMonthly) frag.setMemoCard(memo)
    }

    /**
     * Finds the report by year and month. It opens the plus dialog only if such a report exists
     * and at least one item with id below 16 is switched on; otherwise it returns without any
     * feedback.
     */
    override fun plusEdit(year: Int, month: Int) {
        //月指定オブジェクトを取得する。
        val report: Report? = realm.where<Report>(Report::class.java)
                .equalTo("year", year)
                .equalTo("month", month)
                .findFirst()
        //項目設定が一つもない場合はスルー
        val rs: RealmResults<Item> = realm.where<Item>(Item::class.java)
                .lessThan("id", 16)
                .equalTo("isOn", true)
                .findAll()
        if (report == null || rs.size == 0) return

        // IllegalStateException is caught so that a show the fragment manager rejects, such as
        // after state was saved, only prints a stack trace.
        try {
            val fragDialog = PlusInputDialog()
            val args = Bundle()
            args.putLong("REPORT_ID", report.id)
            fragDialog.arguments = args
            fragDialog.show(supportFragmentManager, "INPUT_PLUS_DIALOG")
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }

    }

    /**
     * Same flow as plusEdit, but it checks items with id above 15, so the two item sets split at
     * 16.
     */
    override fun minusEdit(year: Int, month: Int) {
        //月指定オブジェクトを取得する。
        val report: Report? = realm.where<Report>(Report::class.java)
                .equalTo("year", year)
                .equalTo("month", month)
                .findFirst()
        //項目設定が一つもない場合はスルー
        val rs: RealmResults<Item> = realm.where<Item>(Item::class.java)
                .greaterThan("id", 15)
                .equalTo("isOn", true)
                .findAll()
        if (report == null || rs.size == 0) return

        try {
            val fragDialog = MinusInputDialog()
            val args = Bundle()
            args.putLong("REPORT_ID", report.id)
            fragDialog.arguments = args
            fragDialog.show(supportFragmentManager, "INPUT_MINUS_DIALOG")
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }

    }

    /**
     * No item check here, unlike plusEdit and minusEdit; only a missing report skips the dialog.
     */
    override fun workEdit(year: Int, month: Int) {
        //月指定オブジェクトを取得する。
        val report: Report? = realm.where<Report>(Report::class.java)
                .equalTo("year", year)
                .equalTo("month", month)
                .findFirst()
        if (report != null)
            try {
                val fragDialog = WorkInputDialog()
                val args = Bundle()
                args.putLong("REPORT_ID", report.id)
                fragDialog.arguments = args
                fragDialog.show(supportFragmentManager, "INPUT_WORK_DIALOG")
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
    }

    override fun memoEdit(year: Int, month: Int) {
        //月指定オブジェクトを取得する。
        val report: Report? = realm.where<Report>(Report::class.java)
                .equalTo("year", year).equalTo("month", month).findFirst()
        // Like workEdit, the dialog receives only the report id and loads the memo itself.
        if (report != null)
            try {
                val fragDialog = MemoInputDialog()
                val args = Bundle()
                args.putLong("REPORT_ID", report.id)
                fragDialog.arguments = args
                fragDialog.show(supportFragmentManager, "INPUT_MEMO_DIALOG")
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.input, menu)
        return true
    }

    /**
     * FragmentPagerAdapter with BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the visible page's
     * fragment reaches the resumed state.
     */
    inner class MonthlyPagerAdapter(fm: FragmentManager, val context: Context, val year: Int) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * position is passed on as the month index, so pages 12 to 14 receive the bonus indices.
         */
        override fun getItem(position: Int): FragmentReportMonthly {
            // getItem is called to instantiate the fragment for the given page.
            return FragmentReportMonthly.newInstance(year, position)
        }

        override fun getCount(): Int {
            // Twelve month pages plus three bonus pages; titleCreate and the card callbacks assume
            // this count.
            return 15
        }

        /**
         * instantiateItem returns the fragment the FragmentManager already holds for this page, or
         * creates one through getItem. Callers therefore reach the live page fragment rather than
         * a detached copy.
         */
        fun findFragmentByPosition(viewPager: ViewPager, position: Int): Fragment {
            return instantiateItem(viewPager, position) as Fragment
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.menu_edit) {
            //月指定オブジェクトを取得する。
            val report: Report? = realm.where<Report>(Report::class.java)
                    .equalTo("id", reportId).findFirst()
            val fragDialog = SelectEditDialog()
            val args = Bundle()
            // YEAR falls back to -1 if the report is gone. MONTH is the page index, so it can be
            // 12 to 14 on bonus pages rather than a calendar month.
            args.putInt("YEAR", report?.year ?: -1)
            args.putInt("MONTH", currentPosition)
            fragDialog.arguments = args
            fragDialog.show(supportFragmentManager, "SELECT_EDIT_DIALOG")
            return true
        } else if (id == R.id.menu_hint) {
            val fragDialog = DialogHint()
            val args = Bundle()
            args.putString("title", getString(R.string.hint))
            // The key "meg" carries the hint body text that DialogHint displays.
            args.putString("meg", getString(R.string.hint_meg_input))
            fragDialog.arguments = args
            fragDialog.show(supportFragmentManager, "HINT_DIALOG")
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Constant tag string for this activity.
         */
        const val TAG = "A_Input"
    }
}
