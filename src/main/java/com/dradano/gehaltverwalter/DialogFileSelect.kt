package com.dradano.gehaltverwalter

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Ein einfacher [Fragment]-Unterklasse.
 * Aktivitäten, die dieses Fragment enthalten, müssen die dargestellte Schnittstelle implementieren
 * [DialogFileSelect.NoticeDialogListener] Schnittstelle.
 */
class DialogFileSelect : DialogFragment() {

    /**
     * Set only between onAttach and onDetach, so clicks after detach reach no host.
     */
    private var listener: NoticeDialogListener? = null

    /**
     * Callback-Schnittstelle, die von Activities implementiert werden muss, die dieses Fragment
     * verwenden, um mit dem Fragment zu interagieren, um das Ereignis an seine Activity zurückmelden zu lassen.
     */
    interface NoticeDialogListener {
        /**
         * path is the "PATH" argument followed directly by the chosen item name with nothing in
         * between. For example, "/backup/" and "a.txt" give "/backup/a.txt".
         */
        fun restore(path: String)
        fun remove(path: String)
    }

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
        val context: Context = context?:return super.onCreateDialog(savedInstanceState)
        val bundle: Bundle = arguments?:return super.onCreateDialog(savedInstanceState)
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        val title = bundle.getString("title")
        val mItem = bundle.getStringArray("item")
        // Defaults to an empty prefix, so the item name alone is passed.
        val mPath = bundle.getString("PATH","")
        // Starts at 0 to match the preselected first item, so pressing OK without a tap uses the
        // first entry.
        var checkedItem: Int = 0
        builder
                .setTitle(title)
                .setIcon(R.mipmap.ic_launcher)
                .setSingleChoiceItems(mItem, 0){ _, which ->
                    checkedItem = which
                }

        builder.setNegativeButton(android.R.string.cancel, null)


        builder.setPositiveButton(android.R.string.ok,
                DialogInterface.OnClickListener { _, _ ->
                    listener?.restore(
                        "$mPath${
                            mItem?.get(checkedItem)
                        }"
                    )
                })

        // Delete builds the same path as restore, from the current selection.
        builder.setNeutralButton(R.string.delete, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                listener?.remove("$mPath${mItem?.get(checkedItem)}")
            }
        })
      return builder.create()
    }
}
