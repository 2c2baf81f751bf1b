/*
 * Checks that with no network country code and a stored country of 42, the first screen's WebView
 * loads that country's site with its query parameters.
 */
package net.belrirel.ekmobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startLoadsTheStoredCountrysSiteWithPartnerIdAndHeader() {
        Device.set(true, "");
        Device.storeCountry(42);

        FullscreenActivity activity = Device.launch().get();

        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("https://kz.example?utm_source=app_android&cgi_idsr_=1042", shadowOf(webView).getLastLoadedUrl());
        // singletonMap means the load must carry exactly this one header and no other.
        assertEquals(Collections.singletonMap("X-Ek-App", "android"), shadowOf(webView).getLastAdditionalHttpHeaders());
    }
}
