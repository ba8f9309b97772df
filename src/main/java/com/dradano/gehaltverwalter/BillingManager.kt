/*
 * Manages Play Billing for one premium SKU. Construction builds the client with this object as the
 * purchase listener, connects, tells the activity's update listener that setup finished, and
 * queries in-app and subscription purchases. Every request goes through executeServiceRequest,
 * which runs it at once when connected, or connects first and runs it only after a successful
 * setup. Premium purchases, whether restored by the query or newly bought, are posted for
 * verification through a loader; valid responses save the order id and acknowledge the purchase,
 * and results reach the UI through BillingUpdatesListener calls. After destroy() the activity
 * reference is null, so the null-safe calls that depend on it do nothing.
 */
package com.dradano.gehaltverwalter

import android.os.Bundle
import android.util.Log

import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.preference.PreferenceManager

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

import org.json.JSONException
import org.json.JSONObject

/**
 * The activity supplies string resources, the loader manager and the update listener; it is stored
 * in a nullable field so destroy() can release it.
 */
class BillingManager(activity: ActivityMain) : PurchasesUpdatedListener {
    // The Billing Client, used to access Google Play Billing
    private val billingClient: BillingClient

    // Used to notify the UI.
    private var activity: ActivityMain? = activity

    // Tracks if the billing service is connected or not.
    private var isServiceConnected: Boolean = false


    // Establish a connection to Google Play.
    private fun startServiceConnection(executeOnSuccess: Runnable?) {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(
                billingResult: BillingResult
            ) {
                // A successful setup runs the queued request only while an activity is attached,
                // so a request made after destroy() connects but never runs.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && activity != null) {
                    isServiceConnected = true
                    // Notify the callback
                    executeOnSuccess?.run()
                }
            }

