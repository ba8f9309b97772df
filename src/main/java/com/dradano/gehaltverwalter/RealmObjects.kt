/*
 * Reads a Report's numbered columns into arrays ordered 0..9 then A..F, sums the payment and
 * deduction columns, and collects one year's reports into fixed month slots.
 */
package com.dradano.gehaltverwalter

import io.realm.Realm

/**
 * Index i holds the column with suffix i, the same order the income dialog uses for its inputs.
 */
fun pRecordFetch(report: Report): Array<Int> {
    return arrayOf(
        report.payment0, report.payment1, report.payment2, report.payment3,
        report.payment4, report.payment5, report.payment6, report.payment7,
        report.payment8, report.payment9, report.paymentA, report.paymentB,
        report.paymentC, report.paymentD, report.paymentE, report.paymentF)
}

fun mRecordFetch(report: Report): Array<Int> {
    return arrayOf(
        report.deduction0, report.deduction1, report.deduction2, report.deduction3,
        report.deduction4, report.deduction5, report.deduction6, report.deduction7,
        report.deduction8, report.deduction9, report.deductionA, report.deductionB,
        report.deductionC, report.deductionD, report.deductionE, report.deductionF)
}

/**
 * Only ten service columns exist, so this array has indices 0..9.
 */
fun sRecordFetch(report: Report): Array<Int> {
    return arrayOf(
        report.service0, report.service1, report.service2, report.service3,
        report.service4, report.service5, report.service6, report.service7,
        report.service8, report.service9)
}

/**
 * Sums all sixteen columns whether or not their items are enabled, in Int arithmetic; the dialog
 * treats zero here as "nothing recorded".
 */
fun pTotalAll(report: Report): Int {
    return (report.payment0 + report.payment1 + report.payment2 + report.payment3
            + (report.payment4 + report.payment5 + report.payment6 + report.payment7)
            + (report.payment8 + report.payment9 + report.paymentA + report.paymentB)
            + (report.paymentC + report.paymentD + report.paymentE + report.paymentF))
}

fun mTotalAll(report: Report): Int {
    return (report.deduction0 + report.deduction1 + report.deduction2 + report.deduction3
            + (report.deduction4 + report.deduction5 + report.deduction6 + report.deduction7)
            + (report.deduction8 + report.deduction9 + report.deductionA + report.deductionB)
            + (report.deductionC + report.deductionD + report.deductionE + report.deductionF))
}

/**
 * The reports of [year] indexed by month: 0..11 the regular months, 12..14 the bonuses, null where
 * none is stored.
 */
fun monthReports(realm: Realm, year: Int): List<Report?> {
    val reports = realm.where(Report::class.java).equalTo("year", year).findAll()
    // Each of the 15 slots gets the first report in result order with that month; reports with a
    // month outside 0..14 are left out.
    return List(15) { m -> reports.find { it.month == m } }
}
