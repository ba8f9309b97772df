// Stand-in for Realm (io.realm): keeps objects in memory and persists them as JSON in the app's files folder.
package io.realm

import android.content.Context
import java.io.Closeable

/** Model objects are plain objects; the store holds them and reads their fields by reflection. */
abstract class RealmObject

/** One instance per thread, counted: each getDefaultInstance needs a close. */
class Realm private constructor() : Closeable {
    private var count = 1
    internal var inTransaction = false

    val isClosed: Boolean get() = count == 0

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    private fun checkOpen() = check(count > 0) { "This Realm instance has already been closed, making it unusable." }

    internal fun checkWrite() = check(inTransaction) { "Cannot modify managed objects outside of a write transaction." }

    /** Runs under the store's lock; commits (writes the file) on success, rolls back on any exception. */
    fun executeTransaction(transaction: Transaction) {
        checkOpen()
        check(!inTransaction) { "The Realm is already in a write transaction." }
        synchronized(RealmStore) {
            val rollback = RealmStore.snapshot()
            inTransaction = true
            try {
                transaction.execute(this)
                RealmStore.save()
            } catch (e: Throwable) {
                rollback()
                throw e
            } finally {
                inTransaction = false
            }
        }
    }

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> {
        checkOpen()
        return RealmQuery(this, clazz)
    }

    /** The key may be given as Int for a Long primary key; an existing key throws. */
    fun <E : RealmObject> createObject(clazz: Class<E>, primaryKeyValue: Any?): E {
        checkOpen()
        checkWrite()
        synchronized(RealmStore) {
            val key = RealmStore.primaryKey(clazz)
            val table = RealmStore.table(clazz)
            require(table.none { compareField(key.get(it), primaryKeyValue) == 0 }) {
                "Primary key value already exists: $primaryKeyValue"
            }
            return clazz.getDeclaredConstructor().newInstance().also { RealmStore.set(it, key, primaryKeyValue); table += it }
        }
    }

    override fun close() {
        if (count == 0) return
        if (--count == 0) local.remove()
    }

    companion object {
        private val local = ThreadLocal<Realm>()

        /** Remembers the files folder and drops what is in memory, so the next open reads the file. */
        @JvmStatic
        fun init(context: Context) = RealmStore.reset(context.filesDir)

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            RealmStore.config = configuration
        }

        @JvmStatic
        fun getDefaultInstance(): Realm {
            RealmStore.open()
            local.get()?.let { it.count++; return it }
            return Realm().also { local.set(it) }
        }
    }
}

class RealmConfiguration private constructor(val schemaVersion: Long, val migration: RealmMigration?) {
    class Builder {
        private var version = 0L
        private var migration: RealmMigration? = null
        fun schemaVersion(schemaVersion: Long) = apply { version = schemaVersion }
        fun migration(migration: RealmMigration) = apply { this.migration = migration }
        fun build() = RealmConfiguration(version, migration)
    }
}

interface RealmMigration {
    fun migrate(realm: DynamicRealm?, oldVersion: Long, newVersion: Long)
}
