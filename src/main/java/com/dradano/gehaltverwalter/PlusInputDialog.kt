/*
 * Shows an alert dialog for editing the sixteen income amounts of one stored Report, chosen by the
 * "REPORT_ID" argument. onAttach requires the host to implement NoticeDialogListener, and onDetach
 * clears it again. onCreateDialog reads the report and sixteen Item rows from the default Realm,
 * then fills, labels or hides the sixteen input fields. OK writes the enabled fields back in a
 * transaction and recomputes payment and net. Delete zeroes every payment field. Both buttons then
 * call setPlusCard on the listener.
 */
package com.dradano.gehaltverwalter

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.google.android.material.textfield.TextInputLayout
import io.realm.Realm
import io.realm.kotlin.where

class PlusInputDialog : DialogFragment() {
    /**
     * Set from the host in onAttach and null after onDetach; the button handlers call it with ?.
     * so nothing is notified once the dialog is detached.
     */
    private var listener: NoticeDialogListener? = null

    interface NoticeDialogListener {
        fun setPlusCard()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement NoticeDialogListener makes attaching throw a
        // RuntimeException, so the dialog can only be shown from such a host.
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
        // If the context, activity or arguments bundle is missing, the plain base dialog is
        // returned without this layout or any Realm access.
        val context  = context  ?: return super.onCreateDialog(savedInstanceState)
        val activity = activity ?: return super.onCreateDialog(savedInstanceState)
        val args     = arguments ?: return super.onCreateDialog(savedInstanceState)

        val builder   = AlertDialog.Builder(context)
        // Without REPORT_ID the id is -1, and when no report matches, recordPay is null, so the
        // prefill and both save handlers skip the report entirely.
        val recordID  = args.getLong("REPORT_ID", -1L)
        val inflater  = activity.layoutInflater
        @SuppressLint("InflateParams")
        val dialogView  = inflater.inflate(R.layout.dialog_plus,null)
        val thisRealm = Realm.getDefaultInstance()
        val recordPay = thisRealm.where<Report>().equalTo("id", recordID).findFirst()
        // Sorted by id so that index i lines up with input field i and payment field i; the loops
        // below index this list 0..15, so they expect at least sixteen results.
        val incomeItems = thisRealm.where(Item::class.java).lessThan("id", 16).sort("id").findAll()

        @SuppressLint("ResourceType")
        val staticNames= resources.getStringArray(R.array.income_arr)

        // Index order matches the payment field suffixes 0..9 then A..F, so pInputA belongs to
        // paymentA and to incomeItems[10].
        val inputIds   = arrayOf(
            R.id.pInput0, R.id.pInput1, R.id.pInput2, R.id.pInput3,
            R.id.pInput4, R.id.pInput5, R.id.pInput6, R.id.pInput7,
            R.id.pInput8, R.id.pInput9, R.id.pInputA, R.id.pInputB,
            R.id.pInputC, R.id.pInputD, R.id.pInputE, R.id.pInputF
        )
        val layoutField = Array(inputIds.size) { i ->
            dialogView.findViewById<TextInputLayout>(inputIds[i])
        }
        // The !! requires every TextInputLayout in dialog_plus to contain an EditText; otherwise
        // building the dialog throws.
        val editField   = Array(layoutField.size) { i ->
            layoutField[i].editText!!
        }
        val prefs     = PreferenceManager.getDefaultSharedPreferences(context)
        val selectCurrency = prefs.getInt(getString(R.string.currency), 0)
        // Only the digit count and currencyValue are used: the digits go into the edit format, and
        // currencyValue into every textFormat and text2int call, so display and parsing use the
        // same value.
        val (_, currencyDigit, currencyValue) = getLocaleAndDigit(selectCurrency)
        val formatter = getString(R.string.format_edit, currencyDigit)

        if (recordPay != null) {
            // A report with a nonzero payment sum shows its own stored values; otherwise the item
            // defaults are offered. A report whose amounts cancel to zero also takes the defaults.
            if (pTotalAll(recordPay) != 0) {
                // A zero amount is shown as an empty field rather than a formatted zero, so the
                // field's label is displayed instead.
                editField[0].setText(if (recordPay.payment0 != 0) textFormat(formatter, recordPay.payment0, currencyValue) else "")
                editField[1].setText(if (recordPay.payment1 != 0) textFormat(formatter, recordPay.payment1, currencyValue) else "")
                editField[2].setText(if (recordPay.payment2 != 0) textFormat(formatter, recordPay.payment2, currencyValue) else "")
                editField[3].setText(if (recordPay.payment3 != 0) textFormat(formatter, recordPay.payment3, currencyValue) else "")
                editField[4].setText(if (recordPay.payment4 != 0) textFormat(formatter, recordPay.payment4, currencyValue) else "")
                editField[5].setText(if (recordPay.payment5 != 0) textFormat(formatter, recordPay.payment5, currencyValue) else "")
                editField[6].setText(if (recordPay.payment6 != 0) textFormat(formatter, recordPay.payment6, currencyValue) else "")
                editField[7].setText(if (recordPay.payment7 != 0) textFormat(formatter, recordPay.payment7, currencyValue) else "")
                editField[8].setText(if (recordPay.payment8 != 0) textFormat(formatter, recordPay.payment8, currencyValue) else "")
                editField[9].setText(if (recordPay.payment9 != 0) textFormat(formatter, recordPay.payment9, currencyValue) else "")
                editField[10].setText(if (recordPay.paymentA != 0) textFormat(formatter, recordPay.paymentA, currencyValue) else "")
                editField[11].setText(if (recordPay.paymentB != 0) textFormat(formatter, recordPay.paymentB, currencyValue) else "")
                editField[12].setText(if (recordPay.paymentC != 0) textFormat(formatter, recordPay.paymentC, currencyValue) else "")
                editField[13].setText(if (recordPay.paymentD != 0) textFormat(formatter, recordPay.paymentD, currencyValue) else "")
                editField[14].setText(if (recordPay.paymentE != 0) textFormat(formatter, recordPay.paymentE, currencyValue) else "")
                editField[15].setText(if (recordPay.paymentF != 0) textFormat(formatter, recordPay.paymentF, currencyValue) else "")
            } else {
                // Nothing recorded yet: prefill with the items' default values
                for (i in 0 until 16) {
                    // A missing item or a wert of 0 leaves the field empty; the !! is reached only
                    // after the non-null check succeeded.
                    editField[i].setText(if ((incomeItems[i]?.wert ?: 0) != 0) textFormat(formatter, incomeItems[i]!!.wert, currencyValue) else "")
                }
            }
        }

