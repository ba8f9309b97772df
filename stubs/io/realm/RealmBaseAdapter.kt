// Stand-in for Realm (io.realm): keeps objects in memory and persists them as JSON in the app's files folder.
package io.realm

import android.widget.BaseAdapter

/** A ListView adapter over a (live) Realm collection; rows are read from it on each call. */
abstract class RealmBaseAdapter<T : RealmObject>(data: OrderedRealmCollection<T>?) : BaseAdapter() {
    protected var adapterData: OrderedRealmCollection<T>? = data

    override fun getCount() = adapterData?.size ?: 0

    override fun getItem(position: Int): T? = adapterData?.get(position)

    override fun getItemId(position: Int) = position.toLong()
}
