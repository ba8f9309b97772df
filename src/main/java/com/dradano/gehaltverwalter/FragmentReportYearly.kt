/*
 * Shows one year's monthly reports from Realm in a list, with income, deduction and net totals,
 * and lets the user re-sort the list by tapping its column headers. onCreate reads the year
 * argument and the currency formatting settings; onCreateView opens a Realm instance and queries
 * that year's reports by month; onViewCreated binds the list, item clicks and header clicks, then
 * fills in the totals. The Realm instance lives from onCreateView to onDestroyView, so reports may
 * only be read between those calls. Tapping a row passes the report id to the host activity, which
 * must implement OnFragmentInteractionListener.
 */
package com.dradano.gehaltverwalter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort
import java.util.Locale

class FragmentReportYearly : Fragment(), View.OnClickListener {

    private lateinit var locale: Locale
    private var numFormat = ""
    private var divisor = 0.0
    private lateinit var reports: RealmResults<Report>
    private lateinit var realm: Realm
    private var yearArg: Int = 0
    private var listener: OnFragmentInteractionListener? = null
    // Per column header: true when the list is currently sorted descending by that column
    private val isDescend = arrayOf(false, false, false, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            yearArg = it.getInt(ARG_YEAR)
        }
        val pref = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // The currency preference (0 when unset) selects a Triple: its first part is the locale,
        // its second fills the format string resource, and its third is the divisor that turns
        // stored integer amounts into displayed values.
        getLocaleAndDigit(pref.getInt(getString(R.string.currency), 0)).let {
            locale = it.first
            numFormat = getString(R.string.format, it.second)
            divisor = it.third.toDouble()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        realm = Realm.getDefaultInstance()
        // The query filters only on year, so a year without reports gives an empty list and zero
        // totals; sort returns a new ordered result.
        reports = realm.where(Report::class.java).equalTo("year", yearArg).findAll().sort("month")
        return inflater.inflate(R.layout.fragment_report_yearly, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ListView>(R.id.monthList).adapter = ReportAdapter(reports, requireContext())
        requireView().findViewById<ListView>(R.id.monthList).setOnItemClickListener { parent, _, position, _ ->
            val report = parent.getItemAtPosition(position) as Report
            listener?.startIntent(report.id)
        }
        // All four headers share this fragment as their click listener, and onClick tells them
        // apart by view id.
        requireView().findViewById<TextView>(R.id.itemTitle1).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.itemTitle2).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.itemTitle3).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.itemTitle4).setOnClickListener(this)
        // Totals are computed only here, since re-sorting changes the order but not the set of
        // reports.
        totalUpdate()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This pairs with getDefaultInstance in onCreateView; reports from this instance must not
        // be read after it is closed.
        realm.close()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // The host must implement the listener, or attaching fails at once rather than leaving
            // row clicks silently ignored.
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun startIntent(id: Long)
    }

    /**
     * Amounts are summed as Int in stored units and divided only for display; for example,
     * payments of 300000 and 250000 with a divisor of 100 give 5500.0 to the format, and net is
     * payment minus deduction.
     */
    fun totalUpdate() {
        var allPay = 0
        var allDed = 0
        for (report in reports) {
            allPay += report.payment
            allDed += report.deduction
        }
        requireView().findViewById<TextView>(R.id.textIncome).text =
            String.format(locale, numFormat, allPay / divisor)
        requireView().findViewById<TextView>(R.id.textDeduction).text =
            String.format(locale, numFormat, allDed / divisor)
        requireView().findViewById<TextView>(R.id.textNet).text =
            String.format(locale, numFormat, (allPay - allDed) / divisor)
    }

    /**
     * Each header flips only its own flag: the first tap sorts that column descending and the next
     * tap ascending, while the flags for the other columns keep their values.
     */
    override fun onClick(v: View) {
        val view = requireView()
        when (v.id) {
            R.id.itemTitle1 -> {
                reports = if (isDescend[0])
                    reports.sort("month")
                else
                    reports.sort("month", Sort.DESCENDING)
                isDescend[0] = !isDescend[0]
            }
            R.id.itemTitle2 -> {
                reports = if (isDescend[1])
                    reports.sort("payment")
                else
                    reports.sort("payment", Sort.DESCENDING)
                isDescend[1] = !isDescend[1]
            }
            R.id.itemTitle3 -> {
                reports = if (isDescend[2])
                    reports.sort("deduction")
                else
                    reports.sort("deduction", Sort.DESCENDING)
                isDescend[2] = !isDescend[2]
            }
            R.id.itemTitle4 -> {
                reports = if (isDescend[3])
                    reports.sort("net")
                else
                    reports.sort("net", Sort.DESCENDING)
                isDescend[3] = !isDescend[3]
            }
        }
        // A new adapter is needed because sort returns a new RealmResults instead of reordering
        // the old one.
        view.findViewById<ListView>(R.id.monthList).adapter = ReportAdapter(reports, requireContext())
    }

    companion object {
        const val TAG = "F_Report"
        private const val ARG_YEAR = "param1"

        @JvmStatic
        fun newInstance(position: Int): FragmentReportYearly {
            val returnFragment = FragmentReportYearly()
            val args = Bundle().apply {
                putInt(ARG_YEAR, position2year(position))
            }
            returnFragment.arguments = args
            return returnFragment
        }
    }
}
