/*
 * Lets the user pick a theme from a string-array list, saves the chosen row as an int preference
 * and then asks the host to restart with code 10. Unlike the currency dialog, the row index is
 * stored as it is, with 0 as the default.
 */
package com.dradano.gehaltverwalter

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager

class DialogSelectTheme: DialogFragment() {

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
        val theme = resources.getStringArray(R.array.select_theme_arr)
        // Holds the row checked so far. Taps only change this local value, and Cancel leaves the
        // preference as it was.
        var checkedItem = sharedPref.getInt(getString(R.string.theme), 0)
        val builder = AlertDialog.Builder(context)
        builder.setIcon(R.mipmap.ic_launcher)
            .setTitle(R.string.select_theme)
            .setSingleChoiceItems(theme, checkedItem) { _, which ->
                checkedItem = which
            }
            .setPositiveButton(android.R.string.ok){ _, _ ->
                sharedPref.edit()
                    .putInt(getString(R.string.theme), checkedItem)
                    .commit()
                // This runs after commit(), which writes synchronously, so the new theme is
                // already saved when restart is called.
                listener?.restart(10)
            }
            .setNegativeButton(android.R.string.cancel, null)
        return builder.create()
    }

}
