/*
 * Seeds Dienst records 0 through 4 in one Realm transaction, named from service_arr and switched
 * on.
 */
package com.dradano.gehaltverwalter

import io.realm.kotlin.createObject

internal class SeedDienstAction(private val activity: ActivityMain): () -> Unit {
    override fun invoke() {
        val dienstArr = activity.resources.getStringArray(R.array.service_arr)
        // Keys 0 and 1 get unit 0, and keys 2 to 4 get unit 1.
        val units = Array(5) { if (it < 2) 0 else 1 }
        activity.realm.executeTransaction {
            (0 until 5).forEach { i ->
                activity.realm.createObject<Dienst>(i).apply {
                    name = dienstArr[i]
                    isOn = true
                    unit = units[i] }
            }
        }
    }
}
