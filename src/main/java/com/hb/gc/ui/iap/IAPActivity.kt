/*
 * Sells a one-time lifetime product and weekly and monthly subscriptions through the Play Billing
 * library, and unlocks paid categories once a purchase is found. onCreate builds and connects a
 * BillingClient. When setup succeeds, the connection listener queries product details to fill the
 * price labels. Each buy button checks that the client is ready, queries details for one product
 * id and launches the billing flow; the outcome returns through billingListener, which
 * acknowledges the purchase, sets hasPurchased and shows a confirmation dialog. Restore instead
 * queries owned purchases, and both paths end in updateItemsWithPurchased, which clears category
 * purchase flags, disables restore and leaves the screen.
 */
package com.hb.gc.ui.iap

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import analytics.AnalyticsLogger
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.bile.graffiticreator.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.hb.base.ui.BaseActivity
import com.hb.gc.app.databinding.LayoutIapBinding
import com.hb.gc.domain.entities.CategoryEntity
import com.hb.gc.ui.main.MainActivity
import com.ironsource.mediationsdk.IronSource
import data.CategoryRepository
import timber.log.Timber

/**
 * Billing state lives in the two fields below and is read and written both from click handlers and
 * from billing callbacks.
 */
class IAPActivity : BaseActivity<IAPViewModel, LayoutIapBinding>(IAPViewModel::class) {

    /**
     * Reset to false at the start of billingListener and restore, then set true when a purchase in
     * PURCHASED state is seen; purchaseCompleted and updateItemsWithPurchased both read it, so it
     * must be set before either runs.
     */
    private var hasPurchased: Boolean = false
    /**
     * Null until setupBillingClient runs, and replaced by a new client each time setup is retried
     * from the connection alert; every use goes through ?. so calls made before setup do nothing.
     */
    private var billingClient: BillingClient? = null

    override fun createBinding(): LayoutIapBinding = LayoutIapBinding.inflate(layoutInflater)

    /**
     * Only the click handlers are attached here, while billing setup happens in onCreate, so a buy
     * tap that arrives before the connection finishes hits the isReady check and shows the
     * reconnect alert.
     */
    override fun initUIComponent() {
        setupButtons()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starts the connection once per creation; the price labels fill in later, from the
        // asynchronous setup callback.
        setupBillingClient()
    }

    override fun onPause() {
        super.onPause()
        // Forwards the activity's pause to the IronSource SDK so its state follows this screen's
        // lifecycle.
        IronSource.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        // Matching resume call for the pause forwarded above.
        IronSource.onResume(this)
    }

    /**
     * Adapter over the same entity list that CategoryRepository.getCategories returns, so the
     * in-place flag changes in updateItemsWithPurchased are what it shows after the range
     * notification.
     */
    private val categoryAdapter =
        object : BaseQuickAdapter<CategoryEntity, MainActivity.CategoryViewHolder>(
            R.layout.itemview_category,
            CategoryRepository.getCategories()
        ) {
            override fun convert(helper: MainActivity.CategoryViewHolder, item: CategoryEntity) {
                // Each row binds its entity together with the activity's sharedPreferences.
                helper.bind(item, sharedPreferences)
            }

        }

