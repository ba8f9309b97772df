/*
 * Shows salary data for one year, or a range of years when ALL is set, as three swipeable pages:
 * an income chart, a summary and a deduction chart. The year range comes from intent extras and is
 * handed to each page fragment through GraphPagerAdapter. FragmentSummary reports the net amount
 * back through setNet, which fills the net title. The menu switch flips the EX_SWITCH preference
 * and then asks every page fragment to rebuild its charts, and a banner ad is added unless PREMIUM
 * is passed.
 */
package com.dradano.gehaltverwalter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.material.tabs.TabLayout

import java.text.NumberFormat
import java.util.Locale

class ActivityGraph : AppCompatActivity(), FragmentSummary.OnFragmentInteractionListener {
    /**
     * Mirrors the selected page. It starts at 1 because the pager opens on the summary page, and
     * onPageSelected updates it.
     */
    private var currentPosition: Int = 1

    /**
     * Called by FragmentSummary through OnFragmentInteractionListener. If the currency preference
     * is missing it reads as 0 and takes the currency branch.
     */
    override fun setNet(net: Double, locale: Locale, digit: Int) {
        // Bei -1 oder -2 wird mit fester Stellenzahl statt als Währung formatiert.
        val currency = PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(R.string.currency), 0)
        if(currency == -2 || currency == -1 ){
            // The format resource is filled with digit to build a pattern, and net is then
            // formatted with that pattern in the given locale, so no currency symbol appears.
            val format = getString(R.string.format, digit)
            findViewById<TextView>(R.id.netTitle).text =
                getString(R.string.netTitle, format.format(locale, net))
        }else{
            // The symbol and rounding come from the locale alone, not from the stored currency
            // value.
            val currencyFormat = NumberFormat.getCurrencyInstance(locale)
            findViewById<TextView>(R.id.netTitle).text =
                getString(R.string.netTitle, currencyFormat.format(net))
        }
    }

    private var mAdView: AdView? = null
    private lateinit var sectionsPagerAdapter: GraphPagerAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(appTheme(this, true))
        setContentView(R.layout.activity_graph)
        //-----------Banner-------------//
        if (!intent.getBooleanExtra("PREMIUM", false)) {
            mAdView = admobLoad(applicationContext, getString(R.string.banner_graph))
            mAdView?.adListener = object : AdListener() {
                override fun onAdOpened() {
                    // The caller gets RESULT_OK once the user opens the ad.
                    setResult(Activity.RESULT_OK, Intent())
                }
            }
            findViewById<FrameLayout>(R.id.adAreaGraph).addView(mAdView)
        }
        //---------Banner-End-----------//

        val year1 = intent.getIntExtra("YEAR1", 0)
        val year2 = intent.getIntExtra("YEAR2", 0)
        val isAll = intent.getBooleanExtra("ALL", false)
        title = if (isAll) "${getString(R.string.graph_title)} $year1 - $year2" // Ganze Daten
        else "${getString(R.string.graph_title)} $year1" // Jahr 1

        // ViewPager erstellen 
        sectionsPagerAdapter = GraphPagerAdapter(supportFragmentManager, this, year1, year2, isAll)
        // The adapter must be attached before currentItem is set, or the pager has no pages to
        // select.
        findViewById<ViewPager>(R.id.graphPager).adapter = sectionsPagerAdapter
        // Mit der Zusammenfassung starten
        findViewById<ViewPager>(R.id.graphPager).currentItem = 1
        // With three pages, a limit of 2 keeps both neighbours of any page alive. This lets
        // findFragmentByPosition reach existing fragments instead of creating new ones.
        findViewById<ViewPager>(R.id.graphPager).offscreenPageLimit = 2 // Alle drei Seiten geladen halten

        findViewById<ViewPager>(R.id.graphPager).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                currentPosition = position
            }
        })

        findViewById<TabLayout>(R.id.tablayoutGraph).setupWithViewPager(findViewById(R.id.graphPager))
    }


    inner class GraphPagerAdapter(
        fm: FragmentManager, val context: Context, private val year1: Int,
        private val year2: Int, private val isAll: Boolean
    ) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getCount() = 3

        override fun getItem(position: Int): Fragment {
            return when (position) {
                // Positions 0 and 2 share FragmentChart, and isPlus picks income (true) or
                // deductions (false).
                0 -> FragmentChart.newInstance(year1, year2, isAll, isPlus = true)
                1 -> FragmentSummary.newInstance(year1, year2, isAll)
                2 -> FragmentChart.newInstance(year1, year2, isAll, isPlus = false)
                else -> Fragment()
            }
        }

        /**
         * instantiateItem returns the fragment the FragmentManager already holds for this
         * position, and calls getItem only if none exists. The cast assumes getItem never returns
         * a non-Fragment.
         */
        fun findFragmentByPosition(viewPager: ViewPager, position: Int): Fragment {
            return instantiateItem(viewPager, position) as Fragment
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                0 -> context.getString(R.string.text_income)
                1 -> context.getString(R.string.summary)
                2 -> context.getString(R.string.text_deduction)
                else -> super.getPageTitle(position) ?: ""
            }
        }
    }

    /**
     * Only the first menu item's icon is changed, to show the EX_SWITCH state. A missing
     * preference counts as on.
     */
    private fun menu(menu: Menu) {
        val isON = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("EX_SWITCH", true)

        (0 until menu.size()).forEach { index ->
            val item = menu.getItem(index)
            item.icon = if (index == 0) ContextCompat.getDrawable(
                this,
                if (isON) R.drawable.ic_menu_on else R.drawable.ic_menu_off
            ) else item.icon
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // The ad view is detached and its listener cleared before destroy, so the view holds no
        // reference to this activity.
        findViewById<FrameLayout>(R.id.adAreaGraph).removeAllViews()
        mAdView?.adListener = null
        mAdView?.destroy()
        mAdView = null
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.graph, menu)
        menu(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Info
            R.id.menu_info -> {
                DialogHint().apply {
                    arguments = Bundle().apply {
                        putString("title", getString(R.string.hint))
                        putString("meg", getString(R.string.hint_meg_graph))
                    }
                }.show(supportFragmentManager, "HINT_DIALOG")
                true
            }
            R.id.menu_switch -> {
                // The icon shows the state after the toggle, so it is chosen from the opposite of
                // the current value.
                val isON = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("EX_SWITCH", true)
                item.icon =
                    ContextCompat.getDrawable(
                        this,
                        if (isON) R.drawable.ic_menu_off else R.drawable.ic_menu_on
                    )
                // commit writes synchronously, so the new value is stored before the fragments
                // below redraw.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("EX_SWITCH", !isON).commit()

                val incomeChart =
                    sectionsPagerAdapter.findFragmentByPosition(findViewById(R.id.graphPager), 0)
                val summary =
                    sectionsPagerAdapter.findFragmentByPosition(findViewById(R.id.graphPager), 1)
                val deductionChart =
                    sectionsPagerAdapter.findFragmentByPosition(findViewById(R.id.graphPager), 2)

                // The type checks skip any position whose fragment is not the expected class,
                // instead of throwing.
                if (incomeChart is FragmentChart) {
                    incomeChart.setPieData()
                    incomeChart.setBarData()
                    incomeChart.setLineData()
                }
                // The summary redraws its line data and its board, not the pie or bar data.
                if (summary is FragmentSummary) {
                    summary.setLineData()
                    summary.boardUpdate()
                }

                if (deductionChart is FragmentChart) {
                    deductionChart.setPieData()
                    deductionChart.setBarData()
                    deductionChart.setLineData()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)

        }
    }

    companion object {
        /**
         * Constant log tag for this activity.
         */
        const val TAG = "A_Graph"
    }


}
