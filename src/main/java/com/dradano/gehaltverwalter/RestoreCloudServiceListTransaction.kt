/*
 * Fills the sItems entry at index from one split backup line: field 0 is the name, field 1 the
 * integer unit, and field 2 "1" means on.
 */
package com.dradano.gehaltverwalter

import io.realm.Realm

class RestoreCloudServiceListTransaction(private val listener: RestoreFromCloudListener, private val index: Int, private val service: List<String>) : Realm.Transaction {
    override fun execute(realm: Realm) {
        listener.activity.sItems[index]?.apply {
            name = service[0]
            unit = service[1].toInt()
            isOn = service[2] == "1"
        }
    }
}
