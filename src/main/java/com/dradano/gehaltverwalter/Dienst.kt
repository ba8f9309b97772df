/*
 * Realm-persisted record keyed by id, with a name, an integer unit and an on flag.
 */
package com.dradano.gehaltverwalter

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Dienst : RealmObject() {
    @PrimaryKey
    var id: Long = 0

    var name: String = ""
    var unit: Int = 0
    var isOn: Boolean = true
}
