/*
 * Shows one month's salary report from Realm as three lists of cards plus a memo card, with
 * amounts formatted by the currency preference. onCreate reads the year and month from the
 * arguments and derives the locale, format string and divisor. onCreateView opens Realm and
 * queries the Report and the item sets. onViewCreated then builds card rows from the enabled
 * items, attaches the adapters and fills in the values through the set*Card methods. Long clicks
 * go either to the host's edit callbacks or to ActivitySubSummary. The Realm opened in
 * onCreateView stays open until onDestroyView, and the card setters need a Report to exist for the
 * given year and month.
 */
package com.dradano.gehaltverwalter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm
import io.realm.RealmResults

import java.io.Serializable
import java.text.NumberFormat
import java.util.Locale

/**
 * The fragment is its own long-click handler for the four cards and the pDeli, mDeli and sDeli
 * views, and tells them apart inside onLongClick.
 */
class FragmentReportMonthly : Fragment(), View.OnLongClickListener {
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Stays 0 when the fragment is created without arguments, as is month.
     */
    private var year: Int = 0
    private var month: Int = 0
    private lateinit var realm: Realm
    /**
     * Null when no Report matches the year and month. setPlusCard, setMinusCard and setWorkCard
     * dereference it with !!, so they need a non-null report.
     */
    private var report: Report? = null
    private lateinit var pItems: RealmResults<Item>
    private lateinit var mItems: RealmResults<Item>
    private lateinit var sItems: RealmResults<Dienst>
    private lateinit var pCardAdapter: CardAdapter
    private lateinit var mCardAdapter: CardAdapter
    private lateinit var sCardAdapter: CardAdapter
    private lateinit var locale: Locale
    private lateinit var numFormat:String
    /**
     * Every stored amount is divided by this before display. For example, with a divisor of 100 a
     * stored 12345 becomes 123.45.
     */
    private var divisor = 0.0
    private lateinit var nf: NumberFormat

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            year = it.getInt("param1")
            month = it.getInt("param2")
        }
        // The currency choice is an int preference that defaults to 0. It is also read again in
        // setPlusCard and setMinusCard to choose between the two formatting paths.
        val currencyNode = PreferenceManager.getDefaultSharedPreferences(context)
            .getInt(getString(R.string.currency), 0)
        val localeAndDigit = getLocaleAndDigit(currencyNode)
        locale = localeAndDigit.first
        // The second element of the triple is inserted into the R.string.format pattern, giving
        // the pattern that numFormat holds for String.format.
        numFormat = getString(R.string.format, localeAndDigit.second)
        divisor = localeAndDigit.third.toDouble()
        nf = NumberFormat.getCurrencyInstance(locale)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // This instance must stay open while the RealmResults below are in use. onDestroyView
        // closes it.
        realm = Realm.getDefaultInstance()
        report = realm.where(Report::class.java)
            .equalTo("year", year)
            .equalTo("month", month).findFirst()
        // Sorting by id makes positions 0 to 15 in pItems and mItems line up with the loop index
        // in onViewCreated.
        pItems = realm.where(Item::class.java)
            .lessThan("id", 16).sort("id").findAll()
        mItems = realm.where(Item::class.java)
            .greaterThan("id", 15).sort("id").findAll()
        sItems = realm.where(Dienst::class.java)
            .sort("id").findAll()

        return inflater.inflate(R.layout.fragment_report_monthly, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pArray = resources.getStringArray(R.array.income_arr)
        val mArray = resources.getStringArray(R.array.deduction_arr)
        val sArray = resources.getStringArray(R.array.service_arr)
        val pArrList = ArrayList<CardRow>()
        val mArrList = ArrayList<CardRow>()
        val sArrList = ArrayList<CardRow>()
        // Indexes 0 to 15 of both pItems and mItems, so each result set needs at least 16 rows.
        for (x in 0..15) {
            // Only enabled items get a row. The row's line is the item id, falling back to the
            // loop index, and its name falls back to the string-array entry.
            if (pItems[x]?.isOn == true) pArrList.add(
                CardRow(pItems[x]?.id?.toInt() ?: x, pItems[x]?.name ?: pArray[x],0,"")
            )
            if (mItems[x]?.isOn == true) {
                val line = mItems[x]?.id?.toInt()?.minus(20) ?: x
                mArrList.add(
                    CardRow(line, mItems[x]?.name ?: mArray[x],0,"")
                )
            }
        }
        // Reads ten Dienst rows, so sItems needs at least ten entries.
        for (s in 0..9) {
            if (sItems[s]?.isOn == true) sArrList.add(
                CardRow(sItems[s]?.id?.toInt() ?: s, sItems[s]?.name ?: sArray[s],0,"")
            )
        }
        // Each adapter keeps its list of rows, and the set*Card methods later change those rows in
        // place.
        pCardAdapter = CardAdapter(pArrList)
        view.findViewById<RecyclerView>(R.id.pRecycler).apply {
            adapter = pCardAdapter
            this.layoutManager = LinearLayoutManager(context)
            setHasFixedSize(true)
        }
        mCardAdapter = CardAdapter(mArrList)
        view.findViewById<RecyclerView>(R.id.mRecycler).apply {
            adapter = mCardAdapter
            this.layoutManager = LinearLayoutManager(context)
            setHasFixedSize(true)
        }
        sCardAdapter = CardAdapter(sArrList)
        view.findViewById<RecyclerView>(R.id.sRecycler).apply {
            adapter = sCardAdapter
            this.layoutManager = LinearLayoutManager(context)
            setHasFixedSize(true)
        }
        // Must run after the adapters are assigned, because the setters read the lateinit adapter
        // fields.
        setPlusCard()
        setMinusCard()
        setWorkCard()
        val str = report?.memo ?: ""
        setMemoCard(str)
        view.findViewById<CardView>(R.id.cardPlus).setOnLongClickListener(this)
        view.findViewById<CardView>(R.id.cardMinus).setOnLongClickListener(this)
        view.findViewById<CardView>(R.id.cardWork).setOnLongClickListener(this)
        view.findViewById<CardView>(R.id.cardMemo).setOnLongClickListener(this)
        view.findViewById<View>(R.id.pDeli).setOnLongClickListener(this)
        view.findViewById<View>(R.id.mDeli).setOnLongClickListener(this)
        view.findViewById<View>(R.id.sDeli).setOnLongClickListener(this)
    }

    /**
     * v is compared with each view in turn and the first match wins, so cardWork and sDeli both
     * lead to workEdit. Returning true marks the long click as consumed.
     */
    override fun onLongClick(v: View): Boolean {
        when (v) {
            requireView().findViewById<View>(R.id.pDeli) -> listener?.plusEdit(year, month)
            requireView().findViewById<View>(R.id.mDeli) -> listener?.minusEdit(year, month)
            requireView().findViewById<CardView>(R.id.cardWork) -> listener?.workEdit(year, month)
            requireView().findViewById<View>(R.id.sDeli) -> listener?.workEdit(year, month)
            requireView().findViewById<CardView>(R.id.cardMemo) -> listener?.memoEdit(year, month)
            requireView().findViewById<CardView>(R.id.cardPlus) -> {
                // Builds parallel name and value arrays from the adapter rows. The values are the
                // raw amounts written by setPlusCard, not divided.
                val pNames = Array(pCardAdapter.dataSet.size) { i -> pCardAdapter.dataSet[i].name }
                val pWert = IntArray(pCardAdapter.dataSet.size) { i ->
                    pCardAdapter.dataSet[i].value
                }
                val mNames = Array(mCardAdapter.dataSet.size) { i -> mCardAdapter.dataSet[i].name }
                val mWert = IntArray(mCardAdapter.dataSet.size) { i ->
                    mCardAdapter.dataSet[i].value
                }
                val intent = Intent(activity, ActivitySubSummary::class.java)
                // The host activity's title and its PREMIUM extra, which defaults to false, are
                // passed on to the summary screen.
                intent.putExtra("TITLE", activity?.title)
                intent.putExtra(
                    "PREMIUM", activity?.intent?.getBooleanExtra("PREMIUM",false) as Serializable?
                )
                intent.putExtra("pName", pNames)
                intent.putExtra("pWert", pWert)
                intent.putExtra("mName", mNames)
                intent.putExtra("mWert", mWert)
                startActivity(intent)
            }
            // A long click on the minus card opens the same summary with the same extras as the
            // plus card.
            requireView().findViewById<CardView>(R.id.cardMinus) -> {
                val pNames = Array(pCardAdapter.dataSet.size) { i -> pCardAdapter.dataSet[i].name }
                val pWert = IntArray(pCardAdapter.dataSet.size) { i ->
                    pCardAdapter.dataSet[i].value
                }
                val mNames = Array(mCardAdapter.dataSet.size) { i -> mCardAdapter.dataSet[i].name }
                val mWert = IntArray(mCardAdapter.dataSet.size) { i ->
                    mCardAdapter.dataSet[i].value
                }
                val intent = Intent(activity, ActivitySubSummary::class.java)
                intent.putExtra("TITLE", activity?.title)
                intent.putExtra(
                    "PREMIUM", activity?.intent?.getBooleanExtra("PREMIUM",false) as Serializable?
                )
                intent.putExtra("pName", pNames)
                intent.putExtra("pWert", pWert)
                intent.putExtra("mName", mNames)
                intent.putExtra("mWert", mWert)
                startActivity(intent)
            }
        }
        return true
    }

    /**
     * Each row takes its value from the record at its line, and its display text is that value
     * divided by divisor and formatted with numFormat.
     */
    fun setPlusCard() {
        val pRecord = pRecordFetch(report!!)
        pCardAdapter.dataSet.forEach {
            it.value = pRecord[it.line]
            it.formatted = String.format(locale, numFormat, pRecord[it.line]/divisor)
        }
        pCardAdapter.notifyDataSetChanged()
        val payment = report?.payment ?: 0
        val deduction = report?.deduction ?: 0
        val currencyNode = PreferenceManager.getDefaultSharedPreferences(context)
            .getInt(getString(R.string.currency), 0)
        // For currency values -2 and -1 the amounts go through numFormat. Any other value uses the
        // locale's currency format.
        when (currencyNode){
            -2, -1 ->{
                requireView().findViewById<TextView>(R.id.inputTitle).text = getString(
                    R.string.netTitle,
                    String.format(
                        locale,
                        numFormat,
                        (payment - deduction) / divisor
                    )
                )
                requireView().findViewById<TextView>(R.id.plus0).text =
                    String.format(locale, numFormat, payment / divisor)
            }
            else ->{
                requireView().findViewById<TextView>(R.id.inputTitle).text = getString(
                    R.string.netTitle,
                    nf.format((payment - deduction) / divisor)
                )
                requireView().findViewById<TextView>(R.id.plus0).text =
                    nf.format(payment / divisor)
            }
        }
    }

    /**
     * Also rewrites inputTitle, so calling either setPlusCard or setMinusCard gives the same net
     * title of payment minus deduction.
     */
    fun setMinusCard() {
        val mRecord = mRecordFetch(report!!)
        mCardAdapter.dataSet.forEach {
            it.value = mRecord[it.line]
            it.formatted = String.format(locale, numFormat,mRecord[it.line] / divisor)
        }
        mCardAdapter.notifyDataSetChanged()
        val payment = report?.payment ?: 0
        val deduction = report?.deduction ?: 0
        val currencyNode = PreferenceManager.getDefaultSharedPreferences(context)
            .getInt(getString(R.string.currency), 0)
        when (currencyNode){
            -2, -1 ->{
                requireView().findViewById<TextView>(R.id.inputTitle).text = getString(
                    R.string.netTitle,
                    String.format(
                        locale,
                        numFormat,
                        (payment - deduction) / divisor
                    )
                )
                requireView().findViewById<TextView>(R.id.minus0).text =
                    String.format(locale, numFormat, deduction / divisor)
            }
            else ->{
                requireView().findViewById<TextView>(R.id.inputTitle).text = getString(
                    R.string.netTitle,
                    nf.format((payment - deduction) / divisor)
                )
                requireView().findViewById<TextView>(R.id.minus0).text =
                    nf.format(deduction / divisor)
            }
        }
    }

    fun setMemoCard(memo: String = "") {//空白のみ、または"null"の場合は既定の文言を表示
        // Matches any character that is neither whitespace nor U+3000, the ideographic space.
        val reg = Regex("[^\\s\u3000]")
        if (reg.containsMatchIn(memo) && memo != "null")
            requireView().findViewById<TextView>(R.id.textMemo).text = memo
        else
            requireView().findViewById<TextView>(R.id.textMemo).text =
                getString(R.string.text_memo)
    }

    fun setWorkCard() {
        // sRecord is indexed by position for sUnit, but each row's line, which comes from its
        // Dienst id, indexes both sRecord and sUnit. The two line up only when the ids equal the
        // positions 0 to 9.
        val sRecord = sRecordFetch(report!!)
        //各サービスの単位付き表示文字列
        val sUnit = Array(10){""}
        sItems.forEachIndexed { index, dienst ->
            if (dienst.isOn) {
                when(dienst.unit){
                    // Unit 0 divides the value by 10, so 25 becomes 2.5. Unit 1 splits it into
                    // value/100 and value%100, so 830 gives 8 and 30. Any other unit leaves an
                    // empty string.
                    0-> sUnit[index] =
                        String.format(getString(R.string.days),sRecord[index]/10f)
                    1-> sUnit[index] =
                        String.format(getString(R.string.hours),sRecord[index]/100,sRecord[index]%100)}
            }
        }
        sCardAdapter.dataSet.forEach {
            it.value = sRecord[it.line]
            it.formatted = sUnit[it.line]
        }
        sCardAdapter.notifyDataSetChanged()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement the callback interface, or attaching fails with a
        // RuntimeException.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Once the listener is cleared, any later long clicks that reach the edit callbacks do
        // nothing because of the ?. calls.
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The adapters are detached before Realm is closed. After close, the RealmResults held in
        // pItems, mItems and sItems can no longer be read.
        requireView().findViewById<RecyclerView>(R.id.pRecycler).adapter = null
        requireView().findViewById<RecyclerView>(R.id.mRecycler).adapter = null
        requireView().findViewById<RecyclerView>(R.id.sRecycler).adapter = null
        realm.close()
    }

    /**
     * Each callback receives the year and month this fragment was created with.
     */
    interface OnFragmentInteractionListener {
        fun plusEdit(year: Int, month: Int)
        fun minusEdit(year: Int, month: Int)
        fun workEdit(year: Int, month: Int)
        fun memoEdit(year: Int, month: Int)
    }

    companion object {
        /**
         * A constant identifier for this fragment. Nothing in this code reads it.
         */
        const val TAG = "F_MonthlyReport"
        /**
         * The "param1" key is read back as the year and "param2" as the month.
         */
        @JvmStatic
        fun newInstance(year: Int, month: Int) =
            FragmentReportMonthly().apply {
                arguments = Bundle().apply {
                    putInt("param1", year)
                    putInt("param2", month)
                }
            }
    }
}
