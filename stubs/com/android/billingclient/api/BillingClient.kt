// Stand-in for the Play Billing client, which no registry here serves, and for the Play Store behind it.
// The store sells the products of catalogue.tsv and answers every purchase unpaid (USER_CANCELED).
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler

/** The store behind every client: its catalogue, whether it can be reached, and what the user owns. */
object PlayStore {
    val catalogue: List<ProductDetails> =
        PlayStore::class.java.getResourceAsStream("catalogue.tsv")!!.bufferedReader().readLines()
            .map { it.split('\t') }.map { ProductDetails(it[0], it[1], it[2]) }
    var reachable = true
    /** How the user pays for a product: the purchase it makes, or null when nobody pays. */
    var checkout: (productId: String) -> Purchase? = { null }
    val owned = mutableListOf<Purchase>()

    fun typeOf(productId: String) = catalogue.firstOrNull { it.productId == productId }?.productType
}

class BillingClient private constructor(context: Context, private val listener: PurchasesUpdatedListener) {

    private val mainThread = Handler(context.mainLooper)
    var isReady = false
        private set

    private fun answer(): BillingResult =
        if (PlayStore.reachable) BillingResult(BillingResponseCode.OK)
        else BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE, "The store can't be reached")

    fun startConnection(stateListener: BillingClientStateListener) {
        val result = answer()
        isReady = result.responseCode == BillingResponseCode.OK
        // Answers at once and never calls onBillingServiceDisconnected, which the library calls
        // when the connection to the store drops.
        mainThread.post { stateListener.onBillingSetupFinished(result) }
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val result = answer()
        val details = PlayStore.catalogue.filter { product ->
            result.responseCode == BillingResponseCode.OK && params.productList.any {
                it.productId == product.productId && it.productType == product.productType
            }
        }
        mainThread.post { listener.onProductDetailsResponse(result, details) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val result = answer()
        if (result.responseCode != BillingResponseCode.OK) return result
        // No purchase sheet appears: checkout decides at once. Buying an owned product again adds
        // a second purchase, where the library answers ITEM_ALREADY_OWNED for an unconsumed
        // one-time product.
        val purchase = PlayStore.checkout(params.productDetailsParamsList.first().productDetails.productId)
        purchase?.let { PlayStore.owned += it }
        mainThread.post {
            if (purchase == null) listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            else listener.onPurchasesUpdated(result, listOf(purchase))
        }
        return result
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val purchase = PlayStore.owned.firstOrNull { it.purchaseToken == params.purchaseToken }
        val result = if (purchase == null) BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Not owned") else answer()
        if (result.responseCode == BillingResponseCode.OK) purchase?.isAcknowledged = true
        mainThread.post { listener.onAcknowledgePurchaseResponse(result) }
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        val result = answer()
        // Owned subscriptions never lapse here, while the library returns only active ones.
        val purchases = PlayStore.owned.filter {
            result.responseCode == BillingResponseCode.OK && PlayStore.typeOf(it.productId) == params.productType
        }
        mainThread.post { listener.onQueryPurchasesResponse(result, purchases) }
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        /**
         * Changes nothing here, and build() does not require it, unlike the library.
         */
        fun enablePendingPurchases() = this

        fun build() = BillingClient(context, listener!!)
    }

    companion object {
        fun newBuilder(context: Context) = Builder(context)
    }
}
