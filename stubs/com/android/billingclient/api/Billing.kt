// Stand-in for Google Play Billing 3.0: answers unpaid (no purchase; a purchase flow ends cancelled); only tests fill purchasesForTest.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

class BillingResult(val responseCode: Int)

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

/** A purchase as Play reports it: its JSON ("productId", "purchaseToken", "acknowledged") and signature. */
class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val sku: String get() = json.optString("productId")
    val purchaseToken: String get() = json.optString("purchaseToken")
    val isAcknowledged: Boolean get() = json.optBoolean("acknowledged")

    class PurchasesResult(val billingResult: BillingResult, val purchasesList: MutableList<Purchase>?) {
        val responseCode: Int get() = billingResult.responseCode
    }
}

/** Details of a SKU from its JSON ("productId", "type", "price", "title", "description"). */
class SkuDetails(val originalJson: String) {
    private val json = JSONObject(originalJson)
    val sku: String get() = json.optString("productId")
    val type: String get() = json.optString("type")
    val price: String get() = json.optString("price")
    val title: String get() = json.optString("title")
    val description: String get() = json.optString("description")
}

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {
    class Builder {
        private var skus = listOf<String>()
        private var type = BillingClient.SkuType.INAPP
        fun setSkusList(skusList: List<String>) = apply { skus = skusList.toList() }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails?) {
    class Builder {
        private var skuDetails: SkuDetails? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String?) {
    class Builder {
        private var token: String? = null
        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = AcknowledgePurchaseParams(token)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    var isReady = false
        private set

    fun startConnection(stateListener: BillingClientStateListener) {
        // Setup always succeeds here, unlike Play Billing, which can report the billing service as
        // unavailable.
        mainHandler.post {
            isReady = true
            stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
        }
    }

    fun endConnection() { isReady = false }

    fun isFeatureSupported(feature: String) = BillingResult(
        if (feature == FeatureType.SUBSCRIPTIONS) BillingResponseCode.OK else BillingResponseCode.FEATURE_NOT_SUPPORTED)

    /** No purchases, except those a test put into [purchasesForTest] (answered as subscriptions). */
    fun queryPurchases(skuType: String): Purchase.PurchasesResult {
        if (!isReady) return Purchase.PurchasesResult(BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null)
        val found = if (skuType == SkuType.SUBS) purchasesForTest.toMutableList() else mutableListOf()
        return Purchase.PurchasesResult(BillingResult(BillingResponseCode.OK), found)
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, responseListener: SkuDetailsResponseListener) {
        val details = params.skusList.map {
            // Every SKU gets the same fixed price, title and description here, whereas Play
            // returns each product's own listed details and leaves out unknown SKUs.
            SkuDetails(JSONObject().put("productId", it).put("type", params.skuType).put("price", "€2.99")
                .put("title", "Remove ads").put("description", "Use the app without ads").toString())
        }
        mainHandler.post { responseListener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), details.toMutableList()) }
    }

    /** The flow opens and ends without a purchase: onPurchasesUpdated(USER_CANCELED, null). */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!isReady) return BillingResult(BillingResponseCode.SERVICE_DISCONNECTED)
        // No purchase screen opens here, and the listener always gets USER_CANCELED with null
        // purchases. Play instead shows its purchase flow and reports its outcome.
        mainHandler.post { listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null) }
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, ackListener: AcknowledgePurchaseResponseListener) {
        val known = purchasesForTest.any { it.purchaseToken == params.purchaseToken }
        mainHandler.post {
            ackListener.onAcknowledgePurchaseResponse(BillingResult(if (known) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED))
        }
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * Calling this is optional here, whereas Play Billing 3.0's build throws unless
         * enablePendingPurchases was called.
         */
        fun enablePendingPurchases() = this
        fun build() = BillingClient(checkNotNull(listener) { "Please provide a valid listener for purchases updates." })
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val FEATURE_NOT_SUPPORTED = -2
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object FeatureType {
        const val SUBSCRIPTIONS = "subscriptions"
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder()

        /** Test-only: purchases the store reports as owned. Only tests fill it (and clear it afterwards). */
        @JvmField
        val purchasesForTest: MutableList<Purchase> = ArrayList()
    }
}
