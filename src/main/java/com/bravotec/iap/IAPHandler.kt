/*
 * Wraps the Play Billing client for one-time in-app products and turns its outcomes into
 * overridable handle hooks that do nothing by default. Callers must call init first and then
 * start. Once setup succeeds, the connected flag is set and owned purchases and product details
 * are fetched asynchronously. launchPurchase needs those product details to open the purchase
 * flow. Completed purchases arrive through onPurchasesUpdated or queryPurchases, and both pass
 * through verifyPurchase, handlePurchase and acknowledgePurchase. existingPurchases keeps a
 * purchase from being handled twice across those two paths.
 */
package com.bravotec.iap

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.bravotec.util.Log

open class IAPHandler : BillingClientStateListener, PurchasesUpdatedListener {

    /**
     * This is set by init; calling start, stop or any query before init throws because the
     * property is uninitialized.
     */
    private lateinit var billingClient: BillingClient
    private var skuList: ArrayList<String> = arrayListOf()
    /**
     * True only between a successful setup and a disconnect; launchPurchase refuses to buy without
     * it.
     */
    private var connected = false
    private var productIdForPurchase: String? = null
    /**
     * Entries are compared by Purchase equality, so a purchase reported again by either path is
     * skipped.
     */
    private var existingPurchases: HashSet<Purchase> = HashSet()
    private var productInfo = HashMap<String, ProductDetails>()

    /**
     * SKUs are appended, so calling init twice keeps the earlier ones too.
     */
    fun init(context: Context, vararg skus: String) {
        skus.forEach { skuList.add(it) }
        billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(this)
            .build()
    }

    /**
     * Connecting is asynchronous, and the outcome arrives in onBillingSetupFinished or
     * onBillingServiceDisconnected.
     */
    fun start() {
        if (!billingClient.isReady) {
            Log.d("IAPHandler", "billingClient.startConnection")
            billingClient.startConnection(this)
        }
    }

    fun stop() {
        if (billingClient.isReady) {
            billingClient.endConnection()
        }
    }

    /**
     * Returns null until queryItems has stored details for this id, or when the product has no
     * one-time offer.
     */
    fun getPrice(productId: String): String? {
        val pi = productInfo[productId]
        return pi?.oneTimePurchaseOfferDetails?.formattedPrice
    }

    fun getCurrency(productId: String): String? {
        val pi = productInfo[productId]
        return pi?.oneTimePurchaseOfferDetails?.priceCurrencyCode
    }

    fun launchPurchase(activity: Activity, productId: String) {
        if (!connected || !billingClient.isReady) {
            // A lost or missing connection only triggers a reconnect; the purchase is not retried,
            // so the caller must call again after setup.
            start()
            return
        }

        val pi = productInfo[productId]

        if (pi == null) {
            handleUnkonwnItem(productId)
            return
        }

        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(pi)
                .build()
        )

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        val br: BillingResult = billingClient.launchBillingFlow(activity, billingFlowParams)

        // These codes describe launching the flow, not the purchase. OK here means the purchase
        // screen opened, and the real outcome arrives later in onPurchasesUpdated.
        when (br.responseCode) {
            BillingClient.BillingResponseCode.OK -> handlePurchaseOk(productId)
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> handleItemAlreadyOwned(productId)
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> handleUnavailableItem(productId)
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> handlePurchaseFailedBecauseServiceDisconnected(
                productId
            )
            else -> handleBillingError(productId, br)
        }

    }

    /**
     * Pending and already handled purchases are skipped, and unverified ones go to
     * handleUnveryfiedPurchase. The rest reach handlePurchase with inPurchaseFlow set to false.
     */
    fun queryPurchases() {
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build()
        ) { billingResult: BillingResult, purchasesList: MutableList<Purchase> ->
            for (purchase in purchasesList) {
                if (existingPurchases.contains(purchase) || purchase.purchaseState != Purchase.PurchaseState.PURCHASED)
                    continue // already handled this before or not complete

                if (!verifyPurchase(purchase)) {
                    handleUnveryfiedPurchase(purchase)
                    continue
                }

                handlePurchase(purchase, false)
                existingPurchases.add(purchase)
                acknowledgePurchase(purchase)
            }
        }
    }

    open fun handlePurchaseOk(productId: String) {
    }

    open fun handleUnavailableItem(productId: String) {
    }

    open fun handleUnkonwnItem(productId: String) {
    }

    open fun handleItemAlreadyOwned(productId: String) {
    }

    open fun handleBillingError(productId: String, responseCode: BillingResult) {
    }

    open fun handleUserCanceledPurchase() {
    }

    open fun handlePurchaseUpdateError() {
    }

    open fun handlePurchaseFailedBecauseServiceDisconnected(productId: String) {
    }

    open fun handleUnveryfiedPurchase(purchase: Purchase) {
    }

    open fun handlePendingPurchase(purchase: Purchase) {
    }

    fun queryItems() {

        // Only the product id pro is requested, as an in-app product; a failed query leaves
        // earlier details in place.
        val productList: MutableList<QueryProductDetailsParams.Product> = ArrayList()
        productList.add(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("pro")
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        )

        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build()
        billingClient.queryProductDetailsAsync(
            queryProductDetailsParams
        ) { billingResult: BillingResult, productDetailsList: MutableList<ProductDetails> ->
            if(billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                for (productDetails in productDetailsList) {
                    productInfo[productDetails.productId] = productDetails
                }
            }
        }
    }

    // Google BillingClient callbacks
    // --------------------------------

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Any other setup result leaves connected false, so launchPurchase will call start again.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            connected = true
            queryPurchases()
            queryItems()
        }
    }

    override fun onBillingServiceDisconnected() {
        connected = false
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                if(verifyPurchase(purchase)) {
                    // An already handled purchase is ignored. Any state other than PURCHASED, such
                    // as pending, goes to handlePendingPurchase each time it is reported.
                    if (existingPurchases.contains(purchase)) {
                    } else if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        handlePurchase(purchase, true)
                        existingPurchases.add(purchase)
                        acknowledgePurchase(purchase)
                    } else {
                        handlePendingPurchase(purchase)
                    }
                } else {
                    handleUnveryfiedPurchase(purchase)
                }
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            handleUserCanceledPurchase()
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Without a stored product id there is nothing to pass to handleItemAlreadyOwned, so
            // no hook runs.
            if (productIdForPurchase == null) return;
            handleItemAlreadyOwned(productIdForPurchase!!)
        } else {
            handlePurchaseUpdateError()
        }
    }

    fun acknowledgePurchase(purchase: Purchase) {
        // acknowledgement is disabled: this always returns before starting the thread
        if (purchase.isAcknowledged || true)
            return
        Thread {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams
                .newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
            billingClient.acknowledgePurchase(
                acknowledgePurchaseParams.build()
            ) { billingResult ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    handleAcknowledgeOk()
                } else {
                    handleAcknowledgeError()
                }
            }
        }.start()
    }

    open fun handleAcknowledgeOk() {
    }

    open fun handleAcknowledgeError() {
    }

    /**
     * inPurchaseFlow is true when the purchase comes from a flow just completed, and false when
     * queryPurchases finds it.
     */
    open fun handlePurchase(purchase: Purchase, inPurchaseFlow: Boolean) {

    }

    /**
     * Accepts every purchase by default. An override that returns false sends the purchase to
     * handleUnveryfiedPurchase and keeps it out of existingPurchases.
     */
    open fun verifyPurchase(purchase: Purchase): Boolean {
        return true
    }

}
