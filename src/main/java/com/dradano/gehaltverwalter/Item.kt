/*
 * Realm-persisted record keyed by a unique id, with a name, an integer wert and two flags that
 * default to true.
 */
package com.dradano.gehaltverwalter

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Item : RealmObject() {
    @PrimaryKey
    var id: Long = 0
    var name: String = ""
    var wert: Int = 0
    var isOn: Boolean = true
    var isPlus: Boolean = true
}
