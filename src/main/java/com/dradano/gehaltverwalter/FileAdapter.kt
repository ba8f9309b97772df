/*
 * Feeds an expandable list from a list of FileSection objects. Each section is a group whose
 * header shows its sectionName, and each FileRow in its fileRows is a child showing its rowName.
 * Row views are inflated once, and a holder kept in the view's tag saves later findViewById calls.
 */
package com.dradano.gehaltverwalter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import java.util.ArrayList

class FileAdapter(val list: ArrayList<FileSection>) : BaseExpandableListAdapter() {
    override fun getGroup(groupPosition: Int): FileSection {
        return list[groupPosition]
    }

    override fun getGroupCount(): Int {
        return list.size
    }

    /**
     * Ids are plain positions, so they shift when sections are added or removed, which is why
     * hasStableIds returns false.
     */
    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        val retval: View
        val sectionHolder: SectionHolder
        // With no recycled view, inflate the section layout and store a SectionHolder in its tag
        // for later reuse.
        if (convertView == null) {
            retval = LayoutInflater.from(parent?.context).inflate(R.layout.listview_section, parent, false)
            sectionHolder = SectionHolder(retval)
            retval.tag = sectionHolder
        } else {
            retval = convertView
            // A recycled view is expected to carry the SectionHolder set above, or this cast
            // throws ClassCastException.
            sectionHolder = retval.tag as SectionHolder
        }
        sectionHolder.text.text = list[groupPosition].sectionName
        return retval
    }

    override fun getChild(groupPosition: Int, childPosition: Int): FileRow {
        return getGroup(groupPosition).fileRows[childPosition]
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return getGroup(groupPosition).fileRows.size
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        val retval: View
        val rowHolder: RowHolder
        if (convertView == null) {
            // Children use the platform single-line item layout, whose only TextView has the id
            // text1.
            retval = LayoutInflater.from(parent?.context).inflate(android.R.layout.simple_list_item_1, parent, false)
            rowHolder = RowHolder(retval)
            retval.tag = rowHolder
        } else {
            retval = convertView
            rowHolder = retval.tag as RowHolder
        }
        rowHolder.text1.text = list[groupPosition].fileRows[childPosition].rowName
        return retval
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    inner class SectionHolder(cell: View) {
        val text: TextView = cell.findViewById(R.id.sectionTitle)
    }

    inner class RowHolder(cell: View) {
        val text1: TextView = cell.findViewById(android.R.id.text1)
    }
}
