package com.dradano.gehaltverwalter

import io.realm.Realm

class RestoreServiceTransaction3(private val item: Dienst, private val strService: Array<String>, private val index: Int) : Realm.Transaction {
    override fun execute(realm: Realm) {
        item.name = strService[index]
        // Unit is 0 for the first two slots and 1 for the rest.
        item.unit = if (index < 2) 0 else 1
        item.isOn = true
    }
}
