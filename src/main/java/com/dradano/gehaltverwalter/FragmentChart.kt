/*
 * Draws charts of stored payment or deduction amounts for one year or a range of years: a donut
 * chart of each item's share, a stacked bar chart, and one line chart for each selected item.
 * onCreate reads the fragment arguments and the currency settings. onCreateView opens Realm, loads
 * the 16 income and 16 deduction Item rows with their on flags, builds the charts, and runs
 * setPieChart, setBarChart and setLineChart. Each of those styles its chart and then calls its
 * data method, which sums Report fields per item, leaves out items whose flag is off, and divides
 * by the currency divisor. The Realm opened in onCreateView is closed in onDestroyView, so every
 * query must happen between those two calls.
 */
package com.dradano.gehaltverwalter

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.format.DateUtils
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.formatter.PercentFormatter
import io.realm.Realm
import io.realm.RealmResults
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToLong

/**
 * Settings come from the arguments built by newInstance. Without arguments the years stay 0 and
 * both flags stay false, so the queries look at year 0 and at the deduction side.
 */
class FragmentChart : Fragment() {

    /**
     * First and last year of the range; the year-by-year queries include both. Only year1 is used
     * when isAll is false.
     */
    private var year1 = 0
    private var year2 = 0
    /**
     * isAll gives one point per year from year1 to year2 instead of twelve monthly points for
     * year1. isPlus chooses the payment fields with check0 over the deduction fields with check1.
     */
    private var isAll = false
    private var isPlus = false
    /**
     * Both come from getLocaleAndDigit. digit fills the R.string.format pattern for the pie
     * center. Every amount on the bar and line charts, and the pie total, is divided by divisor.
     * Pie slices stay raw because they are shown as percentages.
     */
    private var digit = 0
    private var divisor = 0f
    private lateinit var locale: Locale
    /**
     * On flags of the 16 income items (check0) and the 16 deduction items (check1), indexed by
     * item position. They are copied from Realm in onCreateView before any chart is built, and an
     * item that is off is left out of every chart.
     */
    private var check0 = Array(16) { false }
    private var check1 = Array(16) { false }
    /**
     * One color per item position 0–15. Pie slices, bar stack segments and lines all take colorSet
     * at the item's position, so an item has the same color in all three charts.
     */
    private val colorSet = intArrayOf(Color.parseColor("#ff2800"),Color.parseColor("#0041ff"),
            Color.parseColor("#35a16b"),Color.parseColor("#ffd700"),Color.parseColor("#66ccff"),Color.parseColor("#663300"),
            Color.parseColor("#ff99a0"),Color.parseColor("#ff9900"),Color.parseColor("#9a0079"),Color.parseColor("#c0c0c0"),
            Color.parseColor("#00ff00"),Color.parseColor("#000080"),Color.parseColor("#faf500"),Color.parseColor("#808000"),
            Color.parseColor("#ff00ff"),Color.parseColor("#000000"))
    private lateinit var realm: Realm
    /**
     * pItems holds items with ids below 16 and mItems those with ids above 15, both sorted by id.
     * Position i in either list pairs with check flag i and with payment or deduction field i.
     */
    private lateinit var pItems: RealmResults<Item>
    private lateinit var mItems: RealmResults<Item>
    /**
     * Fallback item names from the income or deduction string array, indexed 0–15. Used when the
     * Item at that position is null.
     */
    private lateinit var xValAll: Array<String>

    private lateinit var pieChart: PieChart
    private lateinit var barChart: BarChart
    /**
     * One chart for each item whose flag is on, in item order. setLineData fills them in the same
     * order with one data set each.
     */
    private lateinit var lineCharts: Array<LineChart>

