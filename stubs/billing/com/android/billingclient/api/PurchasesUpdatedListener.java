// Stand-in for the Play Billing client, which is not served from the registries this project
// can reach. It answers unpaid: the connection comes up, no purchase is ever owned, no product
// is offered, and a purchase flow never completes. Only the members the app calls are here.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