            override fun onBillingServiceDisconnected() {
                // Only the flag is cleared here; nothing retries, and the next
                // executeServiceRequest call reconnects.
                isServiceConnected = false
            }
        })
    }

    /**
     * Queries for in-app and subscriptions purchases.
     */
    private fun queryPurchase() {
        // In-app purchases are fetched first, and subscription purchases are appended to that same
        // list so one result is filtered later.
        executeServiceRequest(Runnable {
            // Query for purchases.
            val result = billingClient.queryPurchases(BillingClient.SkuType.INAPP)

            // If there are subscriptions supported, we add subscription rows as well
            if (areSubscriptionsSupported()) {
                val subscriptionResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
                if (subscriptionResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The merged result keeps the in-app response code; a null in-app list makes
                    // the append a no-op.
                    result.purchasesList?.addAll(subscriptionResult.purchasesList ?: listOf())
                } else {
                    logD("Got an error response trying to query subscription purchases")
                }
            } else if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                logD("Skipped subscription purchases query since they are not supported")
            } else {
                logD(
                    "queryPurchases() got an error response code: " + result.responseCode
                )
            }
            // Every branch reaches this call, so a failed in-app query is also reported there.
            onQueryPurchasesFinished(result)
        })
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // Only purchases whose SKU equals the premium SKU string are kept. For example, an OK
        // result holding only other SKUs leaves this list empty and leads to
        // couldNotPurchase(-100).
        val purchasedProduct = ArrayList<Purchase>()
        when (billingResult.responseCode) {

            BillingClient.BillingResponseCode.OK -> {
                logD("Purchased")
                // An OK result with a null purchase list makes no listener call at all.
                if (purchases != null) {
                    // Check purchases for valid purchases.
                    for (purchase in purchases) {
                        if (purchase.sku == activity?.getString(R.string.sku_premium))
                            purchasedProduct.add(purchase)
                    }
                    val isPurchased = purchasedProduct.isNotEmpty()
                    when {
                        // New purchases are verified with isPurchased true, which shows the
                        // progress bar during verification.
                        isPurchased -> verifyPurchased(purchasedProduct, true)
                        !isPurchased -> {
                            activity?.updateListener()?.couldNotPurchase(-100)
                        }
                    }
                }
            }

            // A cancelled flow is only logged; the UI gets no callback and keeps its state.
            BillingClient.BillingResponseCode.USER_CANCELED -> logD("onPurchasesUpdated() - user cancelled the purchase flow - skipping")
            else -> {
                Log.w(
                    TAG, "onPurchasesUpdated() got unknown resultCode: " + billingResult
                        .responseCode
                )
                activity?.updateListener()?.couldNotPurchase(error = billingResult.responseCode)
            }
        }
    }

    /**
     * Check if subscriptions are supported
     */
    private fun areSubscriptionsSupported(): Boolean {
        // Asked again on every purchase query rather than cached.
        val result = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        return result.responseCode == BillingClient.BillingResponseCode.OK
    }

    /**
     * Handle the result of querying purchases
     */
    private fun onQueryPurchasesFinished(result: Purchase.PurchasesResult) {
        // Quit on a bad result code
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            logD("Billing client was null or results code (" + result.responseCode + ") was bad - quitting")
            // For a failed query, displayAd with the failing code is the only listener call.
            activity?.updateListener()?.displayAd(result.responseCode)

        } else {
            logD("Query inventory was successful.")
            val subPurchaseProduct = ArrayList<Purchase>()
            val billingResult = result.billingResult
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    for (purchase in result.purchasesList ?: listOf()) {
                        if (purchase.sku == activity?.getString(R.string.sku_premium)) subPurchaseProduct.add(
                            purchase
                        )
                    }
                    val sizePurchased = subPurchaseProduct.size
                    logD("購入数-> $sizePurchased")
                    val isPurchased = subPurchaseProduct.isNotEmpty()
                    when {
                        // Restored purchases verify with isPurchased false, so no progress bar is
                        // shown; with no premium purchase, displayAd gets OK.
                        isPurchased -> verifyPurchased(subPurchaseProduct, false)
                        !isPurchased -> activity?.updateListener()?.displayAd(BillingClient.BillingResponseCode.OK)
                    }
                }

                else -> activity?.updateListener()?.displayAd(result.billingResult.responseCode)
            }
        }
    }

    /**
     * Verifies purchases in the background on Firebase
     */
    private fun verifyPurchased(purchases: List<Purchase>, isPurchased: Boolean) {
        logD("Verify purchased")
        // When offline, no request is sent and statusUpdate reports isValid true with error 0.
        if (isOnline(activity)) {
            if (isPurchased) activity?.updateListener()?.startProgressBar()
            // One POST is built per purchase, each holding that purchase's raw JSON and signature,
            // in the same order as purchases.
            val httpRequests = ArrayList<HttpRequest>()
            val postUrl = activity?.getString(R.string.verify_url)
                ?: "https://billing.example/verifySubscription"
            for (purchase in purchases) {
                val postData: String = try {
                    JSONObject().put("original", purchase.originalJson)
                        .put("signature", purchase.signature).toString()
                } catch (e: JSONException) {
                    "{\"original\": \"\",\"signature\", \"\"}"
                }
                httpRequests.add(HttpRequest(postUrl, postData))
            }
            logD("Verify purchase on FireBase")
            val loaderCallback: LoaderManager.LoaderCallbacks<Array<String>> =
                object : LoaderManager.LoaderCallbacks<Array<String>> {
                    override fun onCreateLoader(arg0: Int, args: Bundle?): Loader<Array<String>> {
                        // The loader gets the requests captured by this call; restartLoader below
                        // discards any earlier loader with the same id, so only the newest
                        // verification delivers results.
                        return HttpPostLoader(activity!!, httpRequests)
                    }

                    override fun onLoadFinished(
                        loader: Loader<Array<String>>, responseString: Array<String>?
                    ) {
                        logD("onLoadFinished")
                        //PostExecute
                        if (isPurchased) activity?.updateListener()?.stopProgressBar()
                        // The final report is isValid = tempValid unless statusCode is 17, in
                        // which case it is true. Example: responses [{"isValid":false},
                        // {"isValid":true,...}] give statusUpdate(true, 0, ...), while a lone
                        // {"NG":5} gives statusUpdate(false, 5, ...).
                        var statusCode = 0
                        var tempValid = false
                        // A null result is reported like the offline case: valid, with error 0.
                        if (responseString == null) {
                            activity?.updateListener()?.statusUpdate(true, statusCode, isPurchased)
                            return
                        }
                        //Results json
                        for ((index, response) in responseString.withIndex()) {
                            try {
                                val jsonObject = JSONObject(response)
                                if (jsonObject.has("NG")) {
                                    // With several responses, the last "NG" value overwrites
                                    // earlier ones.
                                    statusCode = jsonObject.getInt("NG")
                                } else {
                                    logD(jsonObject.toString(2))
                                    if (jsonObject.has("isValid")) {
                                        if (jsonObject.getBoolean("isValid")) {
                                            // A valid response stores latestOrderId under the
                                            // orderId key in default shared preferences, so later
                                            // valid responses replace earlier ones.
                                            PreferenceManager.getDefaultSharedPreferences(activity)
                                                .edit()
                                                .putString(
                                                    activity?.getString(R.string.orderId)
                                                        ?: "OrderId",
                                                    jsonObject.getString("latestOrderId") ?: ""
                                                ).apply()
                                            //Acknowledge
                                            try {
                                                // Only purchases not yet acknowledged are
                                                // acknowledged, so re-verifying a restored purchase
                                                // sends no second acknowledgement.
                                                if (!purchases[index].isAcknowledged) {
                                                    acknowledgePurchase(purchases[index])
                                                }
                                            } catch (ignore: JSONException) {
                                            }
                                            // Once set, this is never reset, so one valid response
                                            // makes the whole batch valid.
                                            tempValid = true
                                        }
                                    }
                                }
                            } catch (ignore: JSONException) {
                            }
                        }
                        //Valid or not
                        activity?.updateListener()?.statusUpdate(
                            isValid = if (statusCode != 17) tempValid else true,
                            error = statusCode,
                            purchase = isPurchased
                        )
                    }

                    // The callback holds no loader data, so there is nothing to release.
                    override fun onLoaderReset(loader: Loader<Array<String>>) {}
                }
            // The empty Bundle is unused because onCreateLoader reads the captured requests
            // instead.
            activity?.loaderManager()?.restartLoader(VERIFY_PURCHASE_CODE, Bundle(), loaderCallback)

        } else activity?.updateListener()?.statusUpdate(true, 0, isPurchased)
    }


    /**
     * Acknowledge the purchase
     */
    fun acknowledgePurchase(purchase: Purchase) {
        // The acknowledgement result is only logged; callers get no success or failure signal.
        executeServiceRequest(Runnable {
            val params: AcknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            billingClient.acknowledgePurchase(params) { billingResult ->
                when (billingResult.responseCode) {
                    BillingClient.BillingResponseCode.OK -> logD("Ack")
                    else -> logD("Not ack")
                }

            }
        })
    }

    /**
     * Start a purchase flow
     */
    fun initiatePurchaseFlow(skuDetails: SkuDetails) {
        // The outcome of the flow arrives later in onPurchasesUpdated, not here.
        executeServiceRequest(Runnable {
            val purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
            billingClient.launchBillingFlow(activity!!, purchaseParams)
        })
    }

    /**
     * Query the SKU details of subscriptions
     */
    fun querySkuDetailsAsync(
        skuList: List<String>, listener: SkuDetailsResponseListener
    ) {
        // The query always uses the subscription type, whatever SKUs are passed, and the caller's
        // listener gets the library's result unchanged.
        executeServiceRequest(Runnable {
            val params = SkuDetailsParams.newBuilder()
            // to add SKUs to the query: ["sku_1", "sku_2"], into setSkusList()
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
            billingClient.querySkuDetailsAsync(
                params.build()
            ) { billingResult, skuDetailsList -> listener.onSkuDetailsResponse(billingResult, skuDetailsList) }
        })
    }

    // Utility method to check if the request shall be executed
    private fun executeServiceRequest(runnable: Runnable?) {
        // When disconnected, the runnable is handed to startServiceConnection and runs only if
        // setup succeeds; a failed setup never runs it.
        when {
            isServiceConnected -> runnable?.run()
            !isServiceConnected -> startServiceConnection(runnable)
        }
    }

    /**
     * Call this when the activity goes away; afterwards no queued request runs and no listener
     * call is made.
     */
    fun destroy() {
        logD("Destroying the manager.")
        if (billingClient.isReady) billingClient.endConnection()
        isServiceConnected = false
        activity = null

    }


    /**
     * These are the callbacks this class makes through activity.updateListener();
     * onBillingClientSetupFinished fires only after the first successful connection, before the
     * purchase query.
     */
    interface BillingUpdatesListener {
        fun onBillingClientSetupFinished()

        fun startProgressBar()

        fun stopProgressBar()

        fun statusUpdate(isValid: Boolean, error: Int, isPurchased: Boolean)

        fun displayAd(resCode: Int)

        fun couldNotPurchase(error: Int)
    }

    init {
        logD("Creating Billing client.")
        // The property initializer has already assigned activity, so the non-null assertion here
        // holds for a freshly built manager.
        billingClient = BillingClient.newBuilder(this.activity!!)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        logD("Starting setup.")

        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        // It also specifies a callback that will be triggered once the service has been
        // connected.
        startServiceConnection(Runnable {
            // The purchase query starts only after this setup callback, so the listener learns
            // about setup before any purchase results.
            if (activity != null) activity?.updateListener()?.onBillingClientSetupFinished()
            logD("購入済みアイテムを取得")
            queryPurchase()
        })
    }


    companion object {
        // Standard request code value
        const val VERIFY_PURCHASE_CODE = 100

        const val TAG = "BillingManager"

        fun logD(msg: String?) {
            Log.d(TAG, msg ?: "")
        }
    }


}
