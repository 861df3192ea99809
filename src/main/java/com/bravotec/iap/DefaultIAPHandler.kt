/*
 * Subclasses IAPHandler to tell the user about purchase problems with a one-button dialog built
 * from string resources. Most hooks map to one message each. A successful launch and an unverified
 * purchase show nothing, and an unknown item gets a literal text that names its id.
 */
package com.bravotec.iap

import android.app.Activity
import android.app.AlertDialog
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.bravotec.util.Crash

open class DefaultIAPHandler(val activity: Activity) : IAPHandler() {

    fun alert(messageId: Int) {
        val message = activity.getString(messageId)
        alert(message)
    }

    fun alert(message: String) {
        // No dialog is built for a finishing activity, and any error while building or showing it
        // is logged rather than thrown.
        if (activity.isFinishing) return
        try {
            val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
            builder.setMessage(message)
            // The neutral button has no listener, so it only dismisses the dialog.
            builder.setNeutralButton(activity.getString(com.bravotec.paplib.R.string.general_OK), null)
            val alert: AlertDialog = builder.create()
            alert.show()
        } catch (t: Throwable) {
            Crash.logException(t)
        }
    }

    override fun handleUnavailableItem(skuId: String) {
        alert(com.bravotec.paplib.R.string.purchase_unavailable_item)
    }

    override fun handleItemAlreadyOwned(skuId: String) {
        alert(com.bravotec.paplib.R.string.purchase_item_already_owned)
    }

    /**
     * The billing result is not shown, and every unmapped failure code gets the same generic
     * message.
     */
    override fun handleBillingError(skuId: String, responseCode: BillingResult) {
        alert(com.bravotec.paplib.R.string.purchase_generic_billing_error)
    }

    override fun handlePurchaseFailedBecauseServiceDisconnected(skuId: String) {
        alert(com.bravotec.paplib.R.string.purchase_failed_because_of_disconnection)
    }

    override fun handleUserCanceledPurchase() {
        alert(com.bravotec.paplib.R.string.user_canceled_purchase)
    }

    override fun handleUnkonwnItem(skuId: String) {
        alert("The item ${skuId} could not be found.")
    }

    override fun handlePurchaseOk(skuId: String) {
    }

    override fun handleUnveryfiedPurchase(purchase: Purchase) {
    }

    override fun handlePendingPurchase(purchase: Purchase) {
        alert(com.bravotec.paplib.R.string.purchase_pending)
    }

    override fun handlePurchaseUpdateError() {
        alert(com.bravotec.paplib.R.string.purchase_error)
    }
}
