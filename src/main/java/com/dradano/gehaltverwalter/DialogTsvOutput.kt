/*
 * Asks the user to confirm an export. The export button calls mailIntent on the host, which must
 * implement NoticeDialogListener, and Cancel only closes the dialog.
 */
package com.dradano.gehaltverwalter

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class DialogTsvOutput: DialogFragment() {

    interface NoticeDialogListener {
        fun mailIntent()
    }

    private var listener: NoticeDialogListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host without the listener throws, so a missing callback fails at once.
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
        // Without a context, the base class builds the dialog instead.
        val context = context ?: return super.onCreateDialog(savedInstanceState)
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.export_title)
            .setIcon(R.mipmap.ic_launcher)
            .setMessage(R.string.export_meg)
            .setPositiveButton(R.string.export) { _, _ ->
                listener?.mailIntent()
            }
            .setNegativeButton(android.R.string.cancel, null)
        return builder.create()
    }
}
