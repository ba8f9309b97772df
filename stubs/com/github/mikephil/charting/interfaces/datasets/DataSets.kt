// Stand-in for MPAndroidChart 2.x: the data set interfaces the charts' data is read through.
package com.github.mikephil.charting.interfaces.datasets

import com.github.mikephil.charting.data.Entry

interface IDataSet<E : Entry> {
    val label: String
    val entryCount: Int
    fun getEntryForIndex(index: Int): E
    fun setDrawValues(enabled: Boolean)
}

interface ILineDataSet : IDataSet<Entry>
