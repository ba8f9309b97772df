// Stand-in for MPAndroidChart 2.x: value formatters for chart values and y-axis labels.
package com.github.mikephil.charting.formatter

import com.github.mikephil.charting.components.YAxis
import java.text.DecimalFormat

fun interface ValueFormatter {
    fun getFormattedValue(value: Float): String
}

fun interface YAxisValueFormatter {
    fun getFormattedValue(value: Float, yAxis: YAxis): String
}

/** Shows a value that already is a percentage with one decimal and a percent sign. */
class PercentFormatter : ValueFormatter {
    private val format = DecimalFormat("#,##0.0")
    override fun getFormattedValue(value: Float) = format.format(value.toDouble()) + " %"
}
