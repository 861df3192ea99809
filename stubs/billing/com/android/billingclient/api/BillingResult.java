// Stand-in for the Play Billing client, which is not served from the registries this project
// can reach. It answers unpaid: the connection comes up, no purchase is ever owned, no product
// is offered, and a purchase flow never completes. Only the members the app calls are here.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
