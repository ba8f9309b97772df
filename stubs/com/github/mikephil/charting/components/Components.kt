// Stand-in for MPAndroidChart 2.x: legend and axis settings kept as given.
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.YAxisValueFormatter

abstract class ComponentBase {
    var isEnabled = true
    /**
     * Kept as assigned, whereas MPAndroidChart's setTextSize clamps the size to 6..24 and converts
     * it from dp to pixels.
     */
    var textSize = 10f
    var textColor = 0xFF000000.toInt()
}

class Legend : ComponentBase() {
    enum class LegendPosition { BELOW_CHART_LEFT, BELOW_CHART_RIGHT }
    enum class LegendForm { SQUARE, LINE }

    var position = LegendPosition.BELOW_CHART_LEFT
    var form = LegendForm.SQUARE
    var isWordWrapEnabled = false; private set

    fun setWordWrapEnabled(enabled: Boolean) { isWordWrapEnabled = enabled }
}

abstract class AxisBase : ComponentBase() {
    var isDrawLabels = true; private set
    var isDrawGridLines = true; private set

    fun setDrawLabels(enabled: Boolean) { isDrawLabels = enabled }
    fun setDrawGridLines(enabled: Boolean) { isDrawGridLines = enabled }
}

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM }

    var position = XAxisPosition.TOP
    var spaceBetweenLabels = 4; private set

    fun setSpaceBetweenLabels(characters: Int) { spaceBetweenLabels = characters }
}

class YAxis(val axisDependency: AxisDependency) : AxisBase() {
    enum class AxisDependency { LEFT, RIGHT }

    /** NaN until a minimum is set. */
    @set:JvmName("putAxisMinValue")
    var axisMinValue = Float.NaN
    @set:JvmName("putGranularityEnabled")
    var isGranularityEnabled = false
    @set:JvmName("putValueFormatter")
    var valueFormatter: YAxisValueFormatter? = null
    var isDrawZeroLine = false; private set

    fun setAxisMinValue(min: Float) { axisMinValue = min }
    fun setGranularityEnabled(enabled: Boolean) { isGranularityEnabled = enabled }
    fun setValueFormatter(formatter: YAxisValueFormatter?) { valueFormatter = formatter }
    fun setDrawZeroLine(enabled: Boolean) { isDrawZeroLine = enabled }
}
