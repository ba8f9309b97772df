// Stand-in for MPAndroidChart 2.x: entries, data sets and chart data (x labels plus sets) kept as given.
package com.github.mikephil.charting.data

import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

/** A y value at the x label index [xIndex]. */
open class Entry(val value: Float, val xIndex: Int)

/** A stacked bar: [value] is the sum of the stack [vals]. */
class BarEntry(val vals: FloatArray, xIndex: Int) : Entry(vals.sum(), xIndex)

abstract class DataSet<E : Entry>(val yVals: List<E>, override val label: String) : IDataSet<E> {
    override val entryCount get() = yVals.size
    override fun getEntryForIndex(index: Int) = yVals[index]

    var colors: List<Int> = listOf(0xFF5B9BD5.toInt())
    var color: Int
        get() = colors[0]
        set(value) { colors = listOf(value) }
    var axisDependency = YAxis.AxisDependency.LEFT
    var isHighlightEnabled = true
    var isDrawValuesEnabled = true

    fun setColors(vararg colors: Int) { this.colors = colors.toList() }
    override fun setDrawValues(enabled: Boolean) { isDrawValuesEnabled = enabled }
}

class LineDataSet(yVals: List<Entry>, label: String) : DataSet<Entry>(yVals, label), ILineDataSet {
    var circleColors: List<Int> = colors
    var lineWidth = 1f
    var circleRadius = 4f
    var isDrawCircleHoleEnabled = true

    fun setCircleColor(color: Int) { circleColors = listOf(color) }
    fun setDrawCircleHole(enabled: Boolean) { isDrawCircleHoleEnabled = enabled }
}

class BarDataSet(yVals: List<BarEntry>, label: String) : DataSet<BarEntry>(yVals, label)

class PieDataSet(yVals: List<Entry>, label: String) : DataSet<Entry>(yVals, label) {
    enum class ValuePosition { INSIDE_SLICE, OUTSIDE_SLICE }

    var selectionShift = 18f
    var valueLinePart1OffsetPercentage = 75f
    var valueLinePart1Length = 0.3f
    var valueLinePart2Length = 0.4f
    var yValuePosition = ValuePosition.INSIDE_SLICE
}

/** The x labels [xVals] and the data sets whose entries refer to them by index. */
abstract class ChartData<T : IDataSet<*>>(val xVals: List<String>, val dataSets: List<T>) {
    var valueFormatter: ValueFormatter? = null; private set
    var valueTextSize = 10f; private set
    var valueTextColor = 0xFF000000.toInt(); private set

    fun setValueFormatter(formatter: ValueFormatter?) { valueFormatter = formatter }
    /**
     * Kept on the chart data only, whereas MPAndroidChart passes the text size, like the text
     * colour and the formatter, on to each data set.
     */
    fun setValueTextSize(size: Float) { valueTextSize = size }
    fun setValueTextColor(color: Int) { valueTextColor = color }
    fun setDrawValues(enabled: Boolean) { for (set in dataSets) set.setDrawValues(enabled) }
}

class LineData(xVals: List<String>, dataSets: List<ILineDataSet>) : ChartData<ILineDataSet>(xVals, dataSets) {
    constructor(xVals: List<String>, dataSet: ILineDataSet) : this(xVals, listOf(dataSet))
}

class BarData(xVals: List<String>, dataSet: BarDataSet) : ChartData<BarDataSet>(xVals, listOf(dataSet))

class PieData(xVals: List<String>, dataSet: PieDataSet) : ChartData<PieDataSet>(xVals, listOf(dataSet))