    /**
     * Runs before onCreateView, so locale, digit, divisor and xValAll are set by the time the
     * charts are styled and filled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        arguments?.let {
            year1 = it.getInt(ARG_PARAM1)
            year2 = it.getInt(ARG_PARAM2)
            isAll = it.getBoolean(ARG_PARAM3)
            isPlus = it.getBoolean(ARG_PARAM4)
        }
        // The stored currency index, 0 if unset, becomes the locale for number text, the digit
        // count for the center text and the divisor for stored integers. For example, with a
        // divisor of 100 a stored 12345 is drawn as 123.45.
        val (currencyLocale, currencyDigit, currencyDivisor) = getLocaleAndDigit(defaultPreferences.getInt(context?.getString(R.string.currency), 0))
        locale = currencyLocale
        digit = currencyDigit
        divisor = currencyDivisor.toFloat()
        xValAll = if(isPlus) resources.getStringArray(R.array.income_arr) else resources.getStringArray(R.array.deduction_arr)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_chart, container, false)
        realm = Realm.getDefaultInstance()
        // The loop below reads positions 0–15 of both lists. A null element there counts as off.
        pItems = realm.where(Item::class.java).lessThan("id", 16).sort("id").findAll()
        mItems = realm.where(Item::class.java).greaterThan("id", 15).sort("id").findAll()
        for(i in 0..15){
            check0[i] = pItems[i]?.isOn ?: false
            check1[i] = mItems[i]?.isOn ?: false
        }
        pieChart = PieChart(requireContext())
        barChart = BarChart(requireContext())
        // Sized from the flags just copied, so the number of line charts equals the number of data
        // sets setLineData builds. Both use the same flag array for the same isPlus.
        lineCharts = if(isPlus){
            Array(check0.count { it }) { LineChart(requireContext()) }
        }
        else{
            Array(check1.count { it }) { LineChart(requireContext()) }
        }
        // Each set* call styles its chart and then loads data from the open realm. These calls
        // therefore have to come after realm and the flag arrays are set.
        setPieChart()
        setBarChart()
        setLineChart()
        val listView: ListView = view.findViewById(R.id.chartListView)
        // The adapter receives the pie, bar and line charts already filled with data.
        listView.adapter = ChartAdapter(pieChart, barChart, lineCharts)

        return view
    }

    /**
     * Closes the instance opened in onCreateView. The data methods and pItems and mItems read from
     * it, so none of them may run after this point.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        realm.close()
    }

    /**
     * Sums each item's field over every Report in range into pA or mA, keeps only items with a
     * positive sum as slices, and sets the center text. Only the side chosen by isPlus is summed;
     * the other array stays all zero.
     */
    fun setPieData(){
        val defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val isExMonth = defaultPreferences.getBoolean("EX_SWITCH", true)

        //集計された収支記録をrと代入
        val r: RealmResults<Report> =
            when{
                // between includes both years. With EX_SWITCH off, only rows with month below 12
                // count. The switch defaults to on.
                isAll && isExMonth -> realm.where(Report::class.java).between("year", year1, year2).findAll()
                isAll && !isExMonth -> realm.where(Report::class.java).between("year", year1, year2).lessThan("month",12).findAll()
                !isAll && isExMonth -> realm.where(Report::class.java).equalTo("year", year1).findAll()
                else -> realm.where(Report::class.java).equalTo("year", year1).lessThan("month",12).findAll()
            }

        // 収入部分、支出部分をそれぞれ合計した配列を用意 累積収入＆累積支出
        val pA = IntArray(16, { 0 })
        // pS and mS add up the total field of each row regardless of the item flags. They feed
        // only the center text.
        var pS = 0
        val mA = IntArray(16, { 0 })
        var mS = 0

        // 各収支記録のそれぞれの項目のレコード値を順に取り出し累積する
        for(x in r) {
            if (isPlus) {
                pS += x.payment
                if(check0[0]) pA[0] += x.payment0
                if(check0[1]) pA[1] += x.payment1
                if(check0[2]) pA[2] += x.payment2
                if(check0[3]) pA[3] += x.payment3
                if(check0[4]) pA[4] += x.payment4
                if(check0[5]) pA[5] += x.payment5
                if(check0[6]) pA[6] += x.payment6
                if(check0[7]) pA[7] += x.payment7
                if(check0[8]) pA[8] += x.payment8
                if(check0[9]) pA[9] += x.payment9
                if(check0[10]) pA[10] += x.paymentA
                if(check0[11]) pA[11] += x.paymentB
                if(check0[12]) pA[12] += x.paymentC
                if(check0[13]) pA[13] += x.paymentD
                if(check0[14]) pA[14] += x.paymentE
                if(check0[15]) pA[15] += x.paymentF
            } else {
                mS += x.deduction
                if(check1[0]) mA[0] += x.deduction0
                if(check1[1]) mA[1] += x.deduction1
                if(check1[2]) mA[2] += x.deduction2
                if(check1[3]) mA[3] += x.deduction3
                if(check1[4]) mA[4] += x.deduction4
                if(check1[5]) mA[5] += x.deduction5
                if(check1[6]) mA[6] += x.deduction6
                if(check1[7]) mA[7] += x.deduction7
                if(check1[8]) mA[8] += x.deduction8
                if(check1[9]) mA[9] += x.deduction9
                if(check1[10]) mA[10] += x.deductionA
                if(check1[11]) mA[11] += x.deductionB
                if(check1[12]) mA[12] += x.deductionC
                if(check1[13]) mA[13] += x.deductionD
                if(check1[14]) mA[14] += x.deductionE
                if(check1[15]) mA[15] += x.deductionF
            }
        }
        // 円グラフ中心の文字を編集
        pieChart.centerText = generateCenterSpannableText(pS, mS)

        // 半径線の末尾の文字設定
        val xVals = ArrayList<String>()
        // それぞれの項目の値
        val yVals = ArrayList<Entry>()
        // ピースの色設定
        val colors = ArrayList<Int>()
        //項目の数だけ以下の処理を行う
        if(isPlus){
            for(i in 0..15) {
                // Zero and negative sums are skipped. An item that is off, with a sum of 0, gets
                // no slice and no legend entry, and a negative sum never reaches the chart.
                if(pA[i] > 0) {
                    val name = pItems[i]?.name ?: xValAll[i]

                    xVals.add(name)
                    // The x index is the item position i. The color list grows alongside the
                    // entries, so slice k and colors[k] belong to the same item.
                    yVals.add(Entry(pA[i].toFloat(), i))
                    colors.add(colorSet[i])
                }
            }
        }
        else{
            for(i in 0..15) {
                if(mA[i] > 0) {
                    val name = mItems[i]?.name ?: xValAll[i]

                    xVals.add(name)
                    yVals.add(Entry(mA[i].toFloat(), i))
                    colors.add(colorSet[i])
                }
            }
        }
        // 項目毎に色を割り当て
        // データセット（色設定用）
        val d = PieDataSet(yVals, "")
        d.colors = colors
        d.selectionShift = 5f
        d.valueLinePart1OffsetPercentage = 90f
        d.valueLinePart1Length = 0.35f
        d.valueLinePart2Length = 0.1f
        d.yValuePosition = PieDataSet.ValuePosition.OUTSIDE_SLICE

        // データオブジェクト
        val data = PieData(xVals, d)
        // With setUsePercentValues on, each slice is labeled with its share. For example, sums of
        // 300 and 100 are shown as 75 and 25 percent.
        data.setValueFormatter(PercentFormatter())
        data.setValueTextSize(11f)
        data.setValueTextColor(Color.BLACK)

        pieChart.data = data
        // Clears any slice highlight left from earlier data before the redraw.
        pieChart.highlightValues(null)
        pieChart.invalidate()

        // 下部に項目の色分けを表示
        val l = pieChart.legend
        // Item names appear only in this legend, because setPieChart turns off the text on slices.
        l.position = Legend.LegendPosition.BELOW_CHART_LEFT
        l.isEnabled = true
        l.textSize = 11f
        l.setWordWrapEnabled(true)
    }

