/*
 * Binds Report records from a Realm collection to list rows, showing a column label, payment,
 * deduction and net amount per row. Each getView call reuses a recycled row through the ViewHolder
 * stored in its tag. It then rereads the fiscal start month, theme and currency from the default
 * shared preferences, so changed settings show on the next redraw. Amounts are divided by the
 * currency divisor and formatted with its locale, and the payment and deduction texts are coloured
 * by sign.
 */
package com.dradano.gehaltverwalter

import android.content.Context
import android.graphics.Color
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import io.realm.OrderedRealmCollection
import io.realm.RealmBaseAdapter
import java.util.Calendar

class ReportAdapter(
    data: OrderedRealmCollection<Report>,
    private val context: Context
) : RealmBaseAdapter<Report>(data) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder
        // Only a fresh row is inflated and given a ViewHolder; a recycled one already carries its
        // holder in its tag.
        if (convertView == null) {
            view = LayoutInflater.from(parent?.context).inflate(R.layout.report_item, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }
        // Copied into a local so the nullable property is read once and smart-cast below; when it
        // is null the row is returned unbound.
        val adapterData = adapterData
        if (adapterData != null) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val fiscal = preferences.getInt("fiscal", 0)
            val theme = preferences.getInt(context.getString(R.string.theme), 0)
            val colorId = when (theme) {
                1 -> R.color.colorPrimaryDarkFryxell
                2 -> R.color.colorPrimaryDarkCranach
                else -> R.color.colorPrimaryDarkDefault
            }
            // Indices 0..11 hold month names starting at the fiscal month, 12..14 the bonus labels
            val colName = arrayOf(
                "", "", "", "", "", "", "", "", "", "", "", "",
                preferences.getString("BONUS0", context.getString(R.string.row14))
                    ?: context.getString(R.string.row14),
                preferences.getString("BONUS1", context.getString(R.string.row17))
                    ?: context.getString(R.string.row17),
                preferences.getString("BONUS2", context.getString(R.string.row23))
                    ?: context.getString(R.string.row23)
            )
            val calendar = Calendar.getInstance()
            for (i in 0..11) {
                // Calendar months are zero-based, so with fiscal 3 index 0 gets month 3 and index
                // 9 wraps to month 0. The day is fixed at 1 so no date overflows into the next
                // month, and the year is never shown.
                calendar.set(2018, (i + fiscal) % 12, 1)
                colName[i] = DateUtils.formatDateTime(
                    context,
                    calendar.timeInMillis,
                    DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_MONTH_DAY or
                        DateUtils.FORMAT_ABBREV_MONTH or DateUtils.FORMAT_NO_YEAR
                )
            }
            // getLocaleAndDigit returns three values from the stored currency index: the
            // formatting locale, the digit count passed into the format resource and the divisor
            // applied to every amount.
            val (locale, digit, divisor) = getLocaleAndDigit(preferences
                .getInt(context.getString(R.string.currency), 0))
            val format = context.getString(R.string.format, digit)
            val reportData = adapterData[position]
            with(holder) {
                // month is used as an index into colName, so 0..11 give month labels and 12..14
                // the bonus labels; any other value throws.
                item1.text = colName[reportData.month]
                item2.text = String.format(locale, format, reportData.payment / divisor)
                item3.text = String.format(locale, format, reportData.deduction / divisor)
                item4.text = String.format(locale, format, reportData.net / divisor)
                // Payment and deduction use opposite signs: a positive payment is blue but a
                // positive deduction is red, and zero falls back to the theme's dark primary
                // colour.
                item2.setTextColor(when {
                    reportData.payment > 0 -> Color.BLUE
                    reportData.payment < 0 -> Color.RED
                    else -> ContextCompat.getColor(context, colorId)
                })
                item3.setTextColor(when {
                    reportData.deduction < 0 -> Color.BLUE
                    reportData.deduction > 0 -> Color.RED
                    else -> ContextCompat.getColor(context, colorId)
                })
                // Even positions get the ripple drawable and odd ones none, giving alternating row
                // backgrounds.
                if (position % 2 == 0) {
                    backGround.setBackgroundResource(R.drawable.list_ripple)
                } else {
                    backGround.background = null
                }
            }
        }
        return view
    }

    inner class ViewHolder(cell: View) {
        val item1: TextView = cell.findViewById(R.id.item1)
        val item2: TextView = cell.findViewById(R.id.item2)
        val item3: TextView = cell.findViewById(R.id.item3)
        val item4: TextView = cell.findViewById(R.id.item4)
        val backGround: ConstraintLayout = cell.findViewById(R.id.itemBackground)
    }

    companion object {
        const val TAG = "ReportAdapter"
    }
}
