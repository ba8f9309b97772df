/*
 * Builds a message dialog entirely from its fragment arguments. Its negative button opens the
 * app's web address in a viewer, and its positive button only closes it.
 */
package com.dradano.gehaltverwalter

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class DialogNews: DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = context ?: return super.onCreateDialog(savedInstanceState)
        val builder = AlertDialog.Builder(context)
        val title = arguments?.getString("title")
        val pButton = arguments?.getString("pButton")
        // The negative label is read from the key "mButton".
        val nButton = arguments?.getString("mButton")
        builder.setIcon(R.mipmap.ic_launcher)
        // The title text "NO" means no title is set; any other value, null included, goes to
        // setTitle.
        if (title != "NO") {
            builder.setTitle(title)
        }
        builder.setMessage(arguments?.getString("meg"))
            .setPositiveButton(pButton, null)
            .setNegativeButton(nButton) { _, _ ->
                val uri = Uri.parse(getString(R.string.app_url))
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        return builder.create()
    }
}
