/*
 * Builds an alert dialog whose title, message and buttons come from the fragment arguments. The
 * host activity must implement NoticeDialogListener, which is checked on attach and receives
 * purchaseDialog when the purchase button is pressed. The "case" argument picks the buttons: 0
 * gives OK only, 1 gives a purchase button labelled with adPrice plus Cancel, 2 gives OK plus a
 * button that opens the subscription URL. Any other case value gives a dialog with no buttons.
 */
package com.dradano.gehaltverwalter

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class DialogAdInfo : DialogFragment() {

    private var listener: NoticeDialogListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is NoticeDialogListener) {
            listener = context
        } else {
            // Attaching to a host without the listener fails at once instead of dropping the
            // purchase callback later.
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without a context or arguments the plain DialogFragment dialog is returned instead.
        val context = context ?: return super.onCreateDialog(savedInstanceState)
        val bundle = arguments ?: return super.onCreateDialog(savedInstanceState)

        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        //Icon
        builder.setIcon(R.mipmap.ic_launcher)

        // Missing keys fall back to string resources, and adPrice falls back to the OK label.
        val title = bundle.getString("title", getString(R.string.loading_title))
        val meg = bundle.getString("meg", getString(R.string.loading_meg))
        val adPrice = bundle.getString("adPrice", getString(android.R.string.ok))
        val case = bundle.getInt("case", 0)

        //Title
        builder.setTitle(title)
        //Message
        builder.setMessage(meg)

        when (case) {
            0 ->{
                builder.setPositiveButton(android.R.string.ok, null)
            }
            1 ->
            {
                // After onDetach the listener is null and this click does nothing.
                builder.setPositiveButton(adPrice) { _: DialogInterface, _: Int ->
                    listener?.purchaseDialog()
                }
                builder.setNegativeButton(android.R.string.cancel, null)
            }
            2 ->
            {
                builder.setPositiveButton(android.R.string.ok, null)
                builder.setNegativeButton(R.string.play_store) { _: DialogInterface, _: Int ->
                    val uri = Uri.parse(getString(R.string.subscription_url))
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
            }
        }
        return builder.create()
    }

    interface NoticeDialogListener{
        fun purchaseDialog()
    }
}
