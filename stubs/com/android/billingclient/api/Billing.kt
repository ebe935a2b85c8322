// Stand-in for the Play Billing client's values, parameters and listeners (see BillingClient.kt).
package com.android.billingclient.api

data class BillingResult(val responseCode: Int, val debugMessage: String = "")

/** A product of the store's catalogue, with the offer that it sells at [price]. */
class ProductDetails(val productId: String, val productType: String, price: String) {
    val oneTimePurchaseOfferDetails =
        if (productType == BillingClient.ProductType.INAPP) OneTimePurchaseOfferDetails(price) else null
    val subscriptionOfferDetails =
        if (productType == BillingClient.ProductType.SUBS) {
            // Always one offer with one pricing phase and a token made from the product id; the
            // real store can return several offers and phases, with tokens of its own.
            listOf(SubscriptionOfferDetails("$productId.offer", PricingPhases(listOf(PricingPhase(price)))))
        } else null

    class OneTimePurchaseOfferDetails(val formattedPrice: String)
    class SubscriptionOfferDetails(val offerToken: String, val pricingPhases: PricingPhases)
    class PricingPhases(val pricingPhaseList: List<PricingPhase>)
    class PricingPhase(val formattedPrice: String)
}

/**
 * One productId per purchase here; the library's Purchase gives a list of products and has more
 * states than PURCHASED.
 */
class Purchase(val productId: String, val purchaseState: Int, val purchaseToken: String) {
    /**
     * Writable here so acknowledgePurchase can set it; in the library this value is read-only and
     * comes from the purchase data.
     */
    var isAcknowledged = false

    object PurchaseState {
        const val PURCHASED = 1
    }
}

// Each parameter class is its own builder: newBuilder() makes one, the setters fill it and build() hands it on.
class QueryProductDetailsParams {
    var productList = listOf<Product>()
        private set

    fun setProductList(productList: List<Product>) = apply { this.productList = productList }
    fun build() = this

    class Product {
        var productId = ""
            private set
        var productType = ""
            private set

        fun setProductId(productId: String) = apply { this.productId = productId }
        fun setProductType(productType: String) = apply { this.productType = productType }
        fun build() = this

        companion object {
            fun newBuilder() = Product()
        }
    }

    companion object {
        fun newBuilder() = QueryProductDetailsParams()
    }
}

class QueryPurchasesParams {
    var productType = ""
        private set

    fun setProductType(productType: String) = apply { this.productType = productType }
    fun build() = this

    companion object {
        fun newBuilder() = QueryPurchasesParams()
    }
}

class BillingFlowParams {
    var productDetailsParamsList = listOf<ProductDetailsParams>()
        private set

    fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }
    fun build() = this

    class ProductDetailsParams {
        lateinit var productDetails: ProductDetails
            private set
        var offerToken = ""
            private set

        fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
        fun setOfferToken(offerToken: String) = apply { this.offerToken = offerToken }
        fun build() = this

        companion object {
            fun newBuilder() = ProductDetailsParams()
        }
    }

    companion object {
        fun newBuilder() = BillingFlowParams()
    }
}

class AcknowledgePurchaseParams {
    var purchaseToken = ""
        private set

    fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
    fun build() = this

    companion object {
        fun newBuilder() = AcknowledgePurchaseParams()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}
