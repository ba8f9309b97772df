/*
 * Upgrades a Realm database schema from the stored version to the current one, one version step at
 * a time. The single migrate method copies the old version into a local counter and checks it
 * against each version in turn. Each matching block changes the schema for that step and raises
 * the counter, so the next block's check also matches and the upgrades chain through to the
 * newest. The blocks add fields to the "Report" class, create and extend "Item", and create
 * "Dienst".
 */
package com.dradano.gehaltverwalter

import android.util.Log
import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.RealmMigration

class MyMigration : RealmMigration {
    /**
     * The blocks are chosen only from oldVersion; newVersion is logged but never decides which
     * steps run.
     */
    override fun migrate(realm: DynamicRealm?, oldVersion: Long, newVersion: Long) {
        Log.d("oldVersion", oldVersion.toString())
        Log.d("newVersion", newVersion.toString())
        val schema = realm?.schema
        // This is a mutable copy so that each block can raise it for the next check; for example,
        // an old version of 7 runs the blocks for 7, 8, 9 and 10.
        var version = oldVersion
        if (version == 0L) {
            // The non-null assertion throws if realm is null or no "Report" class exists, which
            // aborts the migration. The blocks for versions 1, 4, 5 and 6 instead skip the change
            // when schema is null, yet still raise the counter.
            val reportSchema = schema?.get("Report")!!
            reportSchema
                .addField("bonus", Int::class.java)
            Log.d("Version", version.toString())
            version++
        }
        if (version == 1L) {
            if (schema != null) {
                val reportSchema = schema.get("Report")!!
                reportSchema
                    .addField("othersPlus1", Int::class.java)
                    .addField("othersPlus2", Int::class.java)
                    .addField("othersPlus3", Int::class.java)
                    .addField("othersPlus4", Int::class.java)
                    .addField("othersMinus1", Int::class.java)
                    .addField("othersMinus2", Int::class.java)
                    .addField("othersMinus3", Int::class.java)
            }
            Log.d("Version", version.toString())
            version++
        }
        if (version == 2L) {
            val reportSchema = schema?.get("Report")!!
            reportSchema
                .addField("memo", String::class.java)
            Log.d("Version", version.toString())
            version++
        }
        // The renames depend on the earlier steps: "bonus" comes from the version 0 block and the
        // othersPlus/othersMinus fields come from the version 1 block. Afterwards the payment and
        // deduction fields are numbered 0 to 9, and the former totals become "payment" and
        // "deduction". Safe calls skip every rename when the schema or class is null.
        if (version == 3L) {
            val reportSchema = schema?.get("Report")
            reportSchema?.run{
                renameField("plus_total", "payment")
                renameField("salary", "payment0")
                renameField("overtime", "payment1")
                renameField("allowance", "payment2")
                renameField("bonus", "payment3")
                renameField("sideIncome", "payment4")
                renameField("others_plus", "payment5")
                renameField("othersPlus1", "payment6")
                renameField("othersPlus2", "payment7")
                renameField("othersPlus3", "payment8")
                renameField("othersPlus4", "payment9")
                renameField("minus_total", "deduction")
                renameField("income_tax", "deduction0")
                renameField("resident_tax", "deduction1")
                renameField("health_insurance", "deduction2")
                renameField("pension_insurance", "deduction3")
                renameField("employment_insurance", "deduction4")
                renameField("union_dues", "deduction5")
                renameField("others_minus", "deduction6")
                renameField("othersMinus1", "deduction7")
                renameField("othersMinus2", "deduction8")
                renameField("othersMinus3", "deduction9")
            }
            version++
        }
        // These lettered payment and deduction fields are added beside the numbered fields that
        // the version 3 renames produced.
        if (version == 4L){
            if (schema != null) {
                val reportSchema = schema.get("Report")!!
                reportSchema
                    .addField("paymentA", Int::class.java)
                    .addField("paymentB", Int::class.java)
                    .addField("paymentC", Int::class.java)
                    .addField("paymentD", Int::class.java)
                    .addField("paymentE", Int::class.java)
                    .addField("paymentF", Int::class.java)
                    .addField("deductionA", Int::class.java)
                    .addField("deductionB", Int::class.java)
                    .addField("deductionC", Int::class.java)
                    .addField("deductionD", Int::class.java)
                    .addField("deductionE", Int::class.java)
                    .addField("deductionF", Int::class.java)
            }
            version++
        }
        if (version == 5L){
            if (schema != null) {
                val reportSchema = schema.get("Report")!!
                reportSchema
                    .addField("service0", Int::class.java)
                    .addField("service1", Int::class.java)
                    .addField("service2", Int::class.java)
                    .addField("service3", Int::class.java)
            }
            version++
        }
        if (version == 6L){
            if (schema != null) {
                val reportSchema = schema.get("Report")!!
                reportSchema
                    .addField("service4", Int::class.java)
            }
            version++
        }
        if (version == 7L){
            // create adds a new "Item" class with a primary key field "id". If schema is null, the
            // safe-call chain skips the whole creation, but the counter still rises.
            val itemSchema = schema?.create("Item")
            itemSchema
                ?.addField("id", Long::class.java,FieldAttribute.PRIMARY_KEY)
                ?.addField("name", String::class.java)
                ?.addField("isPlus", Boolean::class.java)
                ?.addField("isOn", Boolean::class.java)
            version++
        }
        if (version == 8L){
            // One field using the `addField` method.
            if (schema != null) {
                // "Item" is expected to exist from the version 7 block; the non-null assertion
                // throws if it does not.
                val itemSchema = schema.get("Item")!!
                itemSchema
                    .addField("wert", Int::class.java)
            }
            version++
        }
        if (version == 9L){
            // "Dienst" is built the same way as "Item": a Long primary key "id" plus name, on/off
            // and unit fields.
            val dienstSchema = schema?.create("Dienst")
            dienstSchema
                ?.addField("id", Long::class.java,FieldAttribute.PRIMARY_KEY)
                ?.addField("name", String::class.java)
                ?.addField("isOn", Boolean::class.java)
                ?.addField("unit", Int::class.java)
            version++
        }
        // This last step does not raise the counter, so any start at 10 or below ends with version
        // equal to 10. This block is skipped entirely when schema is null.
        if (version == 10L && schema != null){
            val reportSchema = schema.get("Report")!!
            reportSchema
                .addField("service5", Int::class.java)
                .addField("service6", Int::class.java)
                .addField("service7", Int::class.java)
                .addField("service8", Int::class.java)
                .addField("service9", Int::class.java)


        }
        // The printed number is the counter plus one; for example, a start at 3 ends at 10 and
        // logs "Version 11", while a start at 12 runs no block and logs "Version 13".
        Log.d("Migration", "Version ${version + 1}")
    }
}