    /**
     * Applies the fixed pie styling and then calls setPieData, so data is always set on a chart
     * that is already configured.
     */
    private fun setPieChart() {
        // パーセント表示
        pieChart.setUsePercentValues(true)
        // 文字説明無
        pieChart.setDescription("")
        // 余白設定
        pieChart.setExtraOffsets(10f,10f,10f,5f)
        // ドーナッツ型
        pieChart.isDrawHoleEnabled = true
        pieChart.setHoleColor(Color.WHITE)
        // The hole radius is a percentage of the pie radius. The text from
        // generateCenterSpannableText is drawn inside the hole.
        pieChart.holeRadius = 65f
        // タイトル文字の表示
        pieChart.setDrawCenterText(true)
        // ぐるぐる回転可能
        pieChart.isRotationEnabled = true
        // 選択不能モード
        pieChart.isHighlightPerTapEnabled = false
        pieChart.setDrawSliceText(false)
        setPieData()
    }

    /**
     * Builds two lines: the R.string.total title at 1.5 times size, then the chosen total at twice
     * size. The total is divided by divisor and formatted with locale and the R.string.format
     * pattern filled with digit. For example, a deduction total of 250000 with divisor 100 is
     * formatted from 2500.0.
     */
    private fun generateCenterSpannableText(plus: Int, minus: Int): CharSequence {
        val format = context?.getString(R.string.format, digit)
        //タイトル
        val sp1 = SpannableString(getString(R.string.total))
        sp1.setSpan(RelativeSizeSpan(1.5f), 0, sp1.length, 0)
        // 値の表示
        val s = if(format != null) String.format(locale, format, (if(isPlus) plus else minus).toDouble() / divisor) else null
        val sp2 = SpannableString(s)
        sp2.setSpan(RelativeSizeSpan(2f), 0, sp2.length, 0)
        //タイトルと値連結
        return TextUtils.concat(sp1 ,"\n" ,sp2)
    }

