package com.dradano.gehaltverwalter

import io.realm.Realm

class RestoreServiceTransaction2(private val item: Dienst, private val strService: Array<String>, private val index: Int) : Realm.Transaction {
    override fun execute(realm: Realm) {
        item.name = strService[index]
        // Same rule: unit 0 below index 2, unit 1 from index 2 on.
        item.unit = if (index < 2) 0 else 1
        item.isOn = true
    }
}
