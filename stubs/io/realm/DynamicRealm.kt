// Stand-in for Realm (io.realm): keeps objects in memory and persists them as JSON in the app's files folder.
package io.realm

enum class FieldAttribute { PRIMARY_KEY }

/** Given to a RealmMigration: its schema changes the stored classes and their field maps. */
class DynamicRealm internal constructor() {
    val schema = RealmSchema()
}

class RealmSchema internal constructor() {
    fun get(className: String): RealmObjectSchema? = if (className in RealmStore.schema) RealmObjectSchema(className) else null

    fun create(className: String): RealmObjectSchema {
        require(className !in RealmStore.schema) { "Class already exists: $className" }
        RealmStore.schema[className] = mutableListOf()
        RealmStore.raw[className] = mutableListOf()
        return RealmObjectSchema(className)
    }
}

class RealmObjectSchema internal constructor(private val className: String) {
    private val fields get() = RealmStore.schema.getValue(className)
    private val rows get() = RealmStore.raw.getValue(className)

    /** Existing rows get 0/false for a primitive type, null otherwise. The primary key is read from the model class. */
    @Suppress("UNUSED_PARAMETER")
    fun addField(fieldName: String, fieldType: Class<*>, vararg attributes: FieldAttribute): RealmObjectSchema = apply {
        require(fieldName !in fields) { "Field already exists in '$className': $fieldName" }
        fields += fieldName
        val default: Any? = if (fieldType == Boolean::class.javaPrimitiveType) false else if (fieldType.isPrimitive) 0 else null
        rows.forEach { it[fieldName] = default }
    }

    fun renameField(currentFieldName: String, newFieldName: String): RealmObjectSchema = apply {
        require(currentFieldName in fields) { "Field '$currentFieldName' does not exist in '$className'" }
        require(newFieldName !in fields) { "Field already exists in '$className': $newFieldName" }
        fields[fields.indexOf(currentFieldName)] = newFieldName
        rows.forEach { it[newFieldName] = it.remove(currentFieldName) }
    }
}
