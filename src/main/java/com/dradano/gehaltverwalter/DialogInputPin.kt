/*
 * Shows a PIN prompt that cannot be cancelled by tapping outside. OK hands the typed digits to the
 * host's verifyPinCode, and the back key asks the host to finishApp and closes the dialog. The
 * host activity does the actual check and must implement NoticeDialogListener, which onAttach
 * enforces and onDetach releases.
 */
package com.dradano.gehaltverwalter

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.google.android.material.textfield.TextInputLayout

class DialogInputPin : DialogFragment() {

    private var listener: NoticeDialogListener? = null

    /**
     * Callback-Schnittstelle, die von Activities implementiert werden muss, die dieses Fragment
     * verwenden, um mit dem Fragment zu interagieren, um das Ereignis an seine Activity zurückmelden zu lassen.
     */
    interface NoticeDialogListener {
        fun finishApp()
        fun verifyPinCode(code: String)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        listener = if (context is NoticeDialogListener) context
         else throw RuntimeException("$context must implement OnFragmentInteractionListener")
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context: Context = context?:return super.onCreateDialog(savedInstanceState)
        val activity: Activity = activity?:return super.onCreateDialog(savedInstanceState)
        val mDialogBuilder = AlertDialog.Builder(context)
        val mInflater = activity.layoutInflater
        val mDialogView = mInflater.inflate(R.layout.dialog_pin_lock, null)
        val textInput: TextInputLayout = mDialogView.findViewById(R.id.pinCode)

        // Numeric keyboard with masked digits; the typed text is still passed on unchanged.
        textInput.editText?.inputType =InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD

        // nicht sichtbar
        val pinNote: TextView = mDialogView.findViewById(R.id.pinNote)
        // The note view in the inflated layout is hidden in this prompt.
        pinNote.visibility = View.GONE

        mDialogBuilder.setView(mDialogView)
        mDialogBuilder
                .setTitle(R.string.input_pin)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(android.R.string.ok, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {

                        // Sends the raw text, or an empty string when the field has no EditText.
                        // Whether the code matches is decided by the host.
                        listener?.verifyPinCode(
                            (textInput.editText?.text ?: "").toString()
                        )

                    }
                })
                .setOnKeyListener(object : DialogInterface.OnKeyListener{
                    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
                        // Reacts only on key-up, so each back press triggers once, and returning
                        // true consumes it. Other keys return false and keep their normal
                        // handling.
                        return if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK){
                            listener?.finishApp()
                            dismiss()
                            true
                        }
                        else false
                    }
                })
        // Makes the dialog ignore outside touches and its own back-key cancel, so it closes only
        // through OK or the back-key handler above.
        this.isCancelable = false
        return mDialogBuilder.create()
    }
}
