/*
 * Shows an edit form for one row, prefilled from the fragment arguments (POSITION, NAME, UNIT). On
 * OK it reports the row position, the typed name and a unit flag to the hosting activity through
 * rowUpdate. The host must implement NoticeDialogListener: onAttach requires it and onDetach drops
 * the reference.
 */
package com.dradano.gehaltverwalter

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioGroup

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.google.android.material.textfield.TextInputLayout

class DialogEditService : DialogFragment() {

    /**
     * Set in onAttach and cleared in onDetach, so because of the ?. call an OK click after
     * detaching reports nothing.
     */
    private var listener: NoticeDialogListener? = null

    /**
     * Callback-Schnittstelle, die von Activities implementiert werden muss, die dieses Fragment
     * verwenden, um mit dem Fragment zu interagieren, um das Ereignis an seine Activity zurückmelden zu lassen.
     */
    interface NoticeDialogListener {
        /**
         * Receives the position passed in, the typed name, and 0 for the day option or 1 for the
         * time option.
         */
        fun rowUpdate(position: Int, name: String, unit: Int)
    }


    /**
     * Throws when the host does not implement the callback, so the dialog fails at attach time
     * instead of losing its results later.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Erzwingen Sie das Hosting Activity die Schnittstelle implementiert
        listener = if (context is NoticeDialogListener) context
        else throw RuntimeException("$context must implement OnFragmentInteractionListener")
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without arguments or a host activity, the plain dialog from DialogFragment is returned
        // instead of the edit form.
        val bundle: Bundle = arguments ?: return super.onCreateDialog(savedInstanceState)
        val mParentActivity: Activity = activity ?: return super.onCreateDialog(savedInstanceState)
        val builder = AlertDialog.Builder(mParentActivity)
        val inflater: LayoutInflater = mParentActivity.layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_service_edit, null)
        // A missing POSITION yields -1, which is still shown in the title and handed back
        // unchanged.
        val positionRow: Int = bundle.getInt("POSITION", -1)
        val intUnit: Int = bundle.getInt("UNIT", 0)
        //keinen ^ Zeichen zulassen
        val noCharacterFilter = InputFilter { source, _, _, _, _, _ ->
            if (source.toString().contains("^")) "" else source
        }

        val textInput: TextInputLayout = dialogView.findViewById(R.id.service_name)
        textInput.hint = mParentActivity.getString(R.string.item_name)
        textInput.editText?.setText(bundle.getString("NAME"))
        // Puts the cursor after the prefilled name, using 0 when the field has no EditText.
        textInput.editText?.setSelection(textInput.editText?.length()?:0)
        // The filter drops any inserted text that contains ^ as a whole, so pasting a^b inserts
        // nothing. It is attached after setText, so the prefilled name is not filtered.
        textInput.editText?.filters = arrayOf(noCharacterFilter)

        val mRadioGroup: RadioGroup = dialogView.findViewById(R.id.radioGroup)
        // Unit 0 selects the day option, and any other value, such as 5, selects the time option,
        // so on OK it comes back as 1.
        mRadioGroup.check(if (intUnit == 0) R.id.radioDay else R.id.radioTime)

        builder.setView(dialogView)
                .setTitle(getString(R.string.dienst_line, positionRow))
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(android.R.string.ok,
                        DialogInterface.OnClickListener { _, _ ->
                            listener?.rowUpdate(
                                    positionRow,
                                    textInput.editText?.text.toString(),
                                    if (mRadioGroup.checkedRadioButtonId == R.id.radioDay) 0 else 1
                            )
                        })
                .setNegativeButton(android.R.string.cancel, null)

        return builder.create()
    }
}
