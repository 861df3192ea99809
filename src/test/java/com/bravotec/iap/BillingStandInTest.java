/*
 * Runs a DefaultIAPHandler through init with the "pro" SKU, start, queryPurchases and
 * launchPurchase, in that order. It records what comes back through the overridden callbacks. The
 * handler reports no purchase and treats "pro" as an unknown item, so the mode stays FREE and no
 * price is known for the product.
 */
package com.bravotec.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** With the billing stand-in nothing is ever owned or offered, so nothing unlocks the paid mode. */
@RunWith(RobolectricTestRunner.class)
public class BillingStandInTest {

    @Test
    public void standInReportsNoPurchaseAndTheAppStaysFree() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous class change the mode, since captured locals must
        // be effectively final.
        final String[] appMode = {"FREE"};
        final ArrayList<Purchase> purchases = new ArrayList<>();
        final ArrayList<String> unknown = new ArrayList<>();
        // as PapActivity sets it up: a purchase of the pro product unlocks the paid mode
        IAPHandler handler = new DefaultIAPHandler(activity) {
            @Override
            public void handlePurchase(Purchase purchase, boolean newPurchase) {
                purchases.add(purchase);
                appMode[0] = "PRO";
            }

            @Override
            public void handleUnkonwnItem(String sku) {
                // The callback name is spelled handleUnkonwnItem, as the interface declares it.
                unknown.add(sku);
            }
        };

        // init comes first with the SKU to handle, then start, and only then the queries and the
        // purchase launch.
        handler.init(activity, "pro");
        handler.start();
        handler.queryPurchases();
        handler.launchPurchase(activity, "pro");

        assertTrue(purchases.isEmpty());
        // nothing is offered: the purchase of "pro" finds no such product
        assertEquals("[pro]", unknown.toString());
        assertNull(handler.getPrice("pro"));
        assertEquals("FREE", appMode[0]);
    }
}
