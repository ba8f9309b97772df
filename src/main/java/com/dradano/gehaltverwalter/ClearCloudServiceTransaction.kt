/*
 * Inside a Realm write, blanks the sItems entry at index to an empty name, unit 1 and off, and
 * skips it if null.
 */
package com.dradano.gehaltverwalter

import io.realm.Realm

class ClearCloudServiceTransaction(private val listener: RestoreFromCloudListener, private val index: Int) : Realm.Transaction {
    override fun execute(realm: Realm) {
        listener.activity.sItems[index]?.apply {
            name = ""
            unit = 1
            isOn = false
        }
    }
}
