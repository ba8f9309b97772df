/*
 * Restores one split settings line into the entries at the same index: fields 0–3 go to pItems and
 * fields 4–7 to mItems, each as name, plus flag, on flag and integer wert.
 */
package com.dradano.gehaltverwalter

import io.realm.Realm

class RestoreCloudSettingTransaction(private val listener: RestoreFromCloudListener, private val index: Int, private val setting: List<String>) : Realm.Transaction {
    override fun execute(realm: Realm) {
        listener.activity.pItems[index]?.apply {
            name = setting[0]
            isPlus = setting[1] == "1"
            isOn = setting[2] == "1"
            wert = setting[3].toInt()
        }
        listener.activity.mItems[index]?.apply {
            name = setting[4]
            isPlus = setting[5] == "1"
            isOn = setting[6] == "1"
            wert = setting[7].toInt()
        }
    }
}
