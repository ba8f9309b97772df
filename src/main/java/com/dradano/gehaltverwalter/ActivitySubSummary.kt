/*
 * Lists named income and deduction amounts, received as intent extras, in an expandable list, and
 * totals only the rows the user switches on. Amounts are kept as integers and divided by a
 * currency divisor only for display. onCreate reads the currency settings, builds SubSection and
 * SubRow data, binds it to SubAdapter and expands every group. Child clicks and the menu actions
 * change the rows' isOn flags in adapter.list, then redraw and call subTotalUpdate. The banner ad
 * is shown only for non-premium users and is torn down in onDestroy.
 */
package com.dradano.gehaltverwalter

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.AdView
import java.util.Locale

class ActivitySubSummary : AppCompatActivity() {
//                               Variablen
  private lateinit var locale: Locale
  /**
   * digit is passed into the format string resource, and divisor turns the stored integers into
   * displayed amounts.
   */
  private var digit: Int = 0
  private var divisor: Float = 0f
  /**
   * Subtotals are in stored integer units and are rebuilt from scratch on each update.
   */
  private var pSubTotal: Int = 0
  private var mSubTotal: Int = 0
  private var mAdView: AdView? = null
  private lateinit var adapter: SubAdapter

  companion object {
    const val TAG = "A_SubSummary"
  }

//                               ANDROID
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setTheme(appTheme(context = this, true))
    setContentView(R.layout.activity_sub_summary)
    this.title = intent.getStringExtra("TITLE")

    //                         Zahlenformat
    val activePrefs = PreferenceManager.getDefaultSharedPreferences(this)
    val currencyIndex = activePrefs.getInt(this.getString(R.string.currency), 0)
    val (currencyLocale, currencyDigit, currencyDivisor) = getLocaleAndDigit(currencyIndex)
    locale = currencyLocale
    digit = currencyDigit
    divisor = currencyDivisor.toFloat()


    //                            AdMOB
    if (!intent.getBooleanExtra("PREMIUM", false)) {
      // The ad loads only when the PREMIUM extra is false or missing.
      mAdView = admobLoad(applicationContext, getString(R.string.banner_sub))
      findViewById<FrameLayout>(R.id.adSpaceSub).addView(mAdView)
    }


    //                         Daten für die Datenstruktur einlesen
    val group = arrayOf<String>(
      getString(R.string.text_income),
      getString(R.string.text_deduction)
    )

    // The name and value arrays line up by index: index 0 holds income and index 1 holds
    // deductions, and row i pairs name[outer][i] with value[outer][i]. The !! operators throw if
    // an extra is missing.
    val name = arrayOf(
      intent.getStringArrayExtra("pName"),
      intent.getStringArrayExtra("mName")
    )

    val value = arrayOf(
      intent.getIntArrayExtra("pWert"),
      intent.getIntArrayExtra("mWert")
    )

    val format = getString(R.string.format, digit)
    // A stored value of 12345 with divisor 100 becomes 123.45 before locale formatting.
    val valFormat: Array<Array<String>> = arrayOf(
      value[0]!!.map { String.format(locale, format, it.toDouble() / divisor) }
        .toTypedArray(),
      value[1]!!.map { String.format(locale, format, it.toDouble() / divisor) }
        .toTypedArray()
    )


    //                          Datenstruktur füllen
    val data = mutableListOf<SubSection>()
    for (outer in 0..1) {
      val inner = mutableListOf<SubRow>()
      for (i in name[outer]!!.indices) {
        // Every row starts switched off, so the first totals are zero.
        inner.add(SubRow(name[outer]!![i], value[outer]!![i], valFormat[outer][i], false))
      }
      data.add(SubSection(group[outer], inner))
    }


    adapter = SubAdapter(data)
    //                         Adapter an View binden
    findViewById<ExpandableListView>(R.id.elvSub).setAdapter(adapter)


    //                            Expandieren
    // All groups start expanded, and group clicks are consumed so they cannot collapse.
    for (i in 0 until adapter.groupCount) {
      findViewById<ExpandableListView>(R.id.elvSub).expandGroup(i)
    }


    //                          Bedienelemente
    findViewById<ExpandableListView>(R.id.elvSub).setOnGroupClickListener { _, _, _, _ -> true }
    // Tapping a row toggles its isOn flag, then redraws the list and recomputes the totals.
    findViewById<ExpandableListView>(R.id.elvSub).setOnChildClickListener { _, _, groupPosition, childPosition, _ ->
      adapter.list[groupPosition].subRows[childPosition].isOn =
        !adapter.list[groupPosition].subRows[childPosition].isOn
      adapter.notifyDataSetChanged()
      subTotalUpdate()
      return@setOnChildClickListener true
    }

    // This first call shows the zero totals before any row is toggled.
    subTotalUpdate()
  }

  override fun onDestroy() {
    super.onDestroy()
    // The ad view is detached before it is destroyed.
    findViewById<FrameLayout>(R.id.adSpaceSub).removeAllViews()
    mAdView?.destroy()
  }

//                               Zwischensummen erneuern
  private fun subTotalUpdate() {
    // Both totals are reset first, or each update would add onto the previous sums.
    pSubTotal = 0
    mSubTotal = 0
    for (r in adapter.list[0].subRows) {
      if (r.isOn) {
        pSubTotal += r.value
      }
    }
    for (r in adapter.list[1].subRows) {
      if (r.isOn) {
        mSubTotal += r.value
      }
    }
    val format = getString(R.string.format, digit)
    findViewById<TextView>(R.id.pTotal).text =
      String.format(locale, format, pSubTotal.toDouble() / divisor)
    findViewById<TextView>(R.id.mTotal).text =
      String.format(locale, format, mSubTotal.toDouble() / divisor)
    // The net figure is income minus deductions, for example (250000 - 80000) / 100 = 1700.
    findViewById<TextView>(R.id.nTotal).text =
      String.format(locale, format, (pSubTotal - mSubTotal).toDouble() / divisor)
  }


//                               Menü (u.a. Indexe)
  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.sub, menu)
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    // Index 0 of adapter.list is the income section and index 1 is the deductions section.
    val pRef = adapter.list[0].subRows
    val mRef = adapter.list[1].subRows
    when (item.itemId) {
      R.id.menu_reset -> {
        for (r in pRef) r.isOn = false
        for (r in mRef) r.isOn = false
      }
      R.id.menu_flip -> {
        // Flip inverts every row, so the switched-on and switched-off rows swap places.
        for (r in pRef) r.isOn = !r.isOn
        for (r in mRef) r.isOn = !r.isOn
      }
      else -> super.onOptionsItemSelected(item)
    }
    // This runs after every branch, including the else branch, and true is always returned.
    adapter.notifyDataSetChanged()
    subTotalUpdate()
    return true
  }
}
