/*
 * Edits the name and default value of one income or deduction row, prefilled from the arguments
 * NAME, VALUE, POSITION and PLUS. The value is formatted with the digit count and divisor chosen
 * by the stored currency index. It is parsed back with the same divisor when OK is pressed. The
 * result goes to the host through rowUpdate, so the host activity must implement
 * NoticeDialogListener or attaching throws.
 */
package com.dradano.gehaltverwalter

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager

import com.google.android.material.textfield.TextInputLayout

class DialogEditItem : DialogFragment() {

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
        val context = context ?: return super.onCreateDialog(savedInstanceState)
        // The activity serves as the builder context and supplies the inflater; a missing context,
        // activity or arguments yields the default dialog.
        val activity = activity ?: return super.onCreateDialog(savedInstanceState)
        val bundle = arguments ?: return super.onCreateDialog(savedInstanceState)
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        val inflater: LayoutInflater = activity.layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_item_edit, null)

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Uses currency index 0 when none is stored.
        val currencyIdx = sharedPreferences.getInt(getString(R.string.currency),0)
        // Only digit and divisor are used here; the first component is ignored.
        val (_, digit, divisor) = getLocaleAndDigit(currencyIdx)
        val fmt = getString(R.string.format_edit, digit)

        val value = bundle.getInt("VALUE", 0)
        // POSITION falls back to -1 and PLUS to true when absent.
        val position = bundle.getInt("POSITION", -1)
        val isPlus = bundle.getBoolean("PLUS", true)

        // Inserted text containing ^ is dropped whole: pasting "a^b" inserts nothing, while "ab"
        // is kept unchanged.
        val filter = InputFilter { source, _, _, _, _, _ -> if (source.toString().contains("^")) "" else source }

        val nameField = dialogView.findViewById<TextInputLayout>(R.id.dialogItem0)!!
        val valueField = dialogView.findViewById<TextInputLayout>(R.id.dialogItem1)!!
        nameField.hint = activity.getString(R.string.item_name)
        valueField.hint = activity.getString(R.string.default_value)
        nameField.editText?.setText(bundle.getString("NAME"))
        // A stored 0 shows an empty field rather than a formatted zero.
        valueField.editText?.setText(if(value != 0) textFormat(fmt, value, divisor) else "")
        // Puts the cursor at the end of the prefilled text.
        nameField.editText?.setSelection(nameField.editText?.length()?:0)
        valueField.editText?.setSelection(valueField.editText?.length()?:0)
        // Only the name field gets the ^ filter; the value field has none.
        nameField.editText?.filters = arrayOf(filter)

        builder.setView(dialogView)
        // The title resource takes the row position, and PLUS selects the income or the deduction
        // wording.
        builder.setTitle(getString(if(isPlus) R.string.income_line else R.string.deduction_line, position))
        builder.setIcon(R.mipmap.ic_launcher)
        builder.setPositiveButton(android.R.string.ok) { _: DialogInterface, _: Int ->
            val name = nameField.editText?.text.toString()
            // The value is read only when OK is pressed. Position and isPlus are passed back
            // unchanged, so the host updates the same row.
            val defaultValue = text2int(valueField.editText!!, divisor)
            // After onDetach the listener is null and the edit is discarded.
            listener?.rowUpdate(position, name, defaultValue, isPlus)
        }
        // Cancel has no handler, so dismissing leaves the row unchanged.
        builder.setNegativeButton(android.R.string.cancel, null)

        return builder.create()
    }

    interface NoticeDialogListener{
        fun rowUpdate(position: Int, name: String, value: Int, isPlus: Boolean)
    }
}
