/*
 * Checks ActivityGraph's year and all-years summaries, its bonus switch and its chart pages.
 * start() opens ActivityMain to create this year's reports and writes known amounts into January,
 * February and the first bonus row; open() then follows the intent the main screen starts into
 * ActivityGraph. Page 1 holds the totals and the card lists; pages 0 and 2 are lists of a pie, a
 * stacked bar chart and one line chart per item, read through chart(). Amounts are stored in
 * hundredths: 300000 is shown as 3,000.00 and drawn as 3000 in bars and lines, while the pie and
 * the sub-summary extras keep the raw number.
 */
package com.dradano.gehaltverwalter

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart
import io.realm.Realm
import io.realm.kotlin.createObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class GraphTest {
    /**
     * The year the main screen created its reports for, set by start() and used by every lookup.
     */
    private var year = 0
    private lateinit var main: ActivityMain
    private lateinit var graph: ActivityGraph

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Throws if the row is missing, which the later tests would rely on.
     */
    private fun Realm.report(month: Int) = where(Report::class.java).equalTo("year", year).equalTo("month", month).findFirst()!!

    /**
     * First start with fiscal start January; this year gets Jan 3000+200 / 500 with 21.5 work days
     * and 8:30 overtime, Feb 3000 with 1:45 overtime, and a 1000 special bonus (paid in March).
     */
    private fun start() {
        main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        idle()
        year = main.realm.where(Report::class.java).findFirst()!!.year
        main.realm.executeTransaction {
            // Month 0 is January because the fiscal start is January, and row 12 is the first
            // bonus row. Services 0 and 2 hold 21.5 days as 215 and 8:30 as 830.
            main.realm.report(0).apply { payment0 = 300000; payment1 = 20000; deduction0 = 50000; payment = 320000; deduction = 50000; net = 270000; service0 = 215; service2 = 830 }
            main.realm.report(1).apply { payment0 = 300000; payment = 300000; net = 300000; service2 = 145 }
            main.realm.report(12).apply { payment0 = 100000; payment = 100000; net = 100000 }
        }
    }

    private fun open(menu: () -> Unit) {
        menu()
        // Passes the main screen's intent on, so ActivityGraph gets its extras, such as which
        // years to show.
        graph = Robolectric.buildActivity(ActivityGraph::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idle()
    }

    private fun page(position: Int): View {
        val pager = graph.findViewById<ViewPager>(R.id.graphPager)!!
        return (pager.adapter as ActivityGraph.GraphPagerAdapter).findFragmentByPosition(pager, position).requireView()
    }

    private fun text(id: Int) = graph.findViewById<TextView>(id)!!.text.toString()
    /**
     * Each card as its name and formatted value from the adapter's data set.
     */
    private fun cards(id: Int) = (page(1).findViewById<RecyclerView>(id)!!.adapter as CardAdapter).dataSet.map { it.name to it.formatted }

    /** The chart a chart page's list shows in row [row]: pie, stacked bars, then one line chart per item. */
    private fun chart(position: Int, row: Int): View {
        val list = page(position) as ListView
        // Builds the row fresh and takes the chart view from the first child of its chart frame.
        return (list.adapter.getView(row, null, list).findViewById<FrameLayout>(R.id.chart)!!).getChildAt(0)
    }

    private fun pie(position: Int) = (chart(position, 0) as PieChart).data!!.let { d -> d.xVals.zip(d.dataSets[0].yVals.map { it.value }) }
    /**
     * The bar labels, and for each bar its x index with all of its stacked values.
     */
    private fun bars(position: Int) = (chart(position, 1) as BarChart).data!!.let { d -> d.xVals to d.dataSets[0].yVals.map { it.xIndex to it.vals.toList() } }

    @Test
    fun yearSummaryShowsTotalsCardsAndNetAndLongPressOpensTheSubSummary() {
        start()
        open { shadowOf(main).clickMenuItem(R.id.menu_graph) }
        assertEquals("Graph $year", graph.title.toString())
        // Income 3000 + 200 + 3000 + 1000 = 7200, deductions 500, net 7200 − 500 = 6700.
        assertEquals(listOf("$7,200.00", "$500.00", "Net: $6,700.00"), listOf(text(R.id.plus0), text(R.id.minus0), text(R.id.netTitle)))
        val income = cards(R.id.pRecycler)
        assertEquals(6, income.size)
        assertEquals(listOf("Base salary" to "7,000.00", "Overtime pay" to "200.00"), income.take(2))
        assertEquals("Health insurance" to "500.00", cards(R.id.mRecycler)[0])
        // 215 reads as 21.5 days, the unset service as 0.0 days, and 8:30 + 1:45 add up to 10 h 15
        // min.
        assertEquals(listOf("21.5 days", "0.0 days", "10 h 15 min"), cards(R.id.sRecycler).take(3).map { it.second })

        page(1).findViewById<View>(R.id.pView)!!.performLongClick()
        val sub = shadowOf(graph).nextStartedActivity
        assertEquals(ActivitySubSummary::class.java.name, sub.component!!.className)
        // Raw item totals: base salary 300000 + 300000 + 100000 = 700000, overtime 20000.
        assertEquals(listOf(700000, 20000, 0, 0, 0, 0), sub.getIntArrayExtra("pWert")!!.toList())
        assertEquals(listOf(50000, 0, 0, 0, 0, 0, 0), sub.getIntArrayExtra("mWert")!!.toList())
    }

    @Test
    fun allYearsSummaryAddsUpEveryYear() {
        start()
        main.realm.executeTransaction {
            // A report two years back adds 100 income and 40 deduction, giving 7300, 540, 6760 and
            // base salary 7100.
            main.realm.createObject<Report>(1000).apply { year = this@GraphTest.year - 2; month = 4; payment0 = 10000; payment = 10000; deduction0 = 4000; deduction = 4000; net = 6000 }
        }
        open { main.onNavigationItemSelected(RoboMenuItem(R.id.nav_graph)) }
        assertEquals("Graph ${year - 2} - $year", graph.title.toString())
        assertEquals(listOf("$7,300.00", "$540.00", "Net: $6,760.00"), listOf(text(R.id.plus0), text(R.id.minus0), text(R.id.netTitle)))
        assertEquals("Base salary" to "7,100.00", cards(R.id.pRecycler)[0])
        val (years, yearBars) = bars(0) // one bar per year, the empty year included
        assertEquals(listOf("${year - 2}", "${year - 1}", "$year"), years)
        assertEquals(listOf(0 to 100f, 1 to 0f, 2 to 7000f), yearBars.map { it.first to it.second[0] })
    }

    @Test
    fun bonusSwitchTakesBonusRowsOutOfEveryPageAndBack() {
        start()
        open { shadowOf(main).clickMenuItem(R.id.menu_graph) }
        // Switching bonuses off drops the 1000 row: income 6200, net 5700, base salary 6000, the
        // pie slice 600000, and both the March bar and the March point become 0.
        shadowOf(graph).clickMenuItem(R.id.menu_switch)
        idle()
        assertEquals(listOf("$6,200.00", "Net: $5,700.00", "6,000.00"), listOf(text(R.id.plus0), text(R.id.netTitle), cards(R.id.pRecycler)[0].second))
        assertEquals(600000f, pie(0)[0].second)
        assertEquals(0f, bars(0).second[2].second[0])
        assertEquals(0f, (chart(0, 2) as LineChart).data!!.dataSets[0].getEntryForIndex(2).value)

        shadowOf(graph).clickMenuItem(R.id.menu_switch)
        idle()
        assertEquals(listOf("$7,200.00", "Net: $6,700.00", "7,000.00"), listOf(text(R.id.plus0), text(R.id.netTitle), cards(R.id.pRecycler)[0].second))
        assertEquals(1000f, bars(0).second[2].second[0])
    }

    @Test
    fun chartPagesShowPieSlicesForPositiveItemsMonthlyBarsWithBonusesAndOneLinePerItem() {
        start()
        open { shadowOf(main).clickMenuItem(R.id.menu_graph) }
        // Only items with a positive total get a pie slice.
        assertEquals(listOf("Base salary" to 700000f, "Overtime pay" to 20000f), pie(0))
        val (months, monthBars) = bars(0)
        assertEquals(listOf("Jan", "Feb", "Mar"), months.take(3))
        assertEquals((0..11).toList(), monthBars.map { it.first })
        assertEquals(listOf(3000f, 200f), monthBars[0].second.take(2))
        assertEquals(1000f, monthBars[2].second[0]) // the special bonus folded into March
        val list = page(0) as ListView
        // Two fixed rows, then one line chart for each of the six payment items; the deduction
        // page has seven.
        assertEquals(2 + 6, list.adapter.count)
        val line = (chart(0, 3) as LineChart).data!!
        assertEquals("Overtime pay", line.dataSets[0].label)
        assertEquals(listOf(200f, 0f), (0..1).map { line.dataSets[0].getEntryForIndex(it).value })

        assertEquals(listOf("Health insurance" to 50000f), pie(2))
        assertEquals(2 + 7, (page(2) as ListView).adapter.count)
    }

    @Test
    fun aYearWithAMonthMissingKeepsEveryPointOnItsOwnMonth() {
        start()
        // Deletes February, so the charts must leave its slot empty instead of moving later months
        // to the left.
        main.realm.executeTransaction { main.realm.where(Report::class.java).equalTo("year", year).equalTo("month", 1).findAll().deleteAllFromRealm() }
        open { shadowOf(main).clickMenuItem(R.id.menu_graph) }
        val net = page(1).findViewById<LineChart>(R.id.lineChart)!!.data!!.dataSets[0]
        // Eleven points whose x index skips 1, e.g. March stays at index 2.
        assertEquals(listOf(0) + (2..11), (0 until net.entryCount).map { net.getEntryForIndex(it).xIndex })
        assertEquals(listOf(2700f, 1000f, 0f), (0..2).map { net.getEntryForIndex(it).value }) // March has the special bonus
        assertEquals(listOf(0 to 3000f, 2 to 1000f), bars(0).second.take(2).map { it.first to it.second[0] }) // the chart page too
        val salary = (chart(0, 2) as LineChart).data!!.dataSets[0]
        assertEquals(listOf(0 to 3000f, 2 to 1000f), (0..1).map { salary.getEntryForIndex(it).let { e -> e.xIndex to e.value } })
    }
}
