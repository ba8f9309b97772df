/*
 * Shows the app's about box: an inflated layout with its version text filled in, an OK button that
 * only closes it and, when the stored "EEA" flag is set, a second button that asks the host to
 * change its ad status. The host must implement NoticeDialogListener. onAttach stores it and
 * onDetach clears it, so the button reaches the host only while attached.
 */
package com.dradano.gehaltverwalter

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager

class DialogLicense: DialogFragment() {

    interface NoticeDialogListener {
        fun changeAdStatus(adSet: Boolean)
    }

    private var listener: NoticeDialogListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws at attach time if the host lacks the listener, so a missing callback fails at
        // once rather than as a silent no-op.
        listener = if (context is NoticeDialogListener) {
            context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = context ?: return super.onCreateDialog(savedInstanceState)
        val sharedPref = PreferenceManager
            .getDefaultSharedPreferences(context)
        val builder = AlertDialog.Builder(context)
        val inflater = activity?.layoutInflater
        val dialogLayout = inflater?.inflate(R.layout.dialog_license, null)
        builder.setView(dialogLayout)
        builder.setTitle(R.string.about_app)
            .setIcon(R.mipmap.ic_launcher)
            .setPositiveButton(android.R.string.ok, null)

        // The EEA button exists only when this preference is true, and an absent preference counts
        // as false.
        if (sharedPref.getBoolean("EEA", false)) {
            builder.setNegativeButton(R.string.eea){ _, _ ->
                val online = isOnline(context)
                // changeAdStatus(false) is sent only when isOnline returns true; otherwise the
                // user just sees a toast.
                if (online)
                    listener?.changeAdStatus(false)
                if (!online) Toast.makeText(context, R.string.connect, Toast.LENGTH_SHORT).show()
            }
        }
        val dialog = builder.create()
        // Setting the text after create() still works because the dialog shows this same inflated
        // view. dialogLayout is null only when there is no activity, and the !! then throws.
        dialogLayout?.findViewById<TextView>(R.id.version_code)!!.text = getVersionName(context)
        return dialog
    }
}
