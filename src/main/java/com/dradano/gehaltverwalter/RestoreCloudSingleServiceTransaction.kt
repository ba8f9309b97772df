/*
 * Writes one split service line onto the given Dienst: the name, the integer unit, and on when
 * field 2 is "1".
 */
package com.dradano.gehaltverwalter

import io.realm.Realm

class RestoreCloudSingleServiceTransaction(private val item: Dienst, private val service: List<String>) : Realm.Transaction {
    override fun execute(realm: Realm) {
        item.name = service[0]
        item.unit = service[1].toInt()
        item.isOn = service[2] == "1"
    }
}
