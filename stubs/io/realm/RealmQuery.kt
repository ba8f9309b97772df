// Stand-in for Realm (io.realm): keeps objects in memory and persists them as JSON in the app's files folder.
package io.realm

enum class Sort { ASCENDING, DESCENDING }

interface OrderedRealmCollection<E> : List<E>

/** Filters and sort orders over one model class, evaluated against the store when read. */
class RealmQuery<E : RealmObject> internal constructor(
    internal val realm: Realm,
    private val clazz: Class<E>,
    private val filters: MutableList<(RealmObject) -> Boolean> = mutableListOf(),
    private val sorts: MutableList<Pair<String, Sort>> = mutableListOf()
) {
    private fun where(field: String, test: (Any?) -> Boolean) = apply { filters += { test(RealmStore.get(it, field)) } }

    fun equalTo(fieldName: String, value: Int) = where(fieldName) { compareField(it, value) == 0 }
    fun equalTo(fieldName: String, value: Long) = where(fieldName) { compareField(it, value) == 0 }
    fun equalTo(fieldName: String, value: Boolean) = where(fieldName) { it == value }
    fun equalTo(fieldName: String, value: String?) = where(fieldName) { it == value }
    fun lessThan(fieldName: String, value: Int) = where(fieldName) { compareField(it, value) < 0 }
    fun greaterThan(fieldName: String, value: Int) = where(fieldName) { compareField(it, value) > 0 }
    fun between(fieldName: String, from: Int, to: Int) = where(fieldName) { compareField(it, from) >= 0 && compareField(it, to) <= 0 }

    fun sort(fieldName: String, sortOrder: Sort = Sort.ASCENDING) = apply { sorts += fieldName to sortOrder }

    /** A copy for results, so later changes to this query leave them alone. */
    internal fun copy(vararg sort: Pair<String, Sort>) = RealmQuery(realm, clazz, filters.toMutableList(), (sorts + sort).toMutableList())

    /** Matching objects now; sort orders apply in turn (stable), so the last one leads. */
    internal fun evaluate(): List<E> = synchronized(RealmStore) {
        var list = RealmStore.table(clazz).filter { o -> filters.all { it(o) } }
        for ((field, order) in sorts) list = list.sortedWith { a, b ->
            compareField(RealmStore.get(a, field), RealmStore.get(b, field)).let { if (order == Sort.ASCENDING) it else -it }
        }
        @Suppress("UNCHECKED_CAST")
        list as List<E>
    }

    internal fun delete(objects: List<RealmObject>) = synchronized(RealmStore) {
        val gone = objects.toSet()
        RealmStore.table(clazz).removeAll { it in gone }
    }

    fun findAll() = RealmResults(copy())

    fun findFirst(): E? = evaluate().firstOrNull()

    /** The largest value of a number field, null when nothing matches. */
    fun max(fieldName: String): Number? = synchronized(RealmStore) {
        evaluate().map { RealmStore.get(it, fieldName) as Number }.maxWithOrNull { a, b -> compareField(a, b) }
    }
}

/** Live: size, index and each iteration re-run the query, so later creates, changes and deletes show. */
class RealmResults<E : RealmObject> internal constructor(private val query: RealmQuery<E>) : AbstractList<E>(), OrderedRealmCollection<E> {
    override val size: Int get() = query.evaluate().size

    override fun get(index: Int): E = query.evaluate()[index]

    /** Iterates over the results as they were when iteration began, as Realm's iterators do. */
    override fun iterator(): Iterator<E> = query.evaluate().iterator()

    fun sort(fieldName: String, sortOrder: Sort = Sort.ASCENDING) = RealmResults(query.copy(fieldName to sortOrder))

    fun deleteAllFromRealm(): Boolean {
        query.realm.checkWrite()
        return query.delete(query.evaluate())
    }
}
