/*
 * Lets the user view, change or clear the stored PIN. The field is pre-filled from the "PIN"
 * preference. OK hands the typed text to the host through setPinCode, while the reset button
 * writes an empty string to the preference itself without calling the host. The host must
 * implement NoticeDialogListener, which is held only between onAttach and onDetach.
 */
package com.dradano.gehaltverwalter

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.google.android.material.textfield.TextInputLayout

class DialogPinLock: DialogFragment() {

    interface NoticeDialogListener {
        fun setPinCode(code: String)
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

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = context ?: return super.onCreateDialog(savedInstanceState)
        // The activity is needed for its layout inflater, so without one the base dialog is
        // returned.
        val activity = activity ?: return super.onCreateDialog(savedInstanceState)
        val builder = AlertDialog.Builder(context)
        val inflater = activity.layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_pin_lock, null)
        val pinCode = dialogLayout?.findViewById<TextInputLayout>(R.id.pinCode)
        val sharedPref = PreferenceManager
            .getDefaultSharedPreferences(context)
        // Created up front and captured by the reset button's click handler.
        val editor = sharedPref.edit()
        builder.setView(dialogLayout)
        builder.setTitle(R.string.pin_lock)
            .setIcon(R.mipmap.ic_launcher)
            .setNegativeButton(android.R.string.cancel, null)
            .setNeutralButton(R.string.reset_code) { _, _ ->
                editor.putString("PIN", "").apply()
            }
            .setPositiveButton(android.R.string.ok){ _, _ ->
                listener?.setPinCode(pinCode?.editText?.text?.toString()?: "")
            }

        // An absent or null stored PIN counts as empty. The cursor is then placed after its last
        // character.
        val value = sharedPref.getString("PIN", "")?: ""
        pinCode!!.editText?.setText(value)
        pinCode.editText?.setSelection(value.length)

        return builder.create()
    }
}
