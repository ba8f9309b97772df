/*
 * Gives a service the default name strService[index] and switches it on; indexes 0 and 1 get unit
 * 0, all later ones unit 1.
 */
package com.dradano.gehaltverwalter

import io.realm.Realm

class RestoreCloudServiceTransaction(private val item: Dienst, private val strService: Array<String>, private val index: Int) : Realm.Transaction {
    override fun execute(realm: Realm) {
        item.name = strService[index]
        item.unit = if (index < 2) 0 else 1
        item.isOn = true
    }
}
