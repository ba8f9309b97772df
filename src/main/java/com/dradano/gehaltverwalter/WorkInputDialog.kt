/*
 * Edits the ten service values of one Report record stored in Realm. onCreateDialog opens a Realm
 * instance, which is kept in mRealm and closed in onDestroy. It looks up the report by the id
 * passed in the arguments, loads the Dienst entries sorted by id, and fills the ten input fields
 * from the stored integers. OK parses each field back and writes all ten values in one
 * transaction, while Delete sets all ten to zero. Both buttons then call the host's setWorkCard,
 * so the host activity must implement NoticeDialogListener, which onAttach enforces.
 */
package com.dradano.gehaltverwalter

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputLayout
import io.realm.Realm
import java.util.Locale
import kotlin.math.roundToInt

class WorkInputDialog : DialogFragment() {
    /**
     * Set only while the dialog is attached and cleared in onDetach, so the button handlers call
     * it with a safe call.
     */
    private var listener: NoticeDialogListener? = null
    /**
     * Kept so that onDestroy can close the same instance that the button transactions write
     * through.
     */
    private var mRealm: Realm? = null

    /**
     * The host is called back after OK or Delete has committed its change to the report.
     */
    interface NoticeDialogListener {
        fun setWorkCard()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host that does not implement the callback fails at once instead of losing
        // results later.
        if (context is NoticeDialogListener) {
            listener = context
        }
        else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mRealm?.close()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?) : Dialog {
        return context?.let {
            // Without an activity or arguments, the dialog falls back to the base dialog before
            // any Realm is opened.
            val activity = activity ?: return super.onCreateDialog(savedInstanceState)
            val builder = AlertDialog.Builder(it)
            val inflater = activity.layoutInflater
            val arguments = arguments ?: return super.onCreateDialog(savedInstanceState)
            val reportId = arguments.getLong("REPORT_ID", -1)
            val rootView = inflater.inflate(R.layout.dialog_work, null)

            // データベースからデータを取り出す
            val realm = Realm.getDefaultInstance().also { mRealm = it }
            val report = realm.where(Report::class.java).equalTo("id", reportId).findFirst()
            val services = realm.where(Dienst::class.java).sort("id").findAll()

            // リソースファイルを読み出す
            val arrServiceName = resources.getStringArray(R.array.service_arr)

            // EditText部品を取り出す
            val layoutService = intArrayOf(R.id.inputWork0, R.id.inputWork1, R.id.inputWork2, R.id.inputWork3, R.id.inputWork4,
                    R.id.inputWork5, R.id.inputWork6, R.id.inputWork7, R.id.inputWork8, R.id.inputWork9)
            // Index i links layoutService[i], services[i], fieldData[i] and the report's service-i
            // property, so all four must stay in the same order.
            val editTextLayout = Array(10) {rootView?.findViewById<TextInputLayout>(layoutService[it]) }
            val editText = Array(10) { editTextLayout[it]!!.editText!! }

            // 記録データをフィールドデータに変換する
            val fieldData = sRecordFetch(report!!)

            // データベースよりEditTextを成型
            services.forEachIndexed { i, dienst ->
                // 数字のみに限る
                editText[i].inputType = if (dienst.unit != 0) InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_TIME else InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                // フィールドデータより内容を展開
                editText[i].setText(if (fieldData[i] != 0) {
                    // Stored values are scaled integers, and zero shows as an empty field. Unit 0
                    // holds tenths, so 25 shows as "2.5". Unit 1 holds hours times 100 plus
                    // minutes, so 830 shows as "8:30".
                    when(dienst.unit) {
                        0 -> String.format(Locale.JAPAN,"%.1f", fieldData[i] / 10.0f)
                        1 -> String.format(Locale.JAPAN, "%d:%d", fieldData[i] / 100, fieldData[i] % 100)
                        else -> ""
                    }
                }
                else "")

                // A disabled service is only hidden. Its field still holds the prefilled text, so
                // OK parses that text and writes the value back.
                if (dienst.isOn) {
                    editTextLayout[i]!!.hint = when(dienst.unit) {
                        0 -> dienst.name ?: arrServiceName[i]
                        1 -> getString(R.string.time_hint, dienst.name ?: arrServiceName[i])
                        else -> ""
                    }
                    // Places the cursor after any prefilled text.
                    editText[i].setSelection(editText[i].text.length)
                }
                else {
                    editTextLayout[i]!!.visibility = View.GONE
                }
            }

            // レイアウト、ボタン等
            builder.setView(rootView)
            builder.setTitle(getString(R.string.input_service_record))
            builder.setIcon(R.mipmap.ic_launcher)

            // 「OK」ボタン
            builder.setPositiveButton(android.R.string.ok) { _, _ ->
                realm.executeTransaction {
                    // Chooses the parser from the unit of the service on that line. Any other
                    // unit, or no service at that index, stores 0.
                    val dataInt = { line: Int ->
                        when(services[line]?.unit) {
                            0 -> day2int(editText[line])
                            1 -> time2int(editText[line])
                            else -> 0
                        }
                    }
                    report.service0 = dataInt(0)
                    report.service1 = dataInt(1)
                    report.service2 = dataInt(2)
                    report.service3 = dataInt(3)
                    report.service4 = dataInt(4)
                    report.service5 = dataInt(5)
                    report.service6 = dataInt(6)
                    report.service7 = dataInt(7)
                    report.service8 = dataInt(8)
                    report.service9 = dataInt(9)
                }

                // Runs after executeTransaction returns, so the host sees the committed values.
                listener?.setWorkCard()
            }
            // 「Cancel」ボタン
            builder.setNegativeButton(android.R.string.cancel, null)
            // 「Delete」ボタン
            builder.setNeutralButton(R.string.delete) { _, _ ->
                realm.executeTransaction {
                    report.service0 = 0
                    report.service1 = 0
                    report.service2 = 0
                    report.service3 = 0
                    report.service4 = 0
                    report.service5 = 0
                    report.service6 = 0
                    report.service7 = 0
                    report.service8 = 0
                    report.service9 = 0
                }

                listener?.setWorkCard()
            }

            builder.create()
        } ?: super.onCreateDialog(savedInstanceState)
    }

