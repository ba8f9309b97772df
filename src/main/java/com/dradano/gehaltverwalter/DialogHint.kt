/*
 * Shows a plain message dialog with an OK button, built from the title and meg arguments.
 */
package com.dradano.gehaltverwalter

import android.app.Dialog
import android.content.Context
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class DialogHint : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context: Context = context?:return super.onCreateDialog(savedInstanceState)
        val bundle: Bundle = arguments?:return super.onCreateDialog(savedInstanceState)
        val title: String? = bundle.getString("title", getString(R.string.no_title))
        val message: String? = bundle.getString("meg")
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
                .setIcon(R.mipmap.ic_launcher)
        // A missing title falls back to the no_title text, which then acts as a marker: a title
        // equal to it is not set, so arguments without a title give an untitled dialog.
        if (title != getString(R.string.no_title)) builder.setTitle(title)
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
        return builder.create()
    }
}