        // Only items with isOn set get a visible field, labelled by the item name or the static
        // name at the same index; all others are removed from the layout with GONE.
        for (i in 0 until 16) {
            if (incomeItems[i]?.isOn == true) {
                layoutField[i].hint = incomeItems[i]?.name ?: staticNames[i]
                // Puts the cursor after any prefilled amount, so typing appends to it.
                editField[i].setSelection(editField[i].text!!.length)
            } else {
                layoutField[i].visibility = View.GONE
            }
        }

        builder.setView(dialogView)

               .setTitle(getString(R.string.input_income))
               .setIcon(R.mipmap.ic_launcher)

               .setPositiveButton(android.R.string.ok) { _, _ ->
                  val pVal = IntArray(16) { text2int(editField[it], currencyValue) }
                  // Every field is parsed, but only enabled ones count: with fields 0 and 2 on and
                  // holding 1000 and 250, pSum is 1250 whatever the hidden fields contain.
                  var pSum = 0
                  // This loop has no braces, so its body is only the conditional addition below.
                  for (i in 0 until pVal.size)

                       if (incomeItems[i]?.isOn == true) pSum += pVal[i]

                  for (i in 0 until 16) {
                      Log.d("DialogsInput", "pValue$i = ${pVal[i]}")
                  }
                  Log.d("DialogsInput", "pTotal = ${pSum}")

                  // Only enabled fields are overwritten, so a disabled field keeps its stored
                  // amount even though it is left out of the new total.
                  thisRealm.executeTransaction {
                          if (recordPay != null) {
                              if (incomeItems[0]?.isOn == true) recordPay.payment0 = pVal[0]
                              if (incomeItems[1]?.isOn == true) recordPay.payment1 = pVal[1]
                              if (incomeItems[2]?.isOn == true) recordPay.payment2 = pVal[2]
                              if (incomeItems[3]?.isOn == true) recordPay.payment3 = pVal[3]
                              if (incomeItems[4]?.isOn == true) recordPay.payment4 = pVal[4]
                              if (incomeItems[5]?.isOn == true) recordPay.payment5 = pVal[5]
                              if (incomeItems[6]?.isOn == true) recordPay.payment6 = pVal[6]
                              if (incomeItems[7]?.isOn == true) recordPay.payment7 = pVal[7]
                              if (incomeItems[8]?.isOn == true) recordPay.payment8 = pVal[8]
                              if (incomeItems[9]?.isOn == true) recordPay.payment9 = pVal[9]
                              if (incomeItems[10]?.isOn == true) recordPay.paymentA = pVal[10]
                              if (incomeItems[11]?.isOn == true) recordPay.paymentB = pVal[11]
                              if (incomeItems[12]?.isOn == true) recordPay.paymentC = pVal[12]
                              if (incomeItems[13]?.isOn == true) recordPay.paymentD = pVal[13]
                              if (incomeItems[14]?.isOn == true) recordPay.paymentE = pVal[14]
                              if (incomeItems[15]?.isOn == true) recordPay.paymentF = pVal[15]

                              // The stored total always matches the enabled fields; with pSum 1250
                              // and deduction 300, net becomes 950.
                              recordPay.payment = pSum
                              recordPay.net = pSum - recordPay.deduction
                          }
                      }
                  // Called after the transaction has finished, so the host reads the updated
                  // report.
                  listener?.setPlusCard()
               }

               .setNegativeButton(android.R.string.cancel, null)

               .setNeutralButton(R.string.delete) { _, _ ->
                   thisRealm.executeTransaction {
                       // Zeroes the total and all sixteen payment fields whether or not the items
                       // are enabled; deductions stay as they are.
                       if (recordPay != null) {
                           recordPay.payment = 0
                           recordPay.payment0 = 0
                           recordPay.payment1 = 0
                           recordPay.payment2 = 0
                           recordPay.payment3 = 0
                           recordPay.payment4 = 0
                           recordPay.payment5 = 0
                           recordPay.payment6 = 0
                           recordPay.payment7 = 0
                           recordPay.payment8 = 0
                           recordPay.payment9 = 0
                           recordPay.paymentA = 0
                           recordPay.paymentB = 0
                           recordPay.paymentC = 0
                           recordPay.paymentD = 0
                           recordPay.paymentE = 0
                           recordPay.paymentF = 0

                           // With all income gone, net is just the negated deduction, for example
                           // -300 for a deduction of 300.
                           recordPay.net = -recordPay.deduction
                       }
                   }
                   listener?.setPlusCard()
               }

        thisRealm.close()
        return builder.create()
    }
}