    /**
     *  日数を積算データに変換
     */
    private fun day2int(editTextWorkDay: EditText) : Int {
        // Multiplies the entered number by ten, rounds it and caps it at 1000. For example, "2.34"
        // gives 23.4, which is stored as 23, and "150" gives 1500, which is stored as 1000. An
        // empty or non-numeric entry throws NumberFormatException and is stored as 0.
        return try {
            val workDay = editTextWorkDay.text.toString()
            val dataDay = (workDay.toFloat() * 10).roundToInt()
            if (dataDay > 1000) 1000 else dataDay
        } catch (e: NumberFormatException) {
            0
        }
    }

    /**
     *  時間を積算データに変換
     */
    private fun time2int(editTextWorkTime: EditText) : Int {
        // Each part between colons is parsed as a whole number on its own.
        val stringToInt = { str: String ->
            try {
                str.toInt()
            } catch (e: NumberFormatException) {
                0
            }
        }
        val workTime = editTextWorkTime.text.toString().split(":")
        return when(workTime.size) {
            // Input without a colon counts as whole hours, so "8" is stored as 800.
            1 -> stringToInt(workTime[0]) * 100
            2 -> {
                // Whole hours in the minutes field carry into the hour part, so "1:75"
                // becomes (1 + 1) * 100 + 15 = 215. A non-number field counts as 0, and more than
                // one colon yields 0.
                val minutes = stringToInt(workTime[1])
                (stringToInt(workTime[0]) + minutes / 60) * 100 + minutes % 60
            }
            else -> 0
        }
    }
}
