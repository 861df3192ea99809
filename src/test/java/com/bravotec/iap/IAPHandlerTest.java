package com.bravotec.iap;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.bravotec.paplib.model.Model;
import com.bravotec.paplib.model.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** With the billing stand-in nothing is ever owned, so nothing unlocks the paid mode. */
@RunWith(RobolectricTestRunner.class)
public class IAPHandlerTest {

    @Test
    public void standInReportsNoPurchaseAndTheAppStaysFree() {
        final Model model = new Model();
        model.settings = new Settings();
        model.settings.appMode = Settings.FREE;
        final ArrayList<Purchase> purchases = new ArrayList<>();
        // handles purchases as PapActivity does: the pro one unlocks the paid mode
        IAPHandler handler = new IAPHandler() {
            @Override
            public void handlePurchase(Purchase purchase, boolean inPurchaseFlow) {
                purchases.add(purchase);
                model.enableProAppMode(true);
            }
        };

        handler.init(RuntimeEnvironment.getApplication(), "pro");
        handler.start();
        handler.queryPurchases();
        handler.launchPurchase(Robolectric.buildActivity(Activity.class).get(), "pro");

        assertTrue(purchases.isEmpty());
        assertNull(handler.getPrice("pro"));
        assertSame(Settings.FREE, model.settings.appMode);
    }
}
