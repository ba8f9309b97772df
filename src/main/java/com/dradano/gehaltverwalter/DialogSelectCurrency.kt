/*
 * Lets the user pick a currency from a string-array list, stores the choice as an int preference
 * and then asks the host to restart with ActivityMain.INTENT_CODE_CURRENCY. List rows 7 and 8 are
 * saved as -1 and -2 and are read back the other way. The stored code and the list row therefore
 * differ only for those two.
 */
package com.dradano.gehaltverwalter

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager

class DialogSelectCurrency: DialogFragment() {

    interface NoticeDialogListener {
        fun restart(code: Int)
    }

    private var listener: NoticeDialogListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = if (context is NoticeDialogListener) {
            context
        } else {
            throw RuntimeException(context.toString() +
                    " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = context ?: return super.onCreateDialog(savedInstanceState)
        val sharedPref = PreferenceManager
            .getDefaultSharedPreferences(context)
        val currency = resources.getStringArray(R.array.select_currency_arr)
        var mCurrencySelect: Int = sharedPref.getInt(getString(R.string.currency), 0)

        // Maps stored codes to list rows: a stored -2 checks row 8, -1 checks row 7, and any other
        // value, 0 by default, is used as the row itself.
        mCurrencySelect = when (mCurrencySelect) {
            -2 -> 8
            -1 -> 7
            else -> mCurrencySelect
        }

        // Updated on each tap. Cancel drops it, so only OK saves the choice.
        var checkedItem = mCurrencySelect
        val builder = AlertDialog.Builder(context)
        builder.setIcon(R.mipmap.ic_launcher)
            .setTitle(R.string.select_currency)
            .setSingleChoiceItems(currency, mCurrencySelect) { _, which ->
            checkedItem = which
            }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val editor = sharedPref.edit()
                // Reverses the mapping above: picking row 7 stores -1, row 8 stores -2, and row 3
                // stores 3.
                when(checkedItem) {
                    7 -> editor.putInt(getString(R.string.currency), -1).commit()
                    8 -> editor.putInt(getString(R.string.currency), -2).commit()
                    else -> editor.putInt(getString(R.string.currency), checkedItem).commit()
                }
                // commit() writes synchronously, so the value is saved before the host is asked to
                // restart.
                listener?.restart(ActivityMain.INTENT_CODE_CURRENCY)
            }
            .setNegativeButton(android.R.string.cancel, null)
        return builder.create()
    }
}
