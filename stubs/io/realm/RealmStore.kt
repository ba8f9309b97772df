// Stand-in for Realm (io.realm): keeps objects in memory and persists them as JSON in the app's files folder.
package io.realm

import io.realm.annotations.PrimaryKey
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap

/** Numbers compare by value whatever their type (an Int key matches a Long field). */
internal fun compareField(a: Any?, b: Any?): Int =
    if (a is Number && b is Number) a.toLong().compareTo(b.toLong())
    else @Suppress("UNCHECKED_CAST") compareValues(a as Comparable<Any>?, b as Comparable<Any>?)

/**
 * The one store, guarded by its own monitor. File `default.realm.json`:
 * {"version": n, "schema": {class: [field, ...]}, "data": {class: [{field: value, ...}, ...]}}.
 * Stored classes stay field maps ([raw]) until a model class of that simple name is first used.
 */
internal object RealmStore {
    private var dir: File? = null
    var config = RealmConfiguration.Builder().build()
    private var loaded = false
    private var version = 0L
    val schema = HashMap<String, MutableList<String>>()
    val raw = HashMap<String, MutableList<MutableMap<String, Any?>>>()
    private val tables = HashMap<String, MutableList<RealmObject>>()
    private val classes = HashMap<String, Class<*>>()
    private val fieldCache = ConcurrentHashMap<Class<*>, Map<String, Field>>()

    private val file get() = File(dir ?: throw IllegalStateException("Call `Realm.init(Context)` before calling this method."), "default.realm.json")

    @Synchronized
    fun reset(filesDir: File) {
        dir = filesDir
        loaded = false
        listOf(schema, raw, tables, classes).forEach { it.clear() }
    }

    /** Reads the file at the first open and migrates it when it was written at a lower version. */
    @Synchronized
    fun open() {
        val f = file
        if (loaded) return
        version = config.schemaVersion
        if (f.exists()) {
            val json = JSONObject(f.readText())
            val s = json.getJSONObject("schema")
            val d = json.getJSONObject("data")
            for (name in s.keys()) {
                val names = s.getJSONArray(name)
                schema[name] = MutableList(names.length()) { names.getString(it) }
                val rows = d.optJSONArray(name) ?: JSONArray()
                raw[name] = MutableList(rows.length()) { i ->
                    val o = rows.getJSONObject(i)
                    o.keys().asSequence().associateWithTo(HashMap<String, Any?>()) { k -> o.get(k).takeIf { it != JSONObject.NULL } }
                }
            }
            val old = json.getLong("version")
            if (old < version) {
                config.migration?.migrate(DynamicRealm(), old, version)
                save()
            }
        }
        loaded = true
    }

    fun fields(cls: Class<*>): Map<String, Field> = fieldCache.getOrPut(cls) {
        generateSequence(cls) { it.superclass }.takeWhile { it != RealmObject::class.java && it != Any::class.java }
            .toList().asReversed().flatMap { it.declaredFields.asList() }
            .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
            .onEach { it.isAccessible = true }.associateBy { it.name }
    }

    fun primaryKey(cls: Class<*>): Field = fields(cls).values.firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
        ?: throw IllegalArgumentException("${cls.simpleName} has no primary key")

    fun get(o: RealmObject, name: String): Any? =
        (fields(o.javaClass)[name] ?: throw IllegalArgumentException("Invalid field name: '$name'")).get(o)

    fun set(o: Any, f: Field, v: Any?) = f.set(o, when (f.type) {
        Int::class.javaPrimitiveType, Int::class.javaObjectType -> (v as Number?)?.toInt()
        Long::class.javaPrimitiveType, Long::class.javaObjectType -> (v as Number?)?.toLong()
        else -> v
    })

    private fun write(o: Any, m: Map<String, Any?>) = fields(o.javaClass).forEach { (k, f) -> if (m.containsKey(k)) set(o, f, m[k]) }

    private fun toMap(o: Any): Map<String, Any?> = fields(o.javaClass).mapValues { it.value.get(o) }

    /** The live objects of a model class; stored field maps become objects (missing fields keep defaults). */
    @Synchronized
    fun table(cls: Class<out RealmObject>): MutableList<RealmObject> = tables.getOrPut(cls.simpleName) {
        classes[cls.simpleName] = cls
        schema.remove(cls.simpleName)
        raw.remove(cls.simpleName)?.mapTo(mutableListOf()) { m -> cls.getDeclaredConstructor().newInstance().also { write(it, m) } }
            ?: mutableListOf()
    }

    /** Remembers every object's values; the returned function puts them back. */
    @Synchronized
    fun snapshot(): () -> Unit {
        val rows = tables.mapValues { (_, l) -> l.map { it to toMap(it) } }
        val r = HashMap(raw)
        val s = HashMap(schema)
        return {
            synchronized(this) {
                tables.keys.retainAll(rows.keys)
                classes.keys.retainAll(rows.keys)
                rows.forEach { (n, l) -> tables[n] = l.mapTo(mutableListOf()) { (o, m) -> o.also { write(it, m) } } }
                raw.clear(); raw.putAll(r)
                schema.clear(); schema.putAll(s)
            }
        }
    }

    @Synchronized
    fun save() {
        val s = JSONObject()
        val d = JSONObject()
        fun put(name: String, fieldNames: Collection<String>, rows: List<Map<String, Any?>>) {
            s.put(name, JSONArray(fieldNames))
            d.put(name, JSONArray(rows.map { m -> JSONObject().apply { m.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } } }))
        }
        raw.forEach { (n, rows) -> put(n, schema.getValue(n), rows) }
        tables.forEach { (n, l) -> put(n, fields(classes.getValue(n)).keys, l.map { toMap(it) }) }
        val json = JSONObject().put("version", version).put("schema", s).put("data", d)
        val f = file
        File(f.path + ".tmp").apply { writeText(json.toString()); renameTo(f) }
    }
}
