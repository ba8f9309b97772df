/*
 * Shows a list of ItemRow entries, each with a checkbox, a name and a formatted value, and writes
 * checkbox changes straight back into the dataSet list. When the context is ActivitySetting,
 * tapping a row opens DialogEditItem with that row's data. A row whose name is blank cannot stay
 * checked: it is reverted to unchecked, turned gray and a toast is shown.
 */
package com.dradano.gehaltverwalter

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast

import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView

/**
 * dataSet is held by reference, so check changes made here are visible to the code that passed the
 * list in; isPlus is only forwarded to the edit dialog.
 */
class ItemAdapter(val dataSet: ArrayList<ItemRow>, private val context: Context, private val isPlus: Boolean) : RecyclerView.Adapter<ItemAdapter.ViewHolder>() {
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mCheckBox: CheckBox = itemView.findViewById(R.id.checkBox)
        val mRowName: TextView = itemView.findViewById(R.id.detail0)
        val mRowDetail: TextView = itemView.findViewById(R.id.detail1)
    }

    override fun getItemCount() = dataSet.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val inflatedView = inflater.inflate(R.layout.row_item, parent, false)
        val viewHolder = ViewHolder(inflatedView)

        viewHolder.itemView.setOnClickListener{
            // The position is read at click time because a recycled holder can later show a
            // different row.
            val position = viewHolder.adapterPosition
            if (context is ActivitySetting){
                val itemDialogFragment = DialogEditItem().apply {
                    val args = Bundle()
                    args.putInt("POSITION", position)
                    args.putString("NAME", dataSet[position].name)
                    args.putInt("VALUE", dataSet[position].value)
                    args.putBoolean("PLUS", isPlus)
                    arguments = args
                }
                itemDialogFragment.show(context.supportFragmentManager, "update")
            }
        }

        // This runs for user taps and also for programmatic isChecked changes, including the one
        // in onBindViewHolder and the revert below.
        viewHolder.itemView.findViewById<CheckBox>(R.id.checkBox).setOnCheckedChangeListener{
            _: CompoundButton, isChecked: Boolean ->
            val position = viewHolder.adapterPosition
            // Matches any character that is neither whitespace nor an ideographic space
            val nonEmptyRegex = """[^\s　]""".toRegex()
            if (isChecked){
                if (!nonEmptyRegex.containsMatchIn(dataSet[position].name)){
                    dataSet[position].check = false
                    viewHolder.mRowName.setTextColor(Color.GRAY)
                    viewHolder.mRowDetail.setTextColor(Color.GRAY)
                    viewHolder.mCheckBox.isChecked = false
                    Toast.makeText(context, R.string.blank, Toast.LENGTH_SHORT).show()
                }else{
                    dataSet[position].check = true
                    viewHolder.mRowName.setTextColor(Color.BLACK)
                    viewHolder.mRowDetail.setTextColor(Color.BLACK)
                }
            }else{
                dataSet[position].check = false
                viewHolder.mRowName.setTextColor(Color.GRAY)
                viewHolder.mRowDetail.setTextColor(Color.GRAY)
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        // The stored currency index, 0 by default, picks the locale, the digit count that fills
        // the format string, and the divisor applied to the value before display.
        val (locale, digit, divisor) = getLocaleAndDigit(sharedPref.getInt(context.getString(R.string.currency), 0))
        val format = context.getString(R.string.format, digit)

        val nonEmptyRegex = """[^\s　]""".toRegex()
        if (!nonEmptyRegex.containsMatchIn(dataSet[position].name)){
            holder.mCheckBox.isChecked = false
        }
        // The stored flag decides the final box state. Setting it can fire the checked-change
        // listener, which writes the flag back for this position.
        holder.mCheckBox.isChecked = dataSet[position].check
        holder.mRowName.text = dataSet[position].name
        holder.mRowDetail.text = String.format(locale, format, dataSet[position].value / divisor)

        when (dataSet[position].check) {
            true -> {
                holder.mRowName.setTextColor(Color.BLACK)
                holder.mRowDetail.setTextColor(Color.BLACK)
            }
            false -> {
                holder.mRowName.setTextColor(Color.GRAY)
                holder.mRowDetail.setTextColor(Color.GRAY)
            }
        }
    }

    companion object{
        const val TAG = "ItemAdapter"
    }
}
