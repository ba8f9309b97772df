/*
 * Runs one Realm transaction that creates Dienst records under keys 5 through 9, each with a blank
 * name, switched off and unit 1.
 */
package com.dradano.gehaltverwalter

import io.realm.kotlin.createObject

internal class ClearDienstAction(private val activity: ActivityMain): () -> Unit {
    override fun invoke() {
        activity.realm.executeTransaction {
            (5 until 10).forEach { i ->
                activity.realm.createObject<Dienst>(i).apply {
                    name = ""
                    isOn = false
                    unit = 1 }
            }
        }
    }
}
