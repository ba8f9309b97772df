/*
 * Fills the Item table in one Realm transaction, with incomes (isPlus true) at keys 0 to 15 and
 * deductions at keys 20 to 35, all with wert 0. The first ten of each take names saved in
 * SharedPreferences and fall back to income_arr and deduction_arr; the rest are blank and off.
 * isInit chooses whether the on flags come from fixed defaults or from the stored check0/check1
 * preferences.
 */
package com.dradano.gehaltverwalter

import android.content.SharedPreferences

import io.realm.kotlin.createObject

internal class SeedItemsAction(private val activity: ActivityMain, private val pref: SharedPreferences) : (Boolean) -> Unit {
    override fun invoke(isInit: Boolean) {
        val incomeArr = activity.resources.getStringArray(R.array.income_arr)
        val deductionArr = activity.resources.getStringArray(R.array.deduction_arr)
        // On first setup, incomes 0 to 5 and deductions 0 to 6 start on, so income 6 is off while
        // deduction 6 is on.
        val plusChecks = Array(10) { it < 6 }
        val minusChecks = Array(10) { it < 7 }

        activity.realm.executeTransaction {
            (0 until 10).forEach { i ->
                val income = activity.realm.createObject<Item>(i)
                // Deductions are offset by 20 so the two key ranges do not meet; income 3 pairs
                // with deduction 23.
                val deduction = activity.realm.createObject<Item>(i + 20)

                income.apply {
                    isPlus = true
                    name = pref.getString("income$i", incomeArr[i])
                    // Without isInit, a missing check0 key such as "check03" counts as on.
                    isOn = if (isInit) plusChecks[i] else pref.getBoolean("check0$i", true)
                    wert = 0 }
                deduction.apply {
                    isPlus = false
                    name = pref.getString("deduction$i", deductionArr[i])
                    isOn = if (isInit) minusChecks[i] else pref.getBoolean("check1$i", true)
                    wert = 0 }
            }
            // remaining slots start empty and disabled
            (10..15).forEach { i ->
                val income = activity.realm.createObject<Item>(i)
                val deduction = activity.realm.createObject<Item>(i + 20)
                income.apply {
                    isPlus = true
                    name = ""
                    isOn = false
                    wert = 0 }
                deduction.apply {
                    isPlus = false
                    name = ""
                    isOn = false
                    wert = 0 }
            }
        }
    }
}