    /**
     * Fills yArr, where row 0 holds the overall total and row k (1–16) holds item k−1. Each
     * checked item's row then becomes its own LineDataSet on the matching line chart. Year mode
     * gives one point per year; month mode gives twelve points starting at the fiscal month.
     */
    fun setLineData() {
        val defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val isExMonth = defaultPreferences.getBoolean("EX_SWITCH", true)
        // それぞれの項目の月々の推移
        val xVals = ArrayList<String>()
        // Holds 17 rows: index 0 is the total and indexes 1–16 are the items, each one position
        // higher than its flag index.
        val yArr = Array(17) { ArrayList<Entry>() }

        // xValsに“yyyy年”か“MM月”を追加（項目名もセット）
        if (isAll) {
            //累積グラフ（年別）
            var cnt = 0
            for(y in year1..year2) {
                xVals.add(y.toString())
                val r = if (isExMonth) realm.where(Report::class.java).equalTo("year", y).findAll()
                        else realm.where(Report::class.java).equalTo("year", y).lessThan("month",12).findAll()

                // 収入部分、支出部分それぞれを合計した配列を用意 累積収入＆累積支出
                val A = IntArray(17, { 0 })

                //yArrに収支記録データを加えていく
                if (isPlus) {
                    //選ばれた年の収支記録を順に読み出す
                    for (x in r) {

                        A[0] += x.payment
                        if(check0[0]) A[1] += x.payment0
                        if(check0[1]) A[2] += x.payment1
                        if(check0[2]) A[3] += x.payment2
                        if(check0[3]) A[4] += x.payment3
                        if(check0[4]) A[5] += x.payment4
                        if(check0[5]) A[6] += x.payment5
                        if(check0[6]) A[7] += x.payment6
                        if(check0[7]) A[8] += x.payment7
                        if(check0[8]) A[9] += x.payment8
                        if(check0[9]) A[10] += x.payment9
                        if(check0[10]) A[11] += x.paymentA
                        if(check0[11]) A[12] += x.paymentB
                        if(check0[12]) A[13] += x.paymentC
                        if(check0[13]) A[14] += x.paymentD
                        if(check0[14]) A[15] += x.paymentE
                        if(check0[15]) A[16] += x.paymentF
                    }

                    for (j in 0..16) {
                        // Negative yearly sums are drawn as 0, which keeps every point at or above
                        // the left axis minimum of 0 set in setLineChart.
                        if(A[j] < 0) {
                            A[j] = 0
                        }
                        // それぞれの項目ごとの推移
                        yArr[j].add(Entry((A[j] / divisor), cnt))
                    }
                } else {
                    for (x in r) {
                        A[0] += x.deduction
                        if(check1[0]) A[1] += x.deduction0
                        if(check1[1]) A[2] += x.deduction1
                        if(check1[2]) A[3] += x.deduction2
                        if(check1[3]) A[4] += x.deduction3
                        if(check1[4]) A[5] += x.deduction4
                        if(check1[5]) A[6] += x.deduction5
                        if(check1[6]) A[7] += x.deduction6
                        if(check1[7]) A[8] += x.deduction7
                        if(check1[8]) A[9] += x.deduction8
                        if(check1[9]) A[10] += x.deduction9
                        if(check1[10]) A[11] += x.deductionA
                        if(check1[11]) A[12] += x.deductionB
                        if(check1[12]) A[13] += x.deductionC
                        if(check1[13]) A[14] += x.deductionD
                        if(check1[14]) A[15] += x.deductionE
                        if(check1[15]) A[16] += x.deductionF
                    }

                    for (j in 0..16) {
                        if(A[j] < 0) {
                            A[j] = 0
                        }
                        yArr[j].add(Entry((A[j] / divisor), cnt))
                    }
                }
                cnt++
            }
        } else {
            // 選ばれた年の推移を表す
            // 月別推移グラフ部分
            // 選ばれた年分の収支記録をすべて抜き出す
            val r = monthReports(realm, year1)

            // xValsに“yyyy年”か“MM月”を追加（項目名もセット）
            val fiscal = PreferenceManager.getDefaultSharedPreferences(context).getInt("fiscal", 0)
            // Turns the stored month for each of the three keys (defaults 2, 5 and 11) into a
            // column index. For example, fiscal 3 and a stored 5 give (5 − 3 + 12) % 12 = 2, and
            // column 2 is labeled month (2 + 3) % 12 = 5, so the row lands on the column showing
            // that month. Adding 12 keeps the result non-negative when the stored month is below
            // fiscal.
            val relativeMonth = Array(3) { cnt -> (defaultPreferences.getInt(arrayOf("special", "summer", "winter")[cnt], arrayOf(2, 5, 11)[cnt]) - fiscal + 12) % 12}

            // 各収支記録のそれぞれの項目のレコード値を順に取り出し累積する
            for(i in 0..11) {
                val cal = Calendar.getInstance()
                // Day 1 stops the month from rolling over when today is the 29th to 31st. The
                // fixed year is hidden by FORMAT_NO_YEAR, so only the month affects the label.
                cal.set(2018, (i + fiscal) % 12, 1)

                xVals.add(DateUtils.formatDateTime(context, cal.timeInMillis, DateUtils.FORMAT_NO_YEAR or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_MONTH_DAY or DateUtils.FORMAT_ABBREV_MONTH))

                if(isPlus){
                    // Month i is column i. A null row skips the month: it still gets its x label
                    // but no points, so the x values stay aligned with the labels.
                    val pRecord = if(r[i] != null) pRecordFetch(r[i]!!) else continue
                    //ボーナス、実月処理
                    for(j in 0..2) {
                        if (isExMonth && i == relativeMonth[j]) {
                            // The twelve regular months are rows 0–11 and the bonuses rows 12, 13
                            // and 14. Row j + 12 is added into the column that relativeMonth[j]
                            // points at, so j pairs with the "special", "summer", "winter" order.
                            // A missing row adds 0.
                            pRecord[0] += r[j + 12]?.payment0 ?: 0
                            pRecord[1] += r[j + 12]?.payment1 ?: 0
                            pRecord[2] += r[j + 12]?.payment2 ?: 0
                            pRecord[3] += r[j + 12]?.payment3 ?: 0
                            pRecord[4] += r[j + 12]?.payment4 ?: 0
                            pRecord[5] += r[j + 12]?.payment5 ?: 0
                            pRecord[6] += r[j + 12]?.payment6 ?: 0
                            pRecord[7] += r[j + 12]?.payment7 ?: 0
                            pRecord[8] += r[j + 12]?.payment8 ?: 0
                            pRecord[9] += r[j + 12]?.payment9 ?: 0
                            pRecord[10] += r[j + 12]?.paymentA ?: 0
                            pRecord[11] += r[j + 12]?.paymentB ?: 0
                            pRecord[12] += r[j + 12]?.paymentC ?: 0
                            pRecord[13] += r[j + 12]?.paymentD ?: 0
                            pRecord[14] += r[j + 12]?.paymentE ?: 0
                            pRecord[15] += r[j + 12]?.paymentF ?: 0
                        }
                    }

                    // r[i] is non-null here because a null row already took the continue above.
                    // The total in row 0 comes from the month row alone; the extra rows are added
                    // only into the per-item values.
                    yArr[0].add(Entry(r[i]!!.payment / divisor, i))
                    for(j in 0..15) {
                        if (pRecord[j] < 0) pRecord[j] = 0
                        // Negative values are clamped to 0 first. Unchecked items still get a 0
                        // point, so every row has a point at each drawn month.
                        yArr[j + 1].add(Entry(if(check0[j]) pRecord[j] / divisor else 0f, i))
                    }

                }
                else {
                    // Same steps as the payment branch, using the deduction fields and check1.
                    val mRecord = if(r[i] != null) mRecordFetch(r[i]!!) else continue
                    //ボーナス、実月処理
                    for(j in 0..2) {
                        if (isExMonth && i == relativeMonth[j]) {
                            mRecord[0] += r[j + 12]?.deduction0 ?: 0
                            mRecord[1] += r[j + 12]?.deduction1 ?: 0
                            mRecord[2] += r[j + 12]?.deduction2 ?: 0
                            mRecord[3] += r[j + 12]?.deduction3 ?: 0
                            mRecord[4] += r[j + 12]?.deduction4 ?: 0
                            mRecord[5] += r[j + 12]?.deduction5 ?: 0
                            mRecord[6] += r[j + 12]?.deduction6 ?: 0
                            mRecord[7] += r[j + 12]?.deduction7 ?: 0
                            mRecord[8] += r[j + 12]?.deduction8 ?: 0
                            mRecord[9] += r[j + 12]?.deduction9 ?: 0
                            mRecord[10] += r[j + 12]?.deductionA ?: 0
                            mRecord[11] += r[j + 12]?.deductionB ?: 0
                            mRecord[12] += r[j + 12]?.deductionC ?: 0
                            mRecord[13] += r[j + 12]?.deductionD ?: 0
                            mRecord[14] += r[j + 12]?.deductionE ?: 0
                            mRecord[15] += r[j + 12]?.deductionF ?: 0
                        }
                    }

                    yArr[0].add(Entry(r[i]!!.deduction / divisor, i))
                    for(j in 0..15) {
                        if (mRecord[j] < 0) mRecord[j] = 0
                        yArr[j + 1].add(Entry(if(check1[j]) mRecord[j] / divisor else 0f, i))
                    }
                }
            }
        }

        // それぞれのグラフの線を作成
        val dataSets = ArrayList<LineDataSet>()
        // それぞれの線を項目分seriesに加える
        for(i in 1..16) {
            if(isPlus){
                if(!check0[i - 1]) continue
                dataSets.add(LineDataSet(yArr[i], pItems[i - 1]?.name ?: xValAll[i - 1]))
            }
            else {
                if(!check1[i - 1]) continue
                dataSets.add(LineDataSet(yArr[i], mItems[i - 1]?.name ?: xValAll[i - 1]))
            }
            // Styles the set just added. Its color is the item's colorSet entry, matching its pie
            // slice and bar segment.
            with(dataSets.last()) {
                axisDependency = YAxis.AxisDependency.LEFT
                color = colorSet[i - 1]
                setCircleColor(colorSet[i - 1])
                lineWidth = 2f
                circleRadius = 2.5f
                isHighlightEnabled = false
                setDrawCircleHole(false)
            }
        }
        // LineChartのデータオブジェクト作成
        var count = 0
        // Each chart gets a single line and the shared xVals, so all line charts have the same x
        // labels.
        for(dataSet in dataSets) {
            val data = LineData(xVals, dataSet)
            data.setDrawValues(false)
            lineCharts[count].data = data
            lineCharts[count].invalidate()

            val l = lineCharts[count].legend
            l.form = Legend.LegendForm.LINE
            l.textSize = 11f
            l.textColor = Color.BLACK
            // 下部に項目の色分けを表示
            l.position = Legend.LegendPosition.BELOW_CHART_RIGHT
            l.setWordWrapEnabled(true)
            count++
        }
    }

