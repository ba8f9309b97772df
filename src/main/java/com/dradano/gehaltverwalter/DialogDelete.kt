/*
 * Asks the user to confirm deleting every Report record for the year passed as "YEAR". On Yes it
 * deletes those records from the default Realm in one transaction, closes the Realm and then asks
 * the host activity to rebuild its table through NoticeDialogListener. A host without that
 * listener makes onAttach throw.
 */
package com.dradano.gehaltverwalter

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import io.realm.Realm

class DialogDelete : DialogFragment() {

    private var listener: NoticeDialogListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is NoticeDialogListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = context ?: return super.onCreateDialog(savedInstanceState)

        // arguments!! throws if no bundle was set; a missing YEAR key reads as 0.
        val year = arguments!!.getInt("YEAR")

        val builder: AlertDialog.Builder = AlertDialog.Builder(context)

        //Message
        builder.setMessage(getString(R.string.delete_meg, year))
        //Buttons
        builder.setPositiveButton(android.R.string.yes) { _: DialogInterface, _: Int ->
            //Perform the database operation
            val realm = Realm.getDefaultInstance()
            val query = realm.where(Report::class.java)
            // The query runs before the transaction, and the results are deleted inside it because
            // Realm only allows writes within a transaction.
            val rows = query.equalTo("year", year).findAll()
            realm.executeTransaction {
                rows.deleteAllFromRealm()
            }
            // The instance is closed only once the transaction has finished, before the host is
            // notified.
            realm.close()
            listener?.tafelInitial(isAllDelete = true, isAllSet = false)
        }
        builder.setNegativeButton(android.R.string.no, null)

        return builder.create()
    }

    interface NoticeDialogListener{
        fun tafelInitial(isAllDelete: Boolean, isAllSet: Boolean)
    }

}
