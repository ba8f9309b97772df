package com.dradano.gehaltverwalter

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * One row of a year: month 0..11 counts from the fiscal start month, 12..14 are the three bonus rows.
 * payment and deduction hold the totals of the enabled slots, net their difference. Field changes
 * need a schema migration (see MyMigration).
 */
open class Report : RealmObject() {
    @PrimaryKey
    var id: Long = 0

    var year: Int = 0
    var month: Int = 0
    var payment: Int = 0
    var deduction: Int = 0
    var net: Int = 0

    var payment0: Int = 0
    var payment1: Int = 0
    var payment2: Int = 0
    var payment3: Int = 0
    var payment4: Int = 0
    var payment5: Int = 0
    var payment6: Int = 0
    var payment7: Int = 0
    var payment8: Int = 0
    var payment9: Int = 0
    var paymentA: Int = 0
    var paymentB: Int = 0
    var paymentC: Int = 0
    var paymentD: Int = 0
    var paymentE: Int = 0
    var paymentF: Int = 0

    var deduction0: Int = 0
    var deduction1: Int = 0
    var deduction2: Int = 0
    var deduction3: Int = 0
    var deduction4: Int = 0
    var deduction5: Int = 0
    var deduction6: Int = 0
    var deduction7: Int = 0
    var deduction8: Int = 0
    var deduction9: Int = 0
    var deductionA: Int = 0
    var deductionB: Int = 0
    var deductionC: Int = 0
    var deductionD: Int = 0
    var deductionE: Int = 0
    var deductionF: Int = 0

    var service0: Int = 0
    var service1: Int = 0
    var service2: Int = 0
    var service3: Int = 0
    var service4: Int = 0
    var service5: Int = 0
    var service6: Int = 0
    var service7: Int = 0
    var service8: Int = 0
    var service9: Int = 0

    var memo: String? = null
}