    /**
     * Styles every line chart the same way and then calls setLineData. If no item is on,
     * lineCharts is empty and neither loop does anything.
     */
    private fun setLineChart() {
        for(lineChart in lineCharts) {
            lineChart.setDescription("")
            lineChart.setNoDataTextDescription("You need to provide data for the chart.")
            // ミニ余白設定
            lineChart.setExtraOffsets(5f, 35f, 5f, 0f)
            // タッチ可能設定
            lineChart.isTouchEnabled = true
            // グラフの背景色を白にする
            lineChart.setDrawGridBackground(false)
            // スケーリング可能。ピンチズームが個別設定可能状態
            lineChart.setPinchZoom(true)
            lineChart.isScaleEnabled = true
            // ダブルかプルズーム禁止
            lineChart.isDoubleTapToZoomEnabled = false

            // 横軸設定
            val xAxis = lineChart.xAxis
            xAxis.textSize = 9f
            xAxis.textColor = Color.BLACK
            xAxis.position = XAxis.XAxisPosition.BOTTOM
            xAxis.setSpaceBetweenLabels(0)

            // 縦軸設定（左側）
            val axisLeft = lineChart.axisLeft
            axisLeft.textColor = Color.BLACK
            // The axis starts at 0, matching the clamping of negative values in the data methods.
            axisLeft.axisMinValue = 0f
            // グラフの背景線を引くか
            axisLeft.setDrawGridLines(true)
            axisLeft.setDrawZeroLine(true)
            // 自動調整
            axisLeft.isGranularityEnabled = true
            // Labels are rounded to whole numbers with locale grouping. For example, 1234567.6
            // becomes 1,234,568 in an English locale.
            axisLeft.setValueFormatter { value, _ -> String.format(locale, "%,d", value.roundToLong()) }

            // 縦軸設定（右側）
            val axisRight = lineChart.axisRight
            axisRight.isEnabled = false
        }
        setLineData()
    }

