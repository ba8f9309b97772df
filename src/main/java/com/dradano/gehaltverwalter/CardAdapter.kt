/*
 * Shows a list of CardRow values as rows inflated from row_card, one row per element, with each
 * row's name and its formatted text; the numeric value is never shown here. The adapter reads the
 * public, mutable dataSet on every bind, so changes to it need the usual RecyclerView notify calls
 * before they appear.
 */
package com.dradano.gehaltverwalter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * Recycle view adapter to display the card
 *
 */
class CardAdapter(var dataSet: ArrayList<CardRow>) :
    RecyclerView.Adapter<CardAdapter.ViewHolder>() {

    override fun getItemCount() = dataSet.size

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): ViewHolder {
        val rootView =
            LayoutInflater.from(parent.context).inflate(R.layout.row_card, parent, false)
        return ViewHolder(rootView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.mCardName.text = dataSet[position].name
        viewHolder.mCardValue.text = dataSet[position].formatted
    }

    /**
     * Both text views are looked up once per holder, so binding only sets their text.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mCardName: TextView = itemView.findViewById(R.id.cardName)
        val mCardValue: TextView = itemView.findViewById(R.id.cardValue)

    }

    companion object {

        const val TAG = "CardAdapter"

    }
}