    /**
     * Builds flow params from the first details entry; both callers pass a list already checked to
     * be non-empty, so first() does not throw there. launchBillingFlow only reports whether the
     * flow could start, and the purchase outcome arrives later in billingListener. A non-OK start
     * is logged to analytics, while a null result from a missing client is only written to the
     * log.
     */
    private fun launchPurchaseFlow(productDetailsList: List<ProductDetails>) {
        val params = ProductDetailsParams.newBuilder()
            .setProductDetails(productDetailsList.first())
            .build()
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(params))
            .build()
        val billingResult = billingClient?.launchBillingFlow(this, billingFlowParams)
        if (billingResult != null) {
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                AnalyticsLogger.logEvent("iap_buy_failed", billingResult.toString())
            }
        }
        Timber.e("QuinnMarsh - Purchase: $billingResult")
    }

    /**
     * Receives every purchase update for the client it is registered on. It resets hasPurchased,
     * then takes the first purchase whose state is PURCHASED. Example: an OK result with [PENDING,
     * PURCHASED] acknowledges the second purchase's token and confirms it. A USER_CANCELED result,
     * a null list or a list holding only pending purchases leaves hasPurchased false and shows
     * nothing.
     */
    private val billingListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            Timber.e("QuinnMarsh - $billingResult - ${purchases?.size}")
            hasPurchased = false

            val completedPurchase = purchases?.firstOrNull {
                it.purchaseState == Purchase.PurchaseState.PURCHASED
            }
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                && completedPurchase != null
            ) {
                val purchaseToken = completedPurchase.purchaseToken
                acknowledgePurchase(purchaseToken)

                // Set after starting the acknowledgement and before purchaseCompleted, because
                // purchaseCompleted returns at once while the flag is false.
                hasPurchased = true
                purchaseCompleted()
            }
        }

    /**
     * Subscription purchases need an offer token in ProductDetailsParams. This takes the token of
     * the first offer in subscriptionOfferDetails, so whichever offer the library lists first is
     * the one bought. Failed launches are logged under a separate subscription event name.
     */
    private fun launchSubscriptionPurchase(productDetailsList: List<ProductDetails>) {
        val productDetails = productDetailsList.first()
        val offerToken = productDetails.subscriptionOfferDetails?.get(0)?.offerToken
        val params = ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)
            .setOfferToken(offerToken ?: "")
            .build()
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(params))
            .build()
        val billingResult = billingClient?.launchBillingFlow(this, billingFlowParams)
        if (billingResult != null) {
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                AnalyticsLogger.logEvent("subs_buy_failed", billingResult.toString())
            }
        }
        Timber.e("QuinnMarsh - Purchase: $billingResult")
    }

    /**
     * When the client is null or not connected, the alert's OK button rebuilds and reconnects the
     * client, and the user has to tap the button again. Otherwise it queries the INAPP lifetime
     * product and launches the flow only when the query returns OK with at least one entry; any
     * other outcome is logged to analytics.
     */
    private fun purchaseLifetime() {
        if (billingClient?.isReady != true) {
            showAlert(
                message = "Please check your connection before purchasing the package!",
                positiveInfo = "OK" to { setupBillingClient() }
            )
            return
        }

        val productList: MutableList<QueryProductDetailsParams.Product> =
            mutableListOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId("com.bile.graffiticreator.all")
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            )
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder().setProductList(productList)
                .build()

        billingClient?.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
            Timber.e("QuinnMarsh: ${billingResult.debugMessage}")
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && productDetailsList.isNotEmpty()) {
                launchPurchaseFlow(productDetailsList)
            } else {
                AnalyticsLogger.logEvent("iap_query_items_failed", billingResult.toString())
            }
        }
    }

    /**
     * Same shape as purchaseLifetime, but it queries the monthly SUBS product and goes through
     * launchSubscriptionPurchase, because subscription details carry offer tokens.
     */
    private fun purchaseMonthly() {
        if (billingClient?.isReady != true) {
            showAlert(
                message = "Please check your connection before purchasing the package!",
                positiveInfo = "OK" to { setupBillingClient() }
            )
            return
        }

        val productList: MutableList<QueryProductDetailsParams.Product> =
            mutableListOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId("com.bile.graffiticreator.1month")
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            )
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder().setProductList(productList)
                .build()

        billingClient?.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && productDetailsList.isNotEmpty()) {
                launchSubscriptionPurchase(productDetailsList)
            } else {
                AnalyticsLogger.logEvent("monthly_query_items_failed", billingResult.toString())
            }
        }
    }

    /**
     * Identical to purchaseMonthly apart from the product id and the analytics event name.
     */
    private fun purchaseWeekly() {
        if (billingClient?.isReady != true) {
            showAlert(
                message = "Please check your connection before purchasing the package!",
                positiveInfo = "OK" to { setupBillingClient() }
            )
            return
        }

        val productList: MutableList<QueryProductDetailsParams.Product> =
            mutableListOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId("com.bile.graffiticreator.1week")
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            )
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder().setProductList(productList)
                .build()
        billingClient?.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && productDetailsList.isNotEmpty()) {
                launchSubscriptionPurchase(productDetailsList)
            } else {
                AnalyticsLogger.logEvent("weekly_query_items_failed", billingResult.toString())
            }
        }
    }

    /**
     * The title defaults to "Alert", and a null negativeInfo gives a one-button dialog.
     */
    private fun showAlert(
        title: String = "Alert",
        message: String,
        positiveInfo: Pair<String, () -> Unit>,
        negativeInfo: Pair<String, () -> Unit>? = null
    ) {
        // Posted to the UI thread so the dialog can be requested from any thread.
        runOnUiThread {
            val builder = AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)

            // Each button dismisses the dialog before running its action, so an action that opens
            // another dialog does not stack on top of this one.
            builder.setPositiveButton(positiveInfo.first) { dialog, id ->
                dialog.dismiss()
                positiveInfo.second()
            }

            if (negativeInfo != null) {
                builder.setNegativeButton(negativeInfo.first) { dialog, id ->
                    dialog.dismiss()
                    negativeInfo.second()
                }
            }

            builder.show()
        }
    }


    /**
     * The acknowledgement reports the granted purchase back to Play using its token. The callback
     * writes the response code and debug message to the log and shows the success toast.
     */
    private fun acknowledgePurchase(purchaseToken: String) {
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        billingClient?.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
            val responseCode = billingResult.responseCode
            val debugMessage = billingResult.debugMessage

            Timber.e("QuinnMarsh acknowledge - code: $responseCode - $debugMessage")
            Toast.makeText(
                this,
                "You purchased the package successfully. Enjoys now!",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * The dialog cannot be cancelled, so leaving it requires OK, and OK runs
     * updateItemsWithPurchased, which unlocks the categories and closes the screen.
     */
    private fun purchaseCompleted() {
        if (!hasPurchased) return

        AlertDialog.Builder(this)
            .setTitle("Graffiti Creator")
            .setCancelable(false).setMessage("You purchased the package successfully. Enjoys now!")
            .setPositiveButton(
                "OK"
            ) { dialog, which ->
                dialog.dismiss()
                updateItemsWithPurchased()
            }.show()
    }

    /**
     * Sends the INAPP and SUBS purchase queries one after the other without waiting, so their
     * callbacks may arrive in either order. Each successful callback sets hasPurchased from its
     * own list and then updates the items on the UI thread. Example: an INAPP list holding one
     * PURCHASED entry sets the flag true and unlocks categories; a failed query only logs its own
     * analytics event.
     */
    private fun restore() {
        // Cleared first so that a state left over from an earlier purchase or restore does not
        // carry into this check.
        hasPurchased = false

        billingClient?.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        ) { billingResult, purchaseList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                hasPurchased = purchaseList.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                runOnUiThread {
                    updateItemsWithPurchased()
                }
            } else {
                AnalyticsLogger.logEvent("iap_restore_failed", billingResult.toString())
            }
        }

        billingClient?.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        ) { billingResult, purchaseList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                hasPurchased = purchaseList.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                runOnUiThread {
                    updateItemsWithPurchased()
                }
            } else {
                AnalyticsLogger.logEvent("subscriptions_restore_failed", billingResult.toString())
            }
        }
    }

    /**
     * Builds a fresh client that routes purchase updates to billingListener and accepts pending
     * purchases, then connects it. A successful setup triggers the price queries, and a failed one
     * logs its debug message. A disconnect is only logged, so later buy taps fail the isReady
     * check and offer the reconnect alert.
     */
    private fun setupBillingClient() {
        billingClient = BillingClient.newBuilder(this)
            .setListener(billingListener)
            .enablePendingPurchases()
            .build()

        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Timber.e("QuinnMarsh - Connect bill ok!!")
                    queryProductDetails()
                } else {
                    AnalyticsLogger.logEvent(
                        "iap_setup_billing_failed",
                        billingResult.debugMessage
                    )
                }
            }

            override fun onBillingServiceDisconnected() {
                Timber.e("QuinnMarsh - onBillingServiceDisconnected")
            }

            // Uses two queries because one QueryProductDetailsParams cannot mix INAPP and SUBS
            // products. The lifetime label shows the one-time offer's formatted price, and the two
            // subscription labels come from the second query.
            private fun queryProductDetails() {
                val productListLifetime: MutableList<QueryProductDetailsParams.Product> =
                    mutableListOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("com.bile.graffiticreator.all")
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    )
                val allParamsLifetime =
                    QueryProductDetailsParams.newBuilder().setProductList(productListLifetime)
                        .build()

                // Subscriptions
                val productListSubs: MutableList<QueryProductDetailsParams.Product> =
                    mutableListOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("com.bile.graffiticreator.1week")
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build(),
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("com.bile.graffiticreator.1month")
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    )
                val allParamsSubs =
                    QueryProductDetailsParams.newBuilder().setProductList(productListSubs).build()

                billingClient?.queryProductDetailsAsync(allParamsLifetime) { billingResult, productDetailsList ->
                    Timber.e("QuinnMarsh - IAP Detail: ${billingResult.debugMessage}")

                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && productDetailsList.isNotEmpty()) {
                        // Uses the first returned entry, which is the lifetime product because the
                        // query asked for only that product id.
                        binding.tvLifetimePrice.text =
                            productDetailsList[0].oneTimePurchaseOfferDetails?.formattedPrice
                    } else {
                        AnalyticsLogger.logEvent("iap_query_items_failed", billingResult.toString())
                    }
                }

                billingClient?.queryProductDetailsAsync(allParamsSubs) { billingResult, productDetailsList ->
                    Timber.e("QuinnMarsh - Subscriptions Detail: ${billingResult.debugMessage}")

                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && productDetailsList.isNotEmpty()) {
                        // Matches each returned entry by product id rather than by its position,
                        // so the labels stay correct whatever order the list comes back in. Each
                        // label shows the formatted price of the first pricing phase of the first
                        // offer, and an entry with no offers sets that label's text to null.
                        productDetailsList.forEach { productDetails ->
                            if (productDetails.productId == "com.bile.graffiticreator.1week") {
                                binding.tvWeeklyPrice.text =
                                    productDetails.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)?.formattedPrice
                            }
                            if (productDetails.productId == "com.bile.graffiticreator.1month") {
                                binding.tvMonthlyPrice.text =
                                    productDetails.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)?.formattedPrice
                            }
                        }
                    } else {
                        AnalyticsLogger.logEvent("subscriptions_query_items_failed", billingResult.toString())
                    }
                }
            }
        })
    }

    /**
     * The terms and privacy links open through ACTION_VIEW, so they appear in whatever app handles
     * web links. The back button calls onBackPressed like the flows that end in
     * updateItemsWithPurchased.
     */
    private fun setupButtons() {
        binding.btnBack.setOnClickListener {
            onBackPressed()
        }

        binding.btnWeekly.setOnClickListener {
            purchaseWeekly()
        }

        binding.btnMonthly.setOnClickListener {
            purchaseMonthly()
        }

        binding.btnLifetime.setOnClickListener {
            purchaseLifetime()
        }

        binding.tvTerms.setOnClickListener {
            val url = "https://studio.example/graffiti-creator/terms-and-conditions.html"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }

        binding.tvPrivacy.setOnClickListener {
            val url = "https://studio.example/graffiti-creator/privacy-policy.html"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
        // Restore asks for confirmation first; Cancel only dismisses the dialog, and Restore runs
        // both purchase queries.
        binding.btnRestore.setOnClickListener {
            showAlert(
                title = "Restore",
                message = "If you previously purchased the package, choose Restore to recover your paid features",
                positiveInfo = "Restore" to { restore() },
                negativeInfo = "Cancel" to { }
            )

        }
    }

    /**
     * Only entities whose purchase flag is true are touched: with hasPurchased true they become
     * false, and with hasPurchased false they stay true. Example: flags [true, false, true] with
     * hasPurchased true become [false, false, false], then every row from 0 to the list size is
     * notified. An empty repository skips the loop and the notification.
     */
    private fun updateItemsWithPurchased() {
        if (CategoryRepository.getCategories().isNotEmpty()) {
            CategoryRepository.getCategories().forEach { categoryEntity ->
                if (categoryEntity.purchase) {
                    categoryEntity.purchase = !hasPurchased
                }
            }
            categoryAdapter.notifyItemRangeChanged(0, CategoryRepository.getCategories().size)
        }

        // Restore stays enabled while nothing is owned, so the user can retry.
        binding.btnRestore.isEnabled = !hasPurchased

        // Leaves the screen in every case, including a restore that found nothing.
        onBackPressed()
    }
}
