/*
 * Shows a help message with two buttons, each opening an address from a string resource in
 * whichever app handles a view intent, plus a cancel button. It needs no arguments and reports
 * nothing to its host.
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

/**
 * Ein einfacher [Fragment]-Unterklasse.
 *
 */
class DialogHelp : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without a context, the plain DialogFragment dialog is returned.
        val context: Context = context?:return super.onCreateDialog(savedInstanceState)
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.enquiry)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(R.string.dialog_help_meg)
                .setPositiveButton(R.string.google_form, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        // The address is read from resources only when the button is clicked.
                        val address = Uri.parse(getString(R.string.frage_url))
                        val openlink = Intent(Intent.ACTION_VIEW, address)
                        startActivity(openlink)
                    }
                })
                .setNegativeButton(R.string.twitter, object : DialogInterface.OnClickListener {
                    // Works like the positive button, but with the second address resource.
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        val address = Uri.parse(getString(R.string.twitter_url))
                        val openlink = Intent(Intent.ACTION_VIEW, address)
                        startActivity(openlink)
                    }
                })
                .setNeutralButton(android.R.string.cancel, null)
        return builder.create()
    }
}
