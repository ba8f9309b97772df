/*
 * Shows a single-choice dialog of four edit actions for a year and month passed in the arguments,
 * and forwards the chosen action to the host. The host must implement NoticeDialogListener; this
 * is checked in onAttach, and the reference is cleared in onDetach, so callbacks only reach an
 * attached host.
 */
package com.dradano.gehaltverwalter

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class SelectEditDialog : DialogFragment() {
    interface NoticeDialogListener {
        fun plusEdit(year: Int, month: Int)
        fun minusEdit(year: Int, month: Int)
        fun workEdit(year: Int, month: Int)
        fun memoEdit(year: Int, month: Int)
    }
    private var listener: NoticeDialogListener? = null
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is NoticeDialogListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }
    override fun onDetach() {
        super.onDetach()
        listener = null
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = context
        val args = arguments
        if (context != null && args != null) {
            // Missing keys read as 0, so only an explicit -1 selects the fallback below.
            val year = args.getInt("YEAR")
            val month = args.getInt("MONTH")
            // A YEAR of -1, like missing context or arguments, yields the plain default dialog
            // with no choices.
            return if (year == -1) {
                super.onCreateDialog(savedInstanceState)
            } else {
                val documentTitle = resources.getString(R.string.input)
                val pickerContents = arrayOf(
                    resources.getString(R.string.text_income),
                    resources.getString(R.string.text_deduction),
                    resources.getString(R.string.service_record),
                    resources.getString(R.string.text_memo)
                )
                // Tracks the highlighted item, starting at 0 to match the preselected first entry,
                // since the OK button reports only itself.
                var which = 0
                AlertDialog.Builder(context).apply {
                    setIcon(R.mipmap.ic_launcher)
                    setTitle(documentTitle)
                    setSingleChoiceItems(pickerContents, 0) { _, id -> which = id }
                    // On OK the index maps in order to income, deduction, service record and memo;
                    // Cancel only closes the dialog.
                    setPositiveButton(android.R.string.ok) { _, _ ->
                        when (which) {
                            0 -> listener?.plusEdit(year, month)
                            1 -> listener?.minusEdit(year, month)
                            2 -> listener?.workEdit(year, month)
                            3 -> listener?.memoEdit(year, month)
                        }
                    }
                    setNegativeButton(android.R.string.cancel, null)
                }.create()
            }
        } else {
            return super.onCreateDialog(savedInstanceState)
        }
    }
}
