/*
 * Shows each chart in its own list row: the pie chart in row 0, the bar chart in row 1 and the
 * line charts in the rows after. The same chart objects are moved between rows rather than
 * rebuilt, so getView first detaches a chart from its old container and then adds it to the
 * current row's FrameLayout. ViewHolder stores that FrameLayout in the row view's tag so recycled
 * rows skip the lookup.
 */
package com.dradano.gehaltverwalter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.BaseAdapter
import android.widget.FrameLayout

import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart

class ChartAdapter(private val pieChart: PieChart, private val barChart: BarChart, private val lineCharts: Array<LineChart>)
    : BaseAdapter() {
    override fun getCount(): Int {
        // The two fixed rows (pie and bar) come before the line charts, so three line charts give
        // a count of 5.
        return lineCharts.size + 2
    }

    override fun getItem(position: Int): Int {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            view = LayoutInflater.from(parent?.context).inflate(R.layout.listview_chart, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
            // A recycled row still holds the chart it showed before; clearing it frees that chart
            // to be attached elsewhere and leaves this row with one child.
            holder.chart.removeAllViews()
        }

        try {
            when (position) {
                0 -> {
                    holder.chart.addView(pieChart)
                }
                1 -> {
                    holder.chart.addView(barChart)
                }
                else -> {
                    // Line charts start at row 2, so row 4 shows lineCharts[2].
                    holder.chart.addView(lineCharts[position-2])
                }
            }
        }
        catch (e: IllegalStateException) { //When Adding view, but the view already have a parent.
            val parentView: ViewParent? = if (position == 0) {
                pieChart.parent
            } else if (position ==1){
                barChart.parent
            } else {
                lineCharts[position-2].parent
            }
            // Only a FrameLayout parent is cleared; with any other parent type nothing is added
            // and the row stays empty.
            if (parentView is FrameLayout) {
                parentView.removeAllViews()
                when (position) {
                    0 -> {
                        holder.chart.addView(pieChart)
                    }
                    1 -> {
                        holder.chart.addView(barChart)
                    }
                    else -> {
                        holder.chart.addView(lineCharts[position-2])
                    }
                }
            }
        }

        return view
    }


    inner class ViewHolder(cell: View) {
        /**
         * The !! throws if the inflated row layout has no chart view.
         */
        val chart: FrameLayout = cell.findViewById<FrameLayout>(R.id.chart)!!

    }
}
