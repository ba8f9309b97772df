/*
 * Shows a salary summary built from stored Report records, for either one year or an inclusive
 * range of years. It fills three card lists (income items, deduction items and service or
 * attendance counters) with summed values, and draws a line chart of net, income and deduction per
 * month or per year. The fragment's arguments and currency settings are read in onCreate. The
 * Realm instance and item queries are opened in onCreateView. onViewCreated builds card rows for
 * enabled items, then boardUpdate fills their values and setLineChart configures the chart before
 * calling setLineData. The Realm instance is closed again in onDestroyView.
 */
package com.dradano.gehaltverwalter

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.YAxisValueFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.utils.ColorTemplate
import io.realm.Realm
import io.realm.RealmResults
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Number of income and deduction slots; it matches the sixteen payment0..paymentF and
 * deduction0..deductionF fields summed in boardUpdate.
 */
private const val numRow: Int = 16
/**
 * Number of service slots; boardUpdate sizes its day and time totals and its service texts by it.
 */
private const val numSer: Int = 10

class FragmentSummary : Fragment(), View.OnLongClickListener {

    companion object {
        const val TAG = "FragmentSummary"

        @JvmStatic
        fun newInstance(year1: Int, year2: Int, isAll: Boolean): FragmentSummary {
            return FragmentSummary().apply {
                arguments = Bundle().apply {
                    putInt(ARG_PARAM1, year1)
                    putInt(ARG_PARAM2, year2)
                    putBoolean(ARG_PARAM3, isAll)
                }
            }
        }
    }

    private var year1 = 0
    private var year2 = 0
    private var isAll = false
    private var listener: OnFragmentInteractionListener? = null

    /**
     * Opened in onCreateView and closed in onDestroyView; every query and the live RealmResults
     * below depend on it being open.
     */
    private lateinit var realm: Realm
    /**
     * Income items have ids below 16 and deduction items ids above 15; both lists are sorted by
     * id, so position i is the i-th slot of its kind.
     */
    private lateinit var pItems: RealmResults<Item>
    private lateinit var mItems: RealmResults<Item>
    private lateinit var sItems: RealmResults<Dienst>

    private lateinit var pCardAdapter: CardAdapter
    private lateinit var mCardAdapter: CardAdapter
    private lateinit var sCardAdapter: CardAdapter

    private lateinit var locale: Locale
    /**
     * Precision passed to the format resource and to the listener along with the locale.
     */
    private var digit = 0
    /**
     * Stored amounts are integers and are divided by this before display; if it is 100, a stored
     * 12345 shows as 123.45.
     */
    private var divisor = 0f
    private lateinit var strIncome: Array<String>
    private lateinit var strDeduction: Array<String>
    private lateinit var strService: Array<String>

