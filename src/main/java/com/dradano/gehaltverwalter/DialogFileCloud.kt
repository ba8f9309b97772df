/*
 * Lets the user pick one cloud backup from a single-choice list and then restore or delete it,
 * passing that backup's ID to the hosting activity. Labels come from FILE_LIST and IDs from IDs in
 * the arguments, matched by index, so both arrays must list the backups in the same order.
 */
package com.dradano.gehaltverwalter

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class DialogFileCloud : DialogFragment() {

    private var listener: NoticeDialogListener? = null

    /**
     * Callback-Schnittstelle, die von Activities implementiert werden muss, die dieses Fragment
     * verwenden, um mit dem Fragment zu interagieren, um das Ereignis an seine Activity zurückmelden zu lassen.
     */
    interface NoticeDialogListener {
        fun restoreFromCloud(fileId: String)
        fun removeFromCloud(fileId: String)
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
        val mItem = bundle.getStringArray("FILE_LIST")
        val mIDs = bundle.getStringArray("IDs")
        // Starts at 0 to match the preselected item and changes on each tap. Tapping a row does
        // not close the dialog; only the buttons do.
        var checkedItem: Int = 0
        builder
            .setTitle(R.string.select_backup)
            .setIcon(R.mipmap.ic_launcher)
            .setSingleChoiceItems(mItem, 0) { _, which ->
                checkedItem = which
            }

        builder.setNegativeButton(android.R.string.cancel, null)


        builder.setPositiveButton(android.R.string.ok,
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int ) {
                    // Takes the ID at the selected index. If the IDs array is missing, an empty
                    // string is passed.
                    listener?.restoreFromCloud(mIDs?.get(checkedItem) ?: "")

                }
            })

        builder.setNeutralButton(R.string.delete, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                // Uses the same index lookup as OK, but asks the host to delete that backup.
                listener?.removeFromCloud(mIDs?.get(checkedItem) ?: "")
            }
        })

        return builder.create()
    }
}
