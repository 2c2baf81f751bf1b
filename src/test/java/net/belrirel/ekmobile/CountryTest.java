/*
 * Robolectric tests for how the launcher screen settles on a country: from a picker on the first
 * start, from the network's country ISO when one is reported, and from the picker again when the
 * page sends chooseCountry. Each test resets the app through Device and launches it as the
 * launcher does. It then follows the chain of screens by reading each started intent and building
 * the next activity from it.
 */
package net.belrirel.ekmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import net.belrirel.ekmobile.dao.UserDatabase;
import net.belrirel.ekmobile.ekapp.EKAppInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CountryTest {
    /**
     * Checks that the activity started the expected type, then builds that activity from the same
     * intent, as the system would.
     */
    private static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static String loadedUrl(Activity activity) {
        // Reads the URL last passed to loadUrl on the activity's webView.
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void firstStartPicksCountryThenLoadsItsRegionPageAndNextStartItsSite() {
        // With no network ISO and no stored row, the launcher finishes and opens the picker.
        Device.set(true, "");
        FullscreenActivity first = Device.launch().get();
        assertTrue(first.isFinishing());

        CountryActivity picker = startNext(first, CountryActivity.class);
        picker.findViewById(R.id.polandBtn).performClick();

        assertEquals("https://pl.example/ek-mobi-region.php?utm_source=app_android&cgi_idsr_=1041",
                loadedUrl(startNext(picker, FullscreenActivity.class)));
        assertEquals("https://pl.example?utm_source=app_android&cgi_idsr_=1041", loadedUrl(Device.launch().get()));
    }

    @Test
    public void networkIsoStoresCountryWithoutPicker() {
        Device.set(true, "Ua");
        FullscreenActivity activity = Device.launch().get();

        assertEquals("https://ua.example?utm_source=app_android&cgi_idsr_=1039", loadedUrl(activity));
        // No picker is started, so the ISO alone decided the country, and the row now holds it.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(Integer.valueOf(39), UserDatabase.getInstance(activity).userDao().fetchUser(Device.ANDROID_ID).getIdCountry());
    }

    @Test
    public void chooseCountryReopensPickerEvenWithCountryStored() {
        Device.set(true, "");
        // Seeds a row so that the launch goes straight to the site.
        Device.storeCountry(41);
        FullscreenActivity activity = Device.launch().get();
        WebView webView = activity.findViewById(R.id.webView);

        ((EKAppInterface) shadowOf(webView).getJavascriptInterface("EKApp")).postMessage("chooseCountry");
        // postMessage only queues work on the main looper; idling runs the listener that reacts to
        // the message.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertNotNull(startNext(activity, CountryActivity.class).findViewById(R.id.ukraine));
        // Without reinit the picker forwards straight on.
        CountryActivity forward = Robolectric.buildActivity(CountryActivity.class).setup().get();
        assertTrue(forward.isFinishing());
        assertEquals(FullscreenActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
