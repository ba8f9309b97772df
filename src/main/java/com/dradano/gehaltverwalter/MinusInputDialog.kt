/*
 * Shows a dialog for editing sixteen deduction amounts of one Report, loaded from the default
 * Realm by the "REPORT_ID" argument. Item records with id above 15, sorted by id, line up by index
 * with the sixteen input fields and give each slot its on/off flag, label and default value. The
 * fields are prefilled either from the report's own deductions or from the Item defaults, and
 * disabled slots are hidden. OK writes the enabled values, their total and the resulting net back
 * to the report, Delete zeroes them all, and both then call the hosting activity through
 * NoticeDialogListener.
 */
package com.dradano.gehaltverwalter

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.google.android.material.textfield.TextInputLayout
import io.realm.Realm

/**
 * The hosting activity must implement NoticeDialogListener; onAttach enforces this before any
 * dialog is built.
 */
class MinusInputDialog : DialogFragment() {


     /**
      * Callback the activity gets after the report's deductions have been saved or cleared.
      */
     interface NoticeDialogListener {
        fun setMinusCard()
    }


    /**
     * Set only between onAttach and onDetach, so button handlers call it with ?. and skip it once
     * the dialog is detached.
     */
    private var listener: NoticeDialogListener? = null


    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is NoticeDialogListener) {
            listener = context
        }
        else {
            // Attaching to any context that lacks the interface fails immediately instead of
            // failing later in a button handler.
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }


    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // If context, activity or arguments are missing, the base DialogFragment dialog is
        // returned with none of the fields or buttons below.
        val context = this.context ?: return super.onCreateDialog(savedInstanceState)
        val activity = this.activity ?: return super.onCreateDialog(savedInstanceState)
        val args = this.arguments ?: return super.onCreateDialog(savedInstanceState)

        val builder = AlertDialog.Builder(context)

        // Get the layout inflater
        val reportID = args.getLong("REPORT_ID", -1)

        // Inflated without a parent because the view is handed to the AlertDialog builder further
        // down.
        val inflater = activity.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_minus, null)

        val realm = Realm.getDefaultInstance()
        // reportID defaults to -1 when the argument is absent; then report stays null unless a
        // Report has that id, the fields stay empty and both buttons write nothing.
        val report = realm.where(Report::class.java).equalTo("id", reportID)
                .findFirst()
        // Index i of these results is paired with input field i, so the sort by id fixes which
        // Item controls which slot.
        val itemsResults = realm.where(Item::class.java).greaterThan("id", 15)
                .sort("id")
                .findAll()

        // вытаскиваем из arrays.xml deduction_arr строки всех вычетов
        val staticNames = resources.getStringArray(R.array.deduction_arr)

        // внутренняя функция массив id полей ввода из разметки
        fun minusInputs(): Array<TextInputLayout> = arrayOf(
                dialogView.findViewById(R.id.mInput0),
                dialogView.findViewById(R.id.mInput1),
                dialogView.findViewById(R.id.mInput2),
                dialogView.findViewById(R.id.mInput3),
                dialogView.findViewById(R.id.mInput4),
                dialogView.findViewById(R.id.mInput5),
                dialogView.findViewById(R.id.mInput6),
                dialogView.findViewById(R.id.mInput7),
                dialogView.findViewById(R.id.mInput8),
                dialogView.findViewById(R.id.mInput9),
                dialogView.findViewById(R.id.mInputA),
                dialogView.findViewById(R.id.mInputB),
                dialogView.findViewById(R.id.mInputC),
                dialogView.findViewById(R.id.mInputD),
                dialogView.findViewById(R.id.mInputE),
                dialogView.findViewById(R.id.mInputF)
        )

        val layouts = minusInputs()
        // The !! throws if any of the sixteen TextInputLayouts has no EditText child.
        val editViews : Array<EditText> = Array(layouts.size) { i -> layouts[i].editText!! }

        // Stored currency choice, 0 when the preference was never set; only the second and third
        // parts of getLocaleAndDigit's result are used.
        val currency = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(getString(R.string.currency), 0)
        val localeToDigits = getLocaleAndDigit(currency)
        val currencyDigit = localeToDigits.second
        val currencyValue = localeToDigits.third
        // format_edit takes currencyDigit as its argument; the resulting pattern and currencyValue
        // are what textFormat and text2int use to convert between stored integers and field text.
        val format = getString(R.string.format_edit, currencyDigit)

        if (report != null) {
            // When mTotalAll gives a nonzero value for the report, its stored per-slot deductions
            // are shown; otherwise each slot is prefilled from its Item's wert. A zero value
            // becomes empty text so the hint stays visible.
            if (mTotalAll(report) != 0) {
                editViews[0].setText(if (report.deduction0 != 0) textFormat(format, report.deduction0, currencyValue) else "")
                editViews[1].setText(if (report.deduction1 != 0) textFormat(format, report.deduction1, currencyValue) else "")
                editViews[2].setText(if (report.deduction2 != 0) textFormat(format, report.deduction2, currencyValue) else "")
                editViews[3].setText(if (report.deduction3 != 0) textFormat(format, report.deduction3, currencyValue) else "")
                editViews[4].setText(if (report.deduction4 != 0) textFormat(format, report.deduction4, currencyValue) else "")
                editViews[5].setText(if (report.deduction5 != 0) textFormat(format, report.deduction5, currencyValue) else "")
                editViews[6].setText(if (report.deduction6 != 0) textFormat(format, report.deduction6, currencyValue) else "")
                editViews[7].setText(if (report.deduction7 != 0) textFormat(format, report.deduction7, currencyValue) else "")
                editViews[8].setText(if (report.deduction8 != 0) textFormat(format, report.deduction8, currencyValue) else "")
                editViews[9].setText(if (report.deduction9 != 0) textFormat(format, report.deduction9, currencyValue) else "")
                editViews[10].setText(if (report.deductionA != 0) textFormat(format, report.deductionA, currencyValue) else "")
                editViews[11].setText(if (report.deductionB != 0) textFormat(format, report.deductionB, currencyValue) else "")
                editViews[12].setText(if (report.deductionC != 0) textFormat(format, report.deductionC, currencyValue) else "")
                editViews[13].setText(if (report.deductionD != 0) textFormat(format, report.deductionD, currencyValue) else "")
                editViews[14].setText(if (report.deductionE != 0) textFormat(format, report.deductionE, currencyValue) else "")
                editViews[15].setText(if (report.deductionF != 0) textFormat(format, report.deductionF, currencyValue) else "")
            } else {
                for (i in 0..15) {
                    // A null Item counts as a default of 0 and leaves the field empty.
                    val wert = itemsResults[i]?.wert ?: 0
                    editViews[i].setText(if (wert != 0) textFormat(format, wert, currencyValue) else "")
                }
            }
        }

        for (i in 0..15){
        if (itemsResults[i]?.isOn == true) {
            // The label is the Item's name, or the deduction_arr entry at the same index when the
            // name is null.
            layouts[i].hint = itemsResults[i]?.name ?: staticNames[i]
            // Puts the cursor after any prefilled text.
            editViews[i].setSelection(editViews[i].text.length)
        } else {
            // GONE removes the field from the layout entirely; its EditText is still read on OK
            // but never counted or saved.
            layouts[i].visibility = View.GONE
        }
}


        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(dialogView)

        builder.setTitle(getString(R.string.input_deduction))
            builder.setIcon(R.mipmap.ic_launcher)

        builder.setPositiveButton(android.R.string.ok) { _: DialogInterface, _: Int ->

            val mValue = IntArray(16)
            var mTotal = 0

            // Every field is parsed, but only slots whose Item is on add to the total, e.g.
            // enabled values 1200 and 300 with a disabled 500 give mTotal 1500.
            editViews.forEachIndexed { i, editText ->
                mValue[i] = text2int(editText, currencyValue)
                if (itemsResults[i]?.isOn == true) mTotal += mValue[i]
            }

            for (i in 0..15)
                Log.d("DialogsInput", "mValue$i = ${mValue[i]}")
            Log.d("DialogsInput", "mTotal = $mTotal")

            realm.executeTransaction {
                if (report != null) {
                    // A disabled slot keeps whatever value the report already had, even though it
                    // is left out of the new total.
                    if (itemsResults[0]?.isOn == true) report.deduction0 = mValue[0]
                    if (itemsResults[1]?.isOn == true) report.deduction1 = mValue[1]
                    if (itemsResults[2]?.isOn == true) report.deduction2 = mValue[2]
                    if (itemsResults[3]?.isOn == true) report.deduction3 = mValue[3]
                    if (itemsResults[4]?.isOn == true) report.deduction4 = mValue[4]
                    if (itemsResults[5]?.isOn == true) report.deduction5 = mValue[5]
                    if (itemsResults[6]?.isOn == true) report.deduction6 = mValue[6]
                    if (itemsResults[7]?.isOn == true) report.deduction7 = mValue[7]
                    if (itemsResults[8]?.isOn == true) report.deduction8 = mValue[8]
                    if (itemsResults[9]?.isOn == true) report.deduction9 = mValue[9]
                    if (itemsResults[10]?.isOn == true) report.deductionA = mValue[10]
                    if (itemsResults[11]?.isOn == true) report.deductionB = mValue[11]
                    if (itemsResults[12]?.isOn == true) report.deductionC = mValue[12]
                    if (itemsResults[13]?.isOn == true) report.deductionD = mValue[13]
                    if (itemsResults[14]?.isOn == true) report.deductionE = mValue[14]
                    if (itemsResults[15]?.isOn == true) report.deductionF = mValue[15]
                    report.deduction = mTotal
                    // Net is recomputed from the stored payment, e.g. payment 20000 with mTotal
                    // 1500 gives net 18500.
                    report.net = report.payment - mTotal
                }
            }

            // Lets the activity refresh its display of the deductions after the transaction has
            // finished.
            listener?.setMinusCard()

        }

        // A null listener just dismisses the dialog, leaving the report unchanged.
        builder.setNegativeButton(android.R.string.cancel, null)

        // Delete ignores the isOn flags and clears all sixteen slots and the total.
        builder.setNeutralButton(R.string.delete) { _: DialogInterface, _: Int ->
            realm.executeTransaction {
                if (report != null) {
                    report.deduction = 0
                    report.deduction0 = 0
                    report.deduction1 = 0
                    report.deduction2 = 0
                    report.deduction3 = 0
                    report.deduction4 = 0
                    report.deduction5 = 0
                    report.deduction6 = 0
                    report.deduction7 = 0
                    report.deduction8 = 0
                    report.deduction9 = 0
                    report.deductionA = 0
                    report.deductionB = 0
                    report.deductionC = 0
                    report.deductionD = 0
                    report.deductionE = 0
                    report.deductionF = 0
                    // With no deductions left, net equals the payment.
                    report.net = report.payment
                }
            }

            listener?.setMinusCard()

        }

        // Create the AlertDialog object and return it
        realm.close()
        return builder.create()
    }


}
