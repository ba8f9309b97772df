package com.dradano.gehaltverwalter

import io.realm.Realm

class RestoreCloudServiceTransaction2(private val item: Dienst, private val strService: Array<String>, private val index: Int) : Realm.Transaction {
    override fun execute(realm: Realm) {
        item.name = strService[index]
        // The unit rule matches the other default restores: 0 before index 2, else 1.
        item.unit = if (index < 2) 0 else 1
        item.isOn = true
    }
}
