/*
 * Runs a settings screen with four tabbed pages in a ViewPager: two FragmentItemName pages
 * (created with true and false), a FragmentItemService page and a FragmentItemExtra page. Dialog
 * callbacks and toolbar actions are passed to the right page through
 * SettingPagerAdapter.findFragmentByPosition, mostly to the page in currentPosition. Saving runs
 * SaveAsyncTask in three steps. First, each page that has been opened saves on the main thread.
 * Then every Report's payment, deduction and net totals are recalculated in Realm on a background
 * thread. Finally the extra page is re-enabled and the progress bar hidden. onDestroy waits for a
 * save still in progress.
 */
package com.dradano.gehaltverwalter

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.ads.AdView
import com.google.android.material.tabs.TabLayout

import io.realm.Realm

/**
 * 設定画面 [AppCompatActivity]
 */
class ActivitySetting : AppCompatActivity(),
  DialogEditItem.NoticeDialogListener, DialogEditService.NoticeDialogListener {
  /**
   * Set in onCreate. Every page lookup goes through it, so any lookup before onCreate throws for
   * an uninitialized lateinit.
   */
  private lateinit var sectionsPagerAdapter: SettingPagerAdapter

  /**
   * Starts at 0 to match the pager's initial currentItem and changes only in onPageSelected. The
   * menu actions use it to choose their target page.
   */
  private var currentPosition = 0 // position of visible page

  private var mAdView: AdView? = null
  /**
   * Holds the most recent save task. It is replaced on each save tap, and onDestroy waits only on
   * this one.
   */
  private var saveTask: SaveAsyncTask? = null

  // 遅延ロード対策
  var opened = arrayOf(true, false, false, false) // 未オープンならfalse

  // Debug ****************************************************************
  companion object {
    const val TAG = "A_Setting"

    fun logD(msg: String) {
    }
  }

  // Listener Interface ****************************************************************
  override fun rowUpdate(position: Int, name: String, unit: Int) { // FragmentItemService
    // A position of -1 is only logged and no page is updated.
    if (position == -1) {
      logD("RecyclerView　エラー発生")
    } else {
      val pager = findViewById<ViewPager>(R.id.settingPager)
      // Page 2 is the FragmentItemService page created in getItem.
      val fragView = sectionsPagerAdapter.findFragmentByPosition(pager, 2)
      if (fragView is FragmentItemService) { // 型指定しているので必要ない
        fragView.rowUpdate(position, name, unit)
      }
    }
  }

  override fun rowUpdate(position: Int, name: String, value: Int, isPlus: Boolean) { // FragmentItemName
    if (position == -1) {
      logD("RecyclerView　エラー発生")
    } else {
      // The flag picks the page: true goes to page 0, built with newInstance(true), and false goes
      // to page 1, built with newInstance(false).
      if (isPlus) {
        val pager = findViewById<ViewPager>(R.id.settingPager)
        val fragView = sectionsPagerAdapter.findFragmentByPosition(pager, 0)
        if (fragView is FragmentItemName) { // 型指定はしているので必要ない
          fragView.rowUpdate(position, name, value)
        }
      } else {
        val pager = findViewById<ViewPager>(R.id.settingPager)
        val fragView = sectionsPagerAdapter.findFragmentByPosition(pager, 1)
        if (fragView is FragmentItemName) { // 型指定はしているので必要ない
          fragView.rowUpdate(position, name, value)
        }
      }
    }
  }

  // Activity ****************************************************************
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The theme is applied before setContentView so the inflated views use it.
    setTheme(appTheme(this, true))
    setContentView(R.layout.activity_setting)

    // Without the PREMIUM extra the banner is created and mAdView stays non-null. With it, mAdView
    // remains null and onDestroy skips destroy.
    if (!intent.getBooleanExtra("PREMIUM", false)) {
      // 画面回転時に再生成される
      mAdView = admobLoad(applicationContext, getString(R.string.banner_file)) // non null
      findViewById<FrameLayout>(R.id.adAreaSetting).addView(mAdView)
    }

    // Create the adapter that will return a fragment[position] for each of the four
    val context = this@ActivitySetting
    sectionsPagerAdapter = SettingPagerAdapter(supportFragmentManager, context)

    // Set up the ViewPager with the section adapter.
    val viewPager = findViewById<ViewPager>(R.id.settingPager)
    with(viewPager) {
      adapter = sectionsPagerAdapter
      currentItem = 0 // default
      // With four pages, a limit of 3 keeps every other page within range of any position. Page
      // lookups can therefore find fragments that were already built.
      offscreenPageLimit = 3
      addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled
          (position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageSelected(position: Int) {
          currentPosition = position
          // A page is marked the first time it is selected. Page 0 starts as true because it is
          // shown first. The save step only calls onTapSave on marked pages.
          opened[currentPosition] = true
        }
      })
    }
    // Tab labels come from getPageTitle.
    findViewById<TabLayout>(R.id.tablayoutSetting).setupWithViewPager(viewPager)
  }

  override fun onDestroy() { // Activityの破棄
    // The bar is hidden only by onPostExecute on this thread, so the wait is for doInBackground
    if (findViewById<ProgressBar>(R.id.pBarItemSetting).visibility == View.VISIBLE) {
      logD("Wait for finish to save")
      // get blocks the main thread until doInBackground returns.
      saveTask?.get()
      saveTask?.cancel(false) // onPostExecute would reach the destroyed pages; onCancelled runs instead
    }
    super.onDestroy()
    // The banner is removed from its container before destroy is called on it.
    findViewById<FrameLayout>(R.id.adAreaSetting).removeAllViews()
    mAdView?.destroy()
  }

  // 【Toolbar menu】 ****************************************************************
  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.setting, menu)
    val context = this@ActivitySetting
    val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
    // Theme values 0 to 2 pick an accent colour. Any other value falls back to black.
    val color = when (sharedPref.getInt(getString(R.string.theme), 0)) {
      0 -> R.color.colorAccentDefault
      1 -> R.color.colorAccentFryxell
      2 -> R.color.colorAccentCranach
      else -> android.R.color.black
    }
    // Only the submenu of the item at index 3 is tinted. Its icons get SRC_ATOP, so the colour
    // replaces their drawn pixels.
    menu.getItem(3)?.subMenu?.let {
      (0 until it.size()).forEach { pos ->
        it.getItem(pos)?.let { item ->
          item.icon?.colorFilter =
            PorterDuffColorFilter(
              ContextCompat.getColor(context, color),
              PorterDuff.Mode.SRC_ATOP
            )
        }
      }
    }
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
  R.id.menu_flip -> {
    val pager = findViewById<ViewPager>(R.id.settingPager)
    val fragView = sectionsPagerAdapter.findFragmentByPosition(pager, currentPosition)
    // Flip applies only to pages 0 to 2. On page 3 nothing happens, but the item still counts as
    // handled.
    when (currentPosition) {
      0 -> if (fragView is FragmentItemName) { // 型指定はしているので不要
        fragView.flipRow()
      }
      1 -> if (fragView is FragmentItemName) { // 型指定はしているので不要
        fragView.flipRow()
      }
      2 -> if (fragView is FragmentItemService) { // 型指定したので不要
        fragView.flipRow()
      }
    }
    true
  }
  R.id.menu_on, R.id.menu_off -> {
    // One branch serves both items. The flag is true for menu_on and false for menu_off.
    val isOn = item.itemId == R.id.menu_on
    val pager = findViewById<ViewPager>(R.id.settingPager)
    val fragView = sectionsPagerAdapter.findFragmentByPosition(pager, currentPosition)
    when (currentPosition) {
      0 -> if (fragView is FragmentItemName) { // 型指定はしているので不要
        fragView.all(isOn)
      }
      1 -> if (fragView is FragmentItemName) { // 型指定はしているので不要
        fragView.all(isOn)
      }
      2 -> if (fragView is FragmentItemService) { // 型指定したので不要
        fragView.all(isOn)
      }
    }
    true
  }
  R.id.menu_default -> {
    val pager = findViewById<ViewPager>(R.id.settingPager)
    val fragView = sectionsPagerAdapter.findFragmentByPosition(pager, currentPosition)
    when (currentPosition) {
      0 -> if (fragView is FragmentItemName) { // 型指定はしているので不要
        fragView.resetRow()
      }
      1 -> if (fragView is FragmentItemName) { // 型指定はしているので不要
        fragView.resetRow()
      }
      2 -> if (fragView is FragmentItemService) { // 型指定したので不要
        fragView.resetRow()
      }
      // Page 3 reacts only to this default action, through resetText instead of resetRow.
      3 -> if (fragView is FragmentItemExtra) { // 型指定したので不要
        fragView.resetText()
      }
    }
    true
  }
  R.id.menu_save -> {
    val context = this@ActivitySetting
    saveTask = SaveAsyncTask(context).apply { execute() }
    // RESULT_OK is set straight away, without waiting for the save task to finish.
    setResult(RESULT_OK, Intent(context, ActivityMain::class.java))
    true
  }
  R.id.menu_hint -> {
    val hint = DialogHint().apply {
      arguments = Bundle().apply {
        putString("title", getString(R.string.hint))
        putString("meg", getString(R.string.hint_meg_setting))
      }
    }
    hint.show(supportFragmentManager, "HINT_DIALOG")
    true
  }
  else -> super.onOptionsItemSelected(item)
}

  // ****************************************************************
  inner class SettingPagerAdapter(fm: FragmentManager, val context: Context) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment = when (position) {
      0 -> FragmentItemName.newInstance(true)
      1 -> FragmentItemName.newInstance(false)
      2 -> FragmentItemService.newInstance(0)
      3 -> FragmentItemExtra.newInstance()
      else -> Fragment()
    }

    /**
     * instantiateItem returns the fragment already added for this pager and position if there is
     * one. Otherwise it builds one through getItem.
     */
    fun findFragmentByPosition(viewPager: ViewPager, position: Int) =
      instantiateItem(viewPager, position) as Fragment

    override fun getCount(): Int = 4

    /**
     * tab_arr is indexed by position, so it needs at least getCount() entries.
     */
    override fun getPageTitle(position: Int): CharSequence =
      resources.getStringArray(R.array.tab_arr)[position]
  }

  inner class SaveAsyncTask(private val context: Context) : AsyncTask<Void, Int, Void?>() {
    override fun onPreExecute() { // Main Thread ****************************************************************
      val pBar = findViewById<ProgressBar>(R.id.pBarItemSetting)
      // onDestroy checks this visibility to tell whether a save is still running.
      pBar.visibility = View.VISIBLE

      // ViewPager, its fragments and their views are touched only here on the Main Thread

      val viewPagerSetting = findViewById<ViewPager>(R.id.settingPager)

      val incomePage = sectionsPagerAdapter.findFragmentByPosition(viewPagerSetting, 0) // 支給
      val deductionPage = sectionsPagerAdapter.findFragmentByPosition(viewPagerSetting, 1) // 控除
      val servicePage = sectionsPagerAdapter.findFragmentByPosition(viewPagerSetting, 2) // 公団
      val extraPage = sectionsPagerAdapter.findFragmentByPosition(viewPagerSetting, 3) // 拠出

      // Each page saves only if it is of the expected type and has been opened.
      if (incomePage is FragmentItemName && opened[0]) {
        incomePage.onTapSave()
      }
      if (deductionPage is FragmentItemName && opened[1]) {
        deductionPage.onTapSave()
      }
      if (servicePage is FragmentItemService && opened[2]) {
        servicePage.onTapSave()
      }
      if (extraPage is FragmentItemExtra && opened[3]) {
        extraPage.onTapSave()
      }
    }

    override fun doInBackground(vararg param: Void?): Void? { // Other Thread ************
      // use closes this thread's Realm instance once the recalculation ends.
      Realm.getDefaultInstance().use { realm ->
        val yearList = realm.where(Report::class.java)
          .sort("year").findAll()
        // Items with id below 16 are the ones added to payment, in id order.
        val paidList = realm.where(Item::class.java)
          .lessThan("id", 16)
          .sort("id").findAll()
        // Items with id 16 or above are the ones added to deduction, in id order.
        val deductList = realm.where(Item::class.java)
          .greaterThan("id", 15)
          .sort("id").findAll()

        // With no reports nothing is recalculated. Otherwise every year from the first to the last
        // sorted year is queried, and a year without reports matches nothing.
        if (yearList.size != 0) {
          // Recalculate the totals of every report from the first to the last year
          for (year in yearList.first()?.year!!..yearList.last()?.year!!) {
            realm.where(Report::class.java).equalTo("year", year).findAll()
              .forEach { report ->
                var payment = 0
                var deduct = 0
                // Index i of these arrays lines up with the i-th sorted item. Only items whose
                // isOn is set are counted. For example, counted paid values 200000 and 30000
                // against a counted deduction of 40000 give payment 230000, deduction 40000 and
                // net 190000.
                val pArray = pRecordFetch(report)
                val mArray = mRecordFetch(report)

                (0 until 16).forEach { i -> // ～16
                  paidList[i]?.let { paid -> if (paid.isOn) { payment += pArray[i] } }
                  deductList[i]?.let { minus -> if (minus.isOn) { deduct += mArray[i] } }
                }
                // Each report is written in its own transaction, so the totals of reports finished
                // earlier stay stored even if a later one fails.
                realm.executeTransaction {
                  report.payment = payment
                  report.deduction = deduct
                  report.net = payment - deduct
                }
              }
          }
        }
      }
      return null
    }

    override fun onPostExecute(result: Void?) { // Main Thread ****************************************************************
      val viewPagerSetting = findViewById<ViewPager>(R.id.settingPager)
      val extraPage = sectionsPagerAdapter.findFragmentByPosition(viewPagerSetting, 3) // 拠出
      // Like the save step, the extra page is touched only if it has been opened.
      if (extraPage is FragmentItemExtra && opened[3]) {
        extraPage.spEnable()
      }
      Toast.makeText(context, R.string.item_name_changed, Toast.LENGTH_SHORT).show()
      val pBar = findViewById<ProgressBar>(R.id.pBarItemSetting)
      // Hiding the bar here is what onDestroy relies on to tell that the save is done.
      pBar.visibility = View.INVISIBLE
    }
  }
}
