/*
 * Starts PapActivity through Robolectric with a TestApp and TestScreens that give fixed answers,
 * and checks the model, settings and purchase handler it sets up. GLFiltersTest and
 * SelectorBuilderTest also use TestActivity as a library activity. TestApp's settings start with
 * appMode FREE, and the test checks that it is still FREE after start.
 */
package com.bravotec.paplib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Fragment;
import android.provider.Settings.Secure;

import com.bravotec.paplib.App;
import com.bravotec.paplib.R;
import com.bravotec.paplib.engine.Engine;
import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.model.Model;
import com.bravotec.paplib.model.Parameters;
import com.bravotec.paplib.model.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's activity started as the system starts it, for an app that begins FREE (as the
 * mirror app's settings do): with the billing stand-in nothing is owned, and it stays FREE.
 */
@RunWith(RobolectricTestRunner.class)
public class PapActivityStartTest {

    /**
     * Each App hook gets a fixed answer: no recent picture, no background server, a null Engine,
     * empty texts and the one SKU "pro".
     */
    static class TestApp extends App {
        public String getApplicationId() { return "com.eltavio.mirror"; }
        public String getVersionName() { return "1"; }
        public String getAppName() { return "Mirror"; }
        /**
         * The only setting given is appMode = FREE; the rest keep the values new Settings() gives.
         */
        public Settings newSettings(PapActivity activity) {
            Settings settings = new Settings();
            settings.appMode = Settings.FREE;
            return settings;
        }
        public int getPreferencesXMLId() { return R.xml.preferences; }
        public String getRecentPicturePath() { return null; }
        public void onCamera() { }
        public void onGallery() { }
        public void onRecentPicture() { }
        public Object getBackgroundMutex() { return this; }
        public int getXmlAppTracker() { return 0; }
        public String getRateAppTitle() { return ""; }
        public String getRateAppText() { return ""; }
        public String getBackgroundImageServer() { return null; }
        public String getBackgroundLabelString(String fileName) { return fileName; }
        public void initConstants() { }
        public Parameters newDefaultParameters() { return new Parameters(); }
        public void computeResult(Task task) { }
        public Model newModel() { return new Model(); }
        public Engine newEngine() { return null; }
        public String getRenderingText() { return ""; }
        public String[] getSKUs() { return new String[]{"pro"}; }
    }

    static class TestScreens extends ScreenManager {
        /**
         * There is no intro screen, and the main screen is an empty Fragment.
         */
        public Fragment getIntro() { return null; }
        public Fragment getMain() { return new Fragment(); }
    }

    public static class TestActivity extends PapActivity {
        /**
         * Robolectric builds the activity through this no-argument constructor; the app and screen
         * manager are linked back to it before any lifecycle call.
         */
        public TestActivity() {
            super(new TestApp(), new TestScreens());
            app.setActivity(this);
            screenManager.setActivity(this);
        }
    }

    @Test
    public void startsWithItsModelAndStaysFree() {
        // An ANDROID_ID is written before the activity is built, so the activity starts with one
        // in place.
        Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Secure.ANDROID_ID, "device");
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();

        assertNotNull(activity.getModel().mEvaluator);
        // The model holds the activity's own Settings object: assertSame compares identity.
        assertSame(activity.getSettings(), activity.getModel().settings);
        assertNotNull(activity.iapHandler);
        assertEquals(Settings.FREE, activity.getSettings().appMode);
    }
}
