/*
 * Consumes every group click, so the ExpandableListView never expands or collapses groups by
 * tapping.
 */
package com.dradano.gehaltverwalter

import android.view.View
import android.widget.ExpandableListView

object BlockGroupClickListener : ExpandableListView.OnGroupClickListener {
    override fun onGroupClick(parent: ExpandableListView, v: View, groupPosition: Int, id: Long): Boolean {
        return true
    }
}
