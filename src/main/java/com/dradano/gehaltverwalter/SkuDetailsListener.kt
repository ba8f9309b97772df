/*
 * Receives Play Billing SKU details. On an OK response with a list, it copies the price,
 * description and details object of the entry matching the sku_premium string onto the shared
 * UpdateListener and marks it loaded.
 */
package com.dradano.gehaltverwalter

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener

internal class SkuDetailsListener(private val updateListener: ActivityMain.UpdateListener): SkuDetailsResponseListener {
    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
        when {
            // Any other response code or a null list leaves the listener untouched, so isLoaded
            // keeps its earlier value.
            billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null ->
                for (skuDetails in skuDetailsList) {
                    val sku = skuDetails.sku
                    if (sku == updateListener.activity.getString(R.string.sku_premium)) {
                        updateListener.isLoaded = true
                        updateListener.adPrice = skuDetails.price
                        updateListener.adDescription = skuDetails.description
                        updateListener.adDetails = skuDetails
                        // Returns at the first match, and any later entries in the list are
                        // ignored.
                        return
                    }
                }
        }
    }
}
