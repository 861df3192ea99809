/*
 * One Robolectric test walks MirrorActivity through both purchase screens. After the device id and
 * the server's URL are stored, it picks the menu's purchase item and expects the web screen to
 * load the server's purchase page. It then presses the Pro button and turns web purchase off to
 * open the other screen, which must list three sections. Every step that posts UI work is followed
 * by idle().
 */
package com.eltavio.mirror.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupMenu;

import com.bravotec.gui.IconAndText;
import com.bravotec.paplib.model.Settings;
import com.bravotec.paplib.ui.FragmentPurchase;
import com.bravotec.paplib.ui.FragmentPurchaseWeb;
import com.eltavio.mirror.MirrorActivity;
import com.eltavio.mirror.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

import standin.server.BackgroundServer;

/** The purchase screens open from the menu, show the page or the sections, and buying leaves the app FREE. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Its empty root is the folder the background server serves.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs the main-looper tasks that fall due within the next 500 ms of looper time.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void buyingThroughTheStandInLeavesTheAppFree() throws Exception {
        BackgroundServer server = new BackgroundServer(folder.getRoot(), 0);
        try {
            Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Secure.ANDROID_ID, "device");
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("background_image_server", server.getBackgroundUrl()).commit();
            MirrorActivity activity = Robolectric.buildActivity(MirrorActivity.class).setup().get();
            idle();

            activity.showMenu(activity.findViewById(R.id.container));
            Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
            // Item id 3 must be the purchase entry; performIdentifierAction then runs it as if
            // tapped.
            assertEquals(activity.getString(R.string.purchase_button_text), menu.findItem(3).getTitle().toString());
            menu.performIdentifierAction(3, 0);
            idle();
            assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof FragmentPurchaseWeb);
            WebView page = activity.findViewById(R.id.webview);
            // The web view's last load must be the server's purchase page.
            assertEquals(server.getPurchaseUrl(), shadowOf(page).getLastLoadedUrl());

            // The BillingClient here never completes a purchase: a billing flow answers
            // BILLING_UNAVAILABLE and the purchases listener is never called. So appMode must
            // still be the very Settings.FREE object and app_flags must read 0, which is also the
            // default when it is absent.
            activity.findViewById(R.id.pro_purchase_button).performClick();
            idle();
            assertSame(Settings.FREE, activity.getSettings().appMode);
            assertEquals("no purchase recorded", 0L,
                    PreferenceManager.getDefaultSharedPreferences(activity).getLong("app_flags", 0));

            // the other purchase screen lists what the Pro version adds
            activity.getSettings().useWebviewPurchase = false;
            activity.showPurchase();
            idle();
            assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof FragmentPurchase);
            ViewGroup sections = activity.findViewById(R.id.sections);
            // Only IconAndText children are counted; children of other types are skipped.
            int titles = 0;
            for (int i = 0; i < sections.getChildCount(); i++) {
                titles += sections.getChildAt(i) instanceof IconAndText ? 1 : 0;
            }
            assertEquals(3, titles);
        } finally {
            server.stop();
        }
    }
}
