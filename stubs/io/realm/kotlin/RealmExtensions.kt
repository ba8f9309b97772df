// Stand-in for Realm (io.realm): keeps objects in memory and persists them as JSON in the app's files folder.
package io.realm.kotlin

import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmQuery

inline fun <reified T : RealmObject> Realm.where(): RealmQuery<T> = where(T::class.java)

inline fun <reified T : RealmObject> Realm.createObject(primaryKeyValue: Any?): T = createObject(T::class.java, primaryKeyValue)