    /**
     * Builds one stacked BarEntry per x position, holding 16 values, one per item, with unchecked
     * items at 0. Year mode gives one bar per year. Month mode gives one bar per non-null month
     * row, up to twelve.
     */
    fun setBarData(){

        val defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val isExMonth = defaultPreferences.getBoolean("EX_SWITCH", true)
        // そのグラフのx値の配列
        val xVals = ArrayList<String>()
        // それぞれのエントリオブジェクトの配列（Series）
        val yVals = ArrayList<BarEntry>()

        // xValsに“yyyy年”か“MM月”を追加（項目名もセット）
        // yValsに棒グラフのデータを追加していく
        if(isAll) {
            // 積み上げグラフ（年別）
            var cnt = 0
            for(y in year1..year2) {
                xVals.add(y.toString())
                // Uses the same row filter as setPieData: with EX_SWITCH off, only rows with month
                // below 12 count.
                val r = if(isExMonth) realm.where(Report::class.java).equalTo("year", y).findAll()
                        else realm.where(Report::class.java).equalTo("year", y).lessThan("month",12).findAll()
                // そのグラフのy値の配列
                val A = IntArray(16) { 0 }

                for(x in 0 until r.size) {
                    // A null element adds nothing to the year's sums.
                    r[x]?.apply{
                        if (isPlus) {
                            A[0] += if(check0[0]) payment0 else 0
                            A[1] += if(check0[1]) payment1 else 0
                            A[2] += if(check0[2]) payment2 else 0
                            A[3] += if(check0[3]) payment3 else 0
                            A[4] += if(check0[4]) payment4 else 0
                            A[5] += if(check0[5]) payment5 else 0
                            A[6] += if(check0[6]) payment6 else 0
                            A[7] += if(check0[7]) payment7 else 0
                            A[8] += if(check0[8]) payment8 else 0
                            A[9] += if(check0[9]) payment9 else 0
                            A[10] += if(check0[10]) paymentA else 0
                            A[11] += if(check0[11]) paymentB else 0
                            A[12] += if(check0[12]) paymentC else 0
                            A[13] += if(check0[13]) paymentD else 0
                            A[14] += if(check0[14]) paymentE else 0
                            A[15] += if(check0[15]) paymentF else 0
                        } else {
                            A[0] += if(check1[0]) deduction0 else 0
                            A[1] += if(check1[1]) deduction1 else 0
                            A[2] += if(check1[2]) deduction2 else 0
                            A[3] += if(check1[3]) deduction3 else 0
                            A[4] += if(check1[4]) deduction4 else 0
                            A[5] += if(check1[5]) deduction5 else 0
                            A[6] += if(check1[6]) deduction6 else 0
                            A[7] += if(check1[7]) deduction7 else 0
                            A[8] += if(check1[8]) deduction8 else 0
                            A[9] += if(check1[9]) deduction9 else 0
                            A[10] += if(check1[10]) deductionA else 0
                            A[11] += if(check1[11]) deductionB else 0
                            A[12] += if(check1[12]) deductionC else 0
                            A[13] += if(check1[13]) deductionD else 0
                            A[14] += if(check1[14]) deductionE else 0
                            A[15] += if(check1[15]) deductionF else 0
                        }
                    }
                }

                //一つ一つ項目のマイナスチェックその1
                for(i in 0..15) {
                    // Clamped before dividing, so no stack holds a negative segment below the axis
                    // minimum of 0.
                    if(A[i] < 0) {
                        A[i] = 0
                    }
                }

                //項目のfloat値の配列
                val fA = FloatArray(16) { 0f }

                for(i in 0..15) {
                    fA[i] = A[i] / divisor
                }

                // エントリーオブジェクト作成
                yVals.add(BarEntry(fA, cnt))
                // The next year's bar gets the next x index, matching its label position in xVals.
                cnt++
            }
        } else {
            // 積み上げグラフ(月別)
            // 選ばれた年分のデータを抜き出す
            val r = monthReports(realm, year1)

            val fiscal = defaultPreferences.getInt("fiscal", 0)
            val relativeMonth = Array(3) { cnt -> (defaultPreferences.getInt(arrayOf("special", "summer", "winter")[cnt], arrayOf(2, 5, 11)[cnt]) - fiscal + 12) % 12}

            for(i in 0..11) {
                val cal = Calendar.getInstance()
                cal.set(2018, (i + fiscal) % 12, 1)

                xVals.add(DateUtils.formatDateTime(context, cal.timeInMillis, DateUtils.FORMAT_NO_YEAR or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_MONTH_DAY or DateUtils.FORMAT_ABBREV_MONTH))

                val A = FloatArray(16) { 0f }

                // A null month row gets no bar, but its label was already added. Entries are keyed
                // by i, not by how many bars exist, so bar i still sits under label i.
                if (r[i] != null) {
                    if(isPlus) {
                        val pRecord = pRecordFetch(r[i]!!)
                        //ボーナス、実月処理
                        for (j in 0..2) {
                            if (isExMonth && i == relativeMonth[j]) {
                                pRecord[0] += r[j + 12]?.payment0 ?: 0
                                pRecord[1] += r[j + 12]?.payment1 ?: 0
                                pRecord[2] += r[j + 12]?.payment2 ?: 0
                                pRecord[3] += r[j + 12]?.payment3 ?: 0
                                pRecord[4] += r[j + 12]?.payment4 ?: 0
                                pRecord[5] += r[j + 12]?.payment5 ?: 0
                                pRecord[6] += r[j + 12]?.payment6 ?: 0
                                pRecord[7] += r[j + 12]?.payment7 ?: 0
                                pRecord[8] += r[j + 12]?.payment8 ?: 0
                                pRecord[9] += r[j + 12]?.payment9 ?: 0
                                pRecord[10] += r[j + 12]?.paymentA ?: 0
                                pRecord[11] += r[j + 12]?.paymentB ?: 0
                                pRecord[12] += r[j + 12]?.paymentC ?: 0
                                pRecord[13] += r[j + 12]?.paymentD ?: 0
                                pRecord[14] += r[j + 12]?.paymentE ?: 0
                                pRecord[15] += r[j + 12]?.paymentF ?: 0
                            }
                        }
                        for (k in 0..15) {
                            // Values are divided by divisor here, so the clamp below works on
                            // floats.
                            A[k] = if(check0[k]) pRecord[k] / divisor else 0f
                        }
                    }
                    else {
                        val mRecord = mRecordFetch(r[i]!!)
                        //ボーナス、実月処理
                        for(j in 0..2) {
                            if(isExMonth && i == relativeMonth[j]){
                                mRecord[0] += r[j+12]?.deduction0 ?: 0
                                mRecord[1] += r[j+12]?.deduction1 ?: 0
                                mRecord[2] += r[j+12]?.deduction2 ?: 0
                                mRecord[3] += r[j+12]?.deduction3 ?: 0
                                mRecord[4] += r[j+12]?.deduction4 ?: 0
                                mRecord[5] += r[j+12]?.deduction5 ?: 0
                                mRecord[6] += r[j+12]?.deduction6 ?: 0
                                mRecord[7] += r[j+12]?.deduction7 ?: 0
                                mRecord[8] += r[j+12]?.deduction8 ?: 0
                                mRecord[9] += r[j+12]?.deduction9 ?: 0
                                mRecord[10] += r[j+12]?.deductionA ?: 0
                                mRecord[11] += r[j+12]?.deductionB ?: 0
                                mRecord[12] += r[j+12]?.deductionC ?: 0
                                mRecord[13] += r[j+12]?.deductionD ?: 0
                                mRecord[14] += r[j+12]?.deductionE ?: 0
                                mRecord[15] += r[j+12]?.deductionF ?: 0
                            }
                        }
                        for(k in 0..15) {
                            // Unchecked deduction items become 0, so their stack segment has no
                            // height.
                            A[k] = if(check1[k]) mRecord[k] / divisor else 0f
                        }
                    }
                    for(k in 0..15) {
                        if (A[k] < 0f) {
                            A[k] = 0f
                        }
                    }
                    // エントリーオブジェクト作成
                    yVals.add(BarEntry(A, i))
                }
            }
        }
        val noneXDataSet = BarDataSet(yVals, "")
        // setColors assigns colorSet[k] to stack value k, so segment k of every bar takes item k's
        // color.
        noneXDataSet.setColors(*colorSet)
        noneXDataSet.setDrawValues(false)
        noneXDataSet.isHighlightEnabled = false

        val barData = BarData(xVals, noneXDataSet)
        barChart.data = barData
        barChart.invalidate()

        val l = barChart.legend
        // The legend is off because the single data set has an empty label and its stack values
        // carry no item names.
        l.isEnabled = false
    }

