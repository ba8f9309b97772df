/*
 * Edits the memo of the Realm Report chosen by the REPORT_ID argument. On OK, the text is saved in
 * a Realm transaction and passed to the host's setMemoCard.
 */
package com.dradano.gehaltverwalter

import android.app.Dialog
import android.content.Context
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.google.android.material.textfield.TextInputEditText

import io.realm.Realm

class MemoInputDialog : DialogFragment() {
    interface NoticeDialogListener {
        fun setMemoCard(memo: String)
    }
    private var listener: NoticeDialogListener? = null

    /**
     * A context without NoticeDialogListener throws here.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = when (context) {
            is NoticeDialogListener -> context
            else -> throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without a context, activity or arguments, the default dialog is returned.
        if (context == null || activity == null || arguments == null) return super.onCreateDialog(savedInstanceState)
        val builder = AlertDialog.Builder(context!!)
        // If no report matches, including the -1 default, report is null; the memo write is
        // skipped but setMemoCard still gets the text.
        val id = arguments!!.getLong("REPORT_ID", -1)

        val view = activity!!.layoutInflater.inflate(R.layout.dialog_memo, null)
        val realm: Realm = Realm.getDefaultInstance()
        val report = realm.where(Report::class.java).equalTo("id", id).findFirst()
        val memoEditText = view.findViewById<TextInputEditText>(R.id.inputMemo)
        // A stored memo equal to the string "null" is shown as an empty field.
        memoEditText.setText(if(report?.memo == "null") "" else report?.memo)
        memoEditText.setSelection(memoEditText.text!!.length)

        builder.setView(view)
        builder.setTitle(getString(R.string.input_memo))
        builder.setIcon(R.mipmap.ic_launcher)
        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            val memo = memoEditText.text.toString()
            realm.executeTransaction {
                report?.memo = memo
            }
            listener?.setMemoCard(memo)
        }
        builder.setNegativeButton(android.R.string.cancel ,null)
        realm.close()

        return builder.create()
    }
}
