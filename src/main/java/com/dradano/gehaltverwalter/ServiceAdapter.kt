/*
 * Shows a mutable list of ServiceRow entries with a checkbox, name and unit label, and writes
 * checkbox changes straight back into dataSet. Click and checkbox listeners are attached once per
 * holder in onCreateViewHolder and look up the row by the holder's current adapter position.
 * onBindViewHolder restores the checkbox and the grey or black text from each row's check flag.
 */
package com.dradano.gehaltverwalter

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList

class ServiceAdapter(val dataSet: ArrayList<ServiceRow>, private val context: Context)
    : RecyclerView.Adapter<ServiceAdapter.ViewHolder>() {
    companion object {
        const val TAG = "ServiceAdapter"
    }
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val mCheckBox: CheckBox = view.findViewById(R.id.checkBox)
        val mRowName: TextView = view.findViewById(R.id.detail0)
        val mRowDetail: TextView = view.findViewById(R.id.detail1)
    }
    override fun getItemCount() = dataSet.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_item, parent, false)
        val viewHolder = ViewHolder(view)
        // A row tap opens the edit dialog only when the context is ActivitySetting, passing the
        // row's position, name and unit.
        viewHolder.itemView.setOnClickListener {
            val position = viewHolder.adapterPosition
            if (context is ActivitySetting) {
                val dialog = DialogEditService()
                dialog.arguments = Bundle().apply {
                    putInt("POSITION", position)
                    putString("NAME", dataSet[position].name)
                    putInt("UNIT", dataSet[position].unit)
                }
                dialog.show(context.supportFragmentManager, "SERVICE_UPDATE")
            }
        }
        viewHolder.itemView.findViewById<CheckBox>(R.id.checkBox).setOnCheckedChangeListener { _, isChecked ->
            val position = viewHolder.adapterPosition
            if (isChecked) {
                // A name made only of whitespace (including full-width spaces) cannot be enabled
                val check = dataSet[position].name.contains("[^\\s\u3000]".toRegex())
                if (!check) {
                    dataSet[position].check = false
                    viewHolder.mRowName.setTextColor(Color.GRAY)
                    viewHolder.mRowDetail.setTextColor(Color.GRAY)
                    // Unchecking here re-enters this listener through the unchecked branch, which
                    // repeats the same writes; a toast then reports the blank name.
                    viewHolder.mCheckBox.isChecked = false
                    Toast.makeText(context, R.string.blank, Toast.LENGTH_SHORT).show()
                } else {
                    dataSet[position].check = true
                    viewHolder.mRowName.setTextColor(Color.BLACK)
                    viewHolder.mRowDetail.setTextColor(Color.BLACK)
                }
            } else {
                dataSet[position].check = false
                viewHolder.mRowName.setTextColor(Color.GRAY)
                viewHolder.mRowDetail.setTextColor(Color.GRAY)
            }
        }
        return viewHolder
    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Same blank-name test as the checkbox listener: for example, a name made only of a
        // full-width space fails, while " a" passes.
        if (!dataSet[position].name.contains("[^\\s\u3000]".toRegex())) {
            holder.mCheckBox.isChecked = false
        }
        holder.mCheckBox.isChecked = dataSet[position].check
        holder.mRowName.text = dataSet[position].name
        // Unit 0 is labelled as days, 1 as time, and any other value shows nothing.
        holder.mRowDetail.text = when (dataSet[position].unit) {
            0 -> context.getString(R.string.day)
            1 -> context.getString(R.string.time)
            else -> ""
        }
        // The colour is set on every bind because recycled holders keep the previous row's text
        // colour.
        if (dataSet[position].check) {
            holder.mRowName.setTextColor(Color.BLACK)
            holder.mRowDetail.setTextColor(Color.BLACK)
        } else {
            holder.mRowName.setTextColor(Color.GRAY)
            holder.mRowDetail.setTextColor(Color.GRAY)
        }
    }
}