    /**
     * Applies the fixed bar chart styling and then calls setBarData.
     */
    private fun setBarChart() {
        barChart.setDescription("")

        // グラフの背景色を白にする
        barChart.setDrawGridBackground(false)
        barChart.setDrawBarShadow(false)

        // タッチ可能設定
        barChart.isTouchEnabled = true
        // スケーリング可能。ピンチズームが個別設定可能状態
        barChart.setPinchZoom(true)
        barChart.isScaleEnabled = true
        // 盛り上げ表示禁止
        barChart.setDrawValueAboveBar(false)
        // ダブルかプルズーム禁止
        barChart.isDoubleTapToZoomEnabled = false
        // タップするとモードじゃない項目は半透明になるのを禁止
        barChart.isHighlightFullBarEnabled = false

        // 縦軸設定（左側）
        val axisLeft = barChart.axisLeft
        axisLeft.isEnabled = true
        // 縦軸設定（右側）
        val axisRight = barChart.axisRight
        axisRight.isEnabled = false

        // 横軸設定
        val xAxis = barChart.xAxis
        xAxis.textSize = 9f
        xAxis.textColor = Color.BLACK
        xAxis.setDrawLabels(true)
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.setSpaceBetweenLabels(0)

        // 縦軸設定（左側）
        axisLeft.textColor = Color.BLACK
        axisLeft.axisMinValue = 0f
        // Uses the same rounding and locale grouping as the line charts' left axis.
        axisLeft.setValueFormatter { value, _ -> String.format(locale, "%,d", value.roundToLong()) }

        setBarData()
    }

    companion object {
        const val TAG = "FragmentChart"

        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"
        private const val ARG_PARAM3 = "param3"
        private const val ARG_PARAM4 = "param4"

        @JvmStatic
        fun newInstance(year1: Int, year2: Int, isAll: Boolean, isPlus: Boolean) = FragmentChart().apply {
            arguments = Bundle(4).apply {
                putInt(ARG_PARAM1, year1)
                putInt(ARG_PARAM2, year2)
                putBoolean(ARG_PARAM3, isAll)
                putBoolean(ARG_PARAM4, isPlus)
            }
        }
    }
}
