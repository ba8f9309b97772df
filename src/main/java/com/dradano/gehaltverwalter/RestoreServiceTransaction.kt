package com.dradano.gehaltverwalter

import io.realm.Realm

/**
 * Sets the service's name from the array at index and turns it on, with unit 0 for the first two
 * indexes and 1 otherwise.
 */
class RestoreServiceTransaction(private val item: Dienst, private val strService: Array<String>, private val index: Int) : Realm.Transaction {
    override fun execute(realm: Realm) {
        item.name = strService[index]
        item.unit = if (index < 2) 0 else 1
        item.isOn = true
    }
}
