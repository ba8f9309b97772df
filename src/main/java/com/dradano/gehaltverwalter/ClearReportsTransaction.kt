/*
 * Deletes every stored Report from the activity's Realm as one write transaction.
 */
package com.dradano.gehaltverwalter

import io.realm.Realm

class ClearReportsTransaction(private val listener: RestoreFromCloudListener) : Realm.Transaction {
    override fun execute(realm: Realm) {
        listener.activity.realm.where(Report::class.java).findAll().deleteAllFromRealm()
    }
}
