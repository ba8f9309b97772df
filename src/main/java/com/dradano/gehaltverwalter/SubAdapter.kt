/*
 * Supplies an expandable list with one group per SubSection and one child per SubRow, reading
 * straight from the constructor list by position on every call. Each view is inflated once and
 * then reused. A holder object stored in the view's tag keeps its TextViews, so rebinding skips
 * the lookups. Child rows are colored from their isOn flag and their group index.
 */
package com.dradano.gehaltverwalter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView

class SubAdapter(val list: List<SubSection>): BaseExpandableListAdapter() {

    override fun getGroup(groupPosition: Int): SubSection {
        return list[groupPosition]
    }

    override fun getChild(groupPosition: Int, childPosition: Int): SubRow {
        return getGroup(groupPosition).subRows[childPosition]
    }

    override fun getGroupCount(): Int {
        return list.size
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return getGroup(groupPosition).subRows.size
    }

    /**
     * Child ids are unique only within a group: the first row of every group gets id 0. This
     * matches hasStableIds returning false.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        val holder: SectionHolder
        val cell: View
        // A null convertView means nothing can be recycled, so a new view is inflated and its
        // holder is attached as the tag for later reuse.
        if(convertView == null) {
            cell = LayoutInflater.from(parent?.context).inflate(R.layout.listview_section, parent, false)
            holder = SectionHolder(cell)
            cell.tag = holder }
        else {cell = convertView
           // The cast assumes a recycled group view came from this method, since group and child
           // views carry different holder types.
           holder = cell.tag as SectionHolder
        }
        holder.text.text = list[groupPosition].sectionName
        return cell
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        val holder: RowHolder
        val cell: View
        if(convertView == null) {
            cell = LayoutInflater.from(parent?.context).inflate(R.layout.row_sub, parent, false)
            holder = RowHolder(cell)
            cell.tag = holder }
        else {cell = convertView
            holder = cell.tag as RowHolder
        }
        holder.name.text = list[groupPosition].subRows[childPosition].rowName
        holder.wert.text = list[groupPosition].subRows[childPosition].formatted
        // Rows that are on show blue in group 0 and red in every other group. Rows that are off
        // are set back to black, because a reused view keeps the previous row's color.
        if(list[groupPosition].subRows[childPosition].isOn) {
            holder.name.setTextColor(if(groupPosition == 0) Color.BLUE else Color.RED)
            holder.wert.setTextColor(if(groupPosition == 0) Color.BLUE else Color.RED)}
        else if(!list[groupPosition].subRows[childPosition].isOn){
            holder.name.setTextColor(Color.BLACK)
            holder.wert.setTextColor(Color.BLACK)
        }
        return cell
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    /**
     * Caches the section title view for one group cell.
     */
    inner class SectionHolder(cell: View) {
        val text: TextView = cell.findViewById(R.id.sectionTitle)
    }

    /**
     * Caches the name and value views for one child cell.
     */
    inner class RowHolder(cell: View) {
        val name: TextView = cell.findViewById(R.id.subName)
        val wert: TextView = cell.findViewById(R.id.subValue)
    }

}
