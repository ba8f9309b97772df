package com.dradano.gehaltverwalter

import io.realm.Realm

/**
 * Copies the name, the integer unit and an on flag ("1" means on) from a split service line into
 * the given Dienst.
 */
class RestoreServiceListTransaction(private val item: Dienst, private val service: MutableList<String>) : Realm.Transaction {
    override fun execute(realm: Realm) {
        item.name = service[0]
        item.unit = service[1].toInt()
        item.isOn = service[2] == "1"
    }
}