    private val colorSet = arrayOf(ColorTemplate.COLORFUL_COLORS[0], ColorTemplate.COLORFUL_COLORS[1], ColorTemplate.COLORFUL_COLORS[2])
    private var check0 = Array(numRow) { false }
    private var check1 = Array(numRow) { false }
    /**
     * Each getter looks the view up again on every access through requireView, so it throws while
     * no view exists, before onCreateView returns or after the view is destroyed.
     */
    private val pRecycler: RecyclerView get() = requireView().findViewById(R.id.pRecycler)
    private val mRecycler: RecyclerView get() = requireView().findViewById(R.id.mRecycler)
    private val sRecycler: RecyclerView get() = requireView().findViewById(R.id.sRecycler)
    private val pView: View get() = requireView().findViewById(R.id.pView)
    private val mView: View get() = requireView().findViewById(R.id.mView)
    private val sView: View get() = requireView().findViewById(R.id.sView)
    private val plus0: TextView get() = requireView().findViewById(R.id.plus0)
    private val minus0: TextView get() = requireView().findViewById(R.id.minus0)
    private val lineChart: LineChart get() = requireView().findViewById(R.id.lineChart)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            year1 = it.getInt(ARG_PARAM1)
            year2 = it.getInt(ARG_PARAM2)
            isAll = it.getBoolean(ARG_PARAM3)
        }

        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        // The currency choice is stored under the key given by the currency string resource,
        // defaulting to 0; the same key is read again in boardUpdate to pick the formatter.
        val localeAndDigit = getLocaleAndDigit(pref.getInt(context?.getString(R.string.currency), 0))
        locale = localeAndDigit.first
        digit = localeAndDigit.second
        divisor = localeAndDigit.third.toFloat()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        realm = Realm.getDefaultInstance()
        // The queries are made here rather than in onCreate because each view creation opens its
        // own Realm instance.
        pItems = realm.where(Item::class.java).lessThan("id", 16).sort("id").findAll()
        mItems = realm.where(Item::class.java).greaterThan("id", 15).sort("id").findAll()
        sItems = realm.where(Dienst::class.java).sort("id").findAll()

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_summary, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        strIncome = resources.getStringArray(R.array.income_arr)
        strDeduction = resources.getStringArray(R.array.deduction_arr)
        strService = resources.getStringArray(R.array.service_arr)
        val incomeRows = ArrayList<CardRow>()
        val deductionRows = ArrayList<CardRow>()
        val serviceRows = ArrayList<CardRow>()

        // Expects each item query to hold at least numRow rows, and sItems at least numSer, since
        // positions are read directly.
        for (i in 0 until numRow) {
            check0[i] = pItems[i]?.isOn ?: false
            check1[i] = mItems[i]?.isOn ?: false
            // A row's line is its item id, falling back to its position, and it picks the entry of
            // detailPayment shown in it; the value stays 0 and the text empty until boardUpdate
            // fills them.
            if (pItems[i]?.isOn == true) incomeRows.add(CardRow(pItems[i]?.id?.toInt() ?: i, pItems[i]?.name ?: strIncome[i], 0, ""))
            // Subtracting 20 turns a deduction id into its index in detailDeduction, so indexes
            // fall within 0..15 only when deduction ids run from 20 to 35; the i + 20 fallback
            // gives line i.
            if (mItems[i]?.isOn == true) deductionRows.add(CardRow((mItems[i]?.id?.toInt() ?: (i + 20)) - 20, mItems[i]?.name ?: strDeduction[i], 0, ""))
        }
        for (i in 0 until numSer) {
            if (sItems[i]?.isOn == true) serviceRows.add(CardRow(sItems[i]?.id?.toInt() ?: i, sItems[i]?.name ?: strService[i], 0, ""))
        }

        pCardAdapter = CardAdapter(incomeRows)
        pRecycler.apply {
            adapter = pCardAdapter
            layoutManager = LinearLayoutManager(context)
            setHasFixedSize(true)
        }
        mCardAdapter = CardAdapter(deductionRows)
        mRecycler.apply {
            adapter = mCardAdapter
            layoutManager = LinearLayoutManager(context)
            setHasFixedSize(true)
        }
        sCardAdapter = CardAdapter(serviceRows)
        sRecycler.apply {
            adapter = sCardAdapter
            layoutManager = LinearLayoutManager(context)
            setHasFixedSize(true)
        }
        // Must run after all three adapters exist, because it writes sums straight into their
        // dataSets.
        boardUpdate()
        setLineChart()
        pView.setOnLongClickListener(this)
        mView.setOnLongClickListener(this)
        sView.setOnLongClickListener(this)
    }

    /**
     * Long press on the income or deduction card opens ActivitySubSummary with parallel name and
     * raw value arrays of the rows shown, plus the title and PREMIUM flag of the hosting activity;
     * the service card only logs. Returning true consumes the press.
     */
    override fun onLongClick(v: View): Boolean {
        if (v == pView || v == mView) {
            val pName = Array(pCardAdapter.dataSet.size) { pCardAdapter.dataSet[it].name }
            val pWert = IntArray(pCardAdapter.dataSet.size) { pCardAdapter.dataSet[it].value }
            val mName = Array(mCardAdapter.dataSet.size) { mCardAdapter.dataSet[it].name }
            val mWert = IntArray(mCardAdapter.dataSet.size) { mCardAdapter.dataSet[it].value }

            val intent = Intent(activity, ActivitySubSummary::class.java)
            intent.putExtra("TITLE", activity?.title)
            intent.putExtra("PREMIUM", activity?.intent?.getBooleanExtra("PREMIUM", false))
            intent.putExtra("pName", pName)
            intent.putExtra("pWert", pWert)
            intent.putExtra("mName", mName)
            intent.putExtra("mWert", mWert)
            startActivity(intent)
        } else if (v == sView) {
            Log.d(TAG, "特に処理なし")
        }
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with Realm.getDefaultInstance in onCreateView; the live results must not be read
        // after this.
        realm.close()
    }

    /**
     * Sums every matching report into totals, per-item sums and service counters, then writes them
     * into the card rows and the listener. When EX_SWITCH is off, reports with month 12 or above,
     * the extra payments, are left out; between includes both years.
     */
    fun boardUpdate() {
        val pref = PreferenceManager.getDefaultSharedPreferences(activity)
        val exSwitch = pref.getBoolean("EX_SWITCH", true)

        val summary = IntArray(3) {0} //net, payment, deduction
        val detailPayment = IntArray(numRow) {0}
        val detailDeduction = IntArray(numRow) {0}
        // Unit 0 counters are summed as days. Unit 1 counters are split into hours and minutes so
        // minutes can carry over later.
        val totalDays = IntArray(numSer) { 0 }    //出勤(日)
        val totalTimesH = IntArray(numSer) { 0 }    //出勤(時間)
        val totalTimesM = IntArray(numSer) { 0 }    //出勤(分)
        val results = if (isAll && exSwitch) {
            realm.where(Report::class.java).between("year", year1, year2).findAll()
        } else if (isAll && !exSwitch) {
            realm.where(Report::class.java).between("year", year1, year2).lessThan("month", 12).findAll()
        } else if (!isAll && exSwitch) {
            realm.where(Report::class.java).equalTo("year", year1).findAll()
        } else {
            realm.where(Report::class.java).equalTo("year", year1).lessThan("month", 12).findAll()
        }

        for (result in results) {
            summary[0] += result.net
            summary[1] += result.payment
            summary[2] += result.deduction
            detailPayment[0] += result.payment0
            detailPayment[1] += result.payment1
            detailPayment[2] += result.payment2
            detailPayment[3] += result.payment3
            detailPayment[4] += result.payment4
            detailPayment[5] += result.payment5
            detailPayment[6] += result.payment6
            detailPayment[7] += result.payment7
            detailPayment[8] += result.payment8
            detailPayment[9] += result.payment9
            detailPayment[10] += result.paymentA
            detailPayment[11] += result.paymentB
            detailPayment[12] += result.paymentC
            detailPayment[13] += result.paymentD
            detailPayment[14] += result.paymentE
            detailPayment[15] += result.paymentF
            detailDeduction[0] += result.deduction0
            detailDeduction[1] += result.deduction1
            detailDeduction[2] += result.deduction2
            detailDeduction[3] += result.deduction3
            detailDeduction[4] += result.deduction4
            detailDeduction[5] += result.deduction5
            detailDeduction[6] += result.deduction6
            detailDeduction[7] += result.deduction7
            detailDeduction[8] += result.deduction8
            detailDeduction[9] += result.deduction9
            detailDeduction[10] += result.deductionA
            detailDeduction[11] += result.deductionB
            detailDeduction[12] += result.deductionC
            detailDeduction[13] += result.deductionD
            detailDeduction[14] += result.deductionE
            detailDeduction[15] += result.deductionF
            // The returned values are read at position j, the same position as the service item in
            // sItems.
            val sRecArr = sRecordFetch(result)
            for ((j, sItem) in sItems.withIndex()) {
                when(sItem.unit) {
                    0 -> totalDays[j] += sRecArr[j]
                    1 -> {
                        // A time value is read as hours times 100 plus minutes, so 130 adds 1 hour
                        // and 30 minutes; other units are ignored.
                        totalTimesH[j] += sRecArr[j] / 100
                        totalTimesM[j] += sRecArr[j] % 100
                    }
                }
            }
        }
        // The format resource takes digit as its argument and yields the pattern used for every
        // amount below.
        val format = resources.getString(R.string.format, digit)
        val formatter = NumberFormat.getCurrencyInstance(locale)
        // The net total goes to the hosting activity, already divided, with the locale and digit
        // for its own formatting.
        listener?.setNet(summary[0].toDouble() / divisor, locale, digit)
        val currencyCode = pref.getInt(getString(R.string.currency), 0)

        // Currency codes -2 and -1 use the plain number pattern; every other code uses the
        // locale's currency formatter.
        when (currencyCode) {
            -2, -1   -> {
                plus0.text = String.format(locale, format, summary[1].toDouble() / divisor)
                minus0.text = String.format(locale, format, summary[2].toDouble() / divisor)
            }
            else        -> {
                plus0.text = formatter.format(summary[1].toDouble() / divisor)
                minus0.text = formatter.format(summary[2].toDouble() / divisor)
            }
        }

        for (row in pCardAdapter.dataSet) {
            // The raw sum is kept in value so onLongClick can pass it on as pWert/mWert.
            row.value = detailPayment[row.line]
            row.formatted = String.format(locale, format, detailPayment[row.line].toDouble() / divisor)
        }
        for (row in mCardAdapter.dataSet) {
            row.value = detailDeduction[row.line]
            row.formatted = String.format(locale, format, detailDeduction[row.line].toDouble() / divisor)
        }
        // Texts are indexed by position in sItems but read back by row.line, the service id, so
        // they line up when ids equal positions.
        val serviceTexts = Array(numSer) { "" }
        for ((i, sItem) in sItems.withIndex()) {
            if (sItem.isOn) serviceTexts[i] = when(sItem.unit) {
                // Day counters are summed in tenths, so a total of 15 shows as 1.5 days.
                0    -> String.format(getString(R.string.days), totalDays[i].toFloat() / 10f)
                // Surplus minutes carry into hours: 2 h plus 75 m shows as 3 h 15 m.
                1    -> String.format(getString(R.string.hours), totalTimesH[i]+(totalTimesM[i]/60), totalTimesM[i]%60)
                else -> ""
            }
        }
        for (row in sCardAdapter.dataSet) row.formatted = serviceTexts[row.line]

        // The rows were changed in place, so each adapter must be told to rebind.
        pCardAdapter.notifyDataSetChanged()
        mCardAdapter.notifyDataSetChanged()
        sCardAdapter.notifyDataSetChanged()
    }


    /**
     * Builds the chart's x labels and three series, net, income and deduction, either one point
     * per year of the range or one point per fiscal month of a single year.
     */
    fun setLineData() {
        val pref = PreferenceManager.getDefaultSharedPreferences(activity)
        val exSwitch = pref.getBoolean("EX_SWITCH", true)
        val monthArr = Array(12) {""}
        val cal = Calendar.getInstance()
        val start = pref.getInt("fiscal", 0)

        // month labels shifted by the fiscal year start
        for (i in monthArr.indices) {
            // Only the abbreviated month name is formatted, so the fixed year does not matter;
            // with fiscal start 3, label 0 is calendar month 3, which is April since Calendar
            // months count from 0.
            cal.set(2018, ((12 + i) + start) % 12, 1)
            monthArr[i] = DateUtils.formatDateTime(context, cal.timeInMillis, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_MONTH_DAY or DateUtils.FORMAT_ABBREV_MONTH or DateUtils.FORMAT_NO_YEAR)
        }

        // For one year results[m] is the report of month m; the loop below relies on it for
        // results[j] and results[k + 12].
        val results =if (isAll) realm.where(Report::class.java).between("year", year1, year2).findAll()
            else monthReports(realm, year1)

        val xVals = ArrayList<String>()
        // A range is labelled by year; a single year by its twelve shifted month labels.
        if (isAll) for (i in year1..year2) { xVals.add(i.toString()) } else for (i in monthArr.indices) {
            xVals.add(monthArr[i])
        }

        val yMoneyVals = arrayOf(java.util.ArrayList<Entry>(), java.util.ArrayList<Entry>(), java.util.ArrayList<Entry>())
        if (isAll) {
            // Each year is queried again and summed, and its point sits at x index i - year1, so
            // year1 is at 0.
            for (i in year1..year2) {
                val r = when(exSwitch) {
                    true  -> realm.where(Report::class.java).equalTo("year", i).findAll()
                    false -> realm.where(Report::class.java).equalTo("year", i).lessThan("month", 12).findAll()
                }
                val result = intArrayOf(0, 0, 0)
                for (row in r) {
                    result[0] += row.net
                    result[1] += row.payment
                    result[2] += row.deduction
                }
                for (k in result.indices) yMoneyVals[k].add(Entry(result[k].toFloat() / divisor, i-year1))
            }
        } else {
            // extra payments (special, summer, winter) are stored as months 12..14
            val relativeMonth = intArrayOf(
                ((pref.getInt("special", 2) - start) + 12) % 12,
                ((pref.getInt("summer", 5)  - start) + 12) % 12,
                ((pref.getInt("winter", 11) - start) + 12) % 12
            )
            // j is both the chart position and the index into results for the regular month.
            for (j in 0..11) {
                var exTotal = 0
                var exPay = 0
                var exDeduction = 0
                for (k in 0..2) {
                    // An extra payment is added to the month it falls in, relative to the fiscal
                    // start: special 2 with start 3 gives (2 - 3 + 12) % 12 = 11, the last
                    // position. Report k + 12 holds extra k.
                    if (exSwitch && j == relativeMonth[k]) {
                        exPay += results[k + 12]?.payment ?: 0
                        exDeduction += results[k + 12]?.deduction ?: 0
                        exTotal+= results[k + 12]?.net ?: 0
                    }
                }

                // A month without a report adds no point, so any extra amounts matched to it are
                // not plotted either.
                results[j]?.let {
                    yMoneyVals[0].add(Entry(((it.net + exTotal).toFloat() / divisor), j)) //列(List)
                    yMoneyVals[1].add(Entry(((it.payment + exPay).toFloat() / divisor), j)) //列(List)
                    yMoneyVals[2].add(Entry(((it.deduction + exDeduction).toFloat() / divisor), j)) //列(List)
                }
            }
        }

        val dataSets = java.util.ArrayList<ILineDataSet>()
        val yMoneys = java.util.ArrayList<LineDataSet>()
        val strText = arrayOf(getString(R.string.text_net), getString(R.string.text_income), getString(R.string.text_deduction))

        // Series order net, income, deduction matches strText, colorSet and the sums in
        // yMoneyVals; all use the left axis.
        for (i in 0 until 3) {
            yMoneys.add(LineDataSet(yMoneyVals[i], strText[i]))
            yMoneys[i].axisDependency = YAxis.AxisDependency.LEFT
            yMoneys[i].color = colorSet[i]
            yMoneys[i].setCircleColor(colorSet[i])
            yMoneys[i].lineWidth = 2f
            yMoneys[i].circleRadius = 2.5f
            yMoneys[i].isHighlightEnabled = false
            yMoneys[i].setDrawCircleHole(false)
            dataSets.add(yMoneys[i])
        }

        // Point values are hidden; the axis and legend carry the numbers.
        val data = LineData(xVals, dataSets)
        data.setDrawValues(false)
        lineChart.setData(data)
        // Forces a redraw so the new data appears without waiting for another layout pass.
        lineChart.invalidate()

        val yLegend = lineChart.legend
        yLegend.form = Legend.LegendForm.LINE
        yLegend.textSize = 11f
        yLegend.textColor = Color.BLACK
        yLegend.position = Legend.LegendPosition.BELOW_CHART_LEFT
        yLegend.setWordWrapEnabled(true)
    }

    /**
     * Sets the chart's fixed appearance once per view, then loads the data; setLineData can be
     * called again later to reload.
     */
    private fun setLineChart() {
        lineChart.apply {
            setDescription("")
            setNoDataTextDescription("You need to provide data for the chart.")
            setExtraOffsets(5f, 10f, 5f, 5f)

            // enable touch gestures
            setTouchEnabled(true)

            setDrawGridBackground(false)

            // if disabled, scaling can be done on x- and y-axis separately
            setPinchZoom(true)
        }

        lineChart.xAxis.apply {
            textSize = 9f
            textColor = Color.BLACK
            position = XAxis.XAxisPosition.BOTTOM
            setSpaceBetweenLabels(0) //ラベルの間隔(xAxisなので)
        }

        lineChart.axisLeft.apply {
            textColor = Color.BLACK
            // Pins the y axis at zero so negative sums fall below the visible range.
            setAxisMinValue(0f) //常にy=0スタート
            setDrawGridLines(true)
            setDrawZeroLine(true)
            setGranularityEnabled(true)
            // Labels are rounded to whole units with grouping separators, so 1234.6 shows as
            // "1,235" in an English locale.
            valueFormatter = YAxisValueFormatter { value, _ -> String.format(locale, "%,d", value.roundToInt()) }
        }

        // Every series uses the left axis, so the right one is not drawn.
        lineChart.axisRight.isEnabled = false
        setLineData()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the interface, since boardUpdate sends the net total to it; any
        // other host makes the fragment throw on attach.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so a later boardUpdate skips setNet instead of calling into an activity that is
        // gone.
        listener = null
    }


    /**
     * Receives the net total already divided by the currency divisor, with the locale and digit to
     * format it.
     */
    interface OnFragmentInteractionListener {
        fun setNet(net: Double, locale: Locale, digit: Int)
    }

}
