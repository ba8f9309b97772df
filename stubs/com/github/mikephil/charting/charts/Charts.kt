// Stand-in for MPAndroidChart 2.x: chart Views that keep the data, labels and settings they are given.
package com.github.mikephil.charting.charts

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.ChartData
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.PieData

abstract class Chart<T : ChartData<*>>(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    @set:JvmName("putData")
    var data: T? = null
    val legend = Legend()
    var description = ""; private set
    var noDataTextDescription = ""; private set
    var extraOffsets = FloatArray(4); private set
    @set:JvmName("putTouchEnabled")
    var isTouchEnabled = true

    /**
     * Only keeps the data and draws nothing, unlike MPAndroidChart's setData, which recalculates
     * the chart and invalidates the View.
     */
    fun setData(data: T?) { this.data = data }
    fun setDescription(text: String) { description = text }
    fun setNoDataTextDescription(text: String) { noDataTextDescription = text }
    /**
     * Stores the offsets as given, whereas MPAndroidChart converts them from dp to pixels.
     */
    fun setExtraOffsets(left: Float, top: Float, right: Float, bottom: Float) { extraOffsets = floatArrayOf(left, top, right, bottom) }
    fun setTouchEnabled(enabled: Boolean) { isTouchEnabled = enabled }
}

abstract class BarLineChartBase<T : ChartData<*>>(context: Context, attrs: AttributeSet?) : Chart<T>(context, attrs) {
    val xAxis = XAxis()
    val axisLeft = YAxis(YAxis.AxisDependency.LEFT)
    val axisRight = YAxis(YAxis.AxisDependency.RIGHT)
    var isDrawGridBackground = true; private set
    var isPinchZoom = false; private set
    var isScaleEnabled = true
    var isDoubleTapToZoomEnabled = true

    fun setDrawGridBackground(enabled: Boolean) { isDrawGridBackground = enabled }
    fun setPinchZoom(enabled: Boolean) { isPinchZoom = enabled }
}

class LineChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BarLineChartBase<LineData>(context, attrs)

class BarChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BarLineChartBase<BarData>(context, attrs) {
    var isDrawBarShadow = false; private set
    var isDrawValueAboveBar = true; private set
    var isHighlightFullBarEnabled = true

    fun setDrawBarShadow(enabled: Boolean) { isDrawBarShadow = enabled }
    fun setDrawValueAboveBar(enabled: Boolean) { isDrawValueAboveBar = enabled }
}

class PieChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Chart<PieData>(context, attrs) {
    var centerText: CharSequence = ""
    var isUsePercentValues = false; private set
    var isDrawHoleEnabled = true
    var holeColor = 0xFFFFFFFF.toInt(); private set
    var holeRadius = 50f
    var isDrawCenterText = true; private set
    var isRotationEnabled = true
    var isHighlightPerTapEnabled = true
    var isDrawSliceText = true; private set
    /** The highlighted values; null when nothing is highlighted. */
    var highlighted: Array<out Any>? = null; private set

    fun setUsePercentValues(enabled: Boolean) { isUsePercentValues = enabled }
    fun setHoleColor(color: Int) { holeColor = color }
    fun setDrawCenterText(enabled: Boolean) { isDrawCenterText = enabled }
    fun setDrawSliceText(enabled: Boolean) { isDrawSliceText = enabled }
    fun highlightValues(highs: Array<out Any>?) { highlighted = highs }
}
