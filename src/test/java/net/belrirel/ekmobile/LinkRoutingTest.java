/*
 * Robolectric tests for what the WebView client does with each link tap: site links load in place
 * with an app header, and other links leave as view intents. Mail, phone, SMS, sign-in, YouTube
 * and ekblank links each go to their own target. Every test starts on the pl site, feeds a URL to
 * shouldOverrideUrlLoading and reads the next started intent.
 */
package net.belrirel.ekmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinkRoutingTest {
    private FullscreenActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void startOnPolishSite() {
        Device.set(true, "pl");
        activity = Device.launch().get();
        webView = activity.findViewById(R.id.webView);
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * Returns the intent started, or null when the link stayed in the WebView or nothing could be
     * started.
     */
    private Intent tap(String url) {
        client.shouldOverrideUrlLoading(webView, url);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void siteLinkLoadsInPlaceAndOtherLinkOpensOutside() {
        // A host other than the start site's still loads in place, and nothing is started.
        assertNull(tap("https://shop.ua.example/catalog?p=2"));
        assertEquals("https://shop.ua.example/catalog?p=2", shadowOf(webView).getLastLoadedUrl());
        // In-place loads carry the X-Ek-App header, are kept in FullscreenActivity's static last
        // URL, and show a progress dialog.
        assertEquals(Collections.singletonMap("X-Ek-App", "android"), shadowOf(webView).getLastAdditionalHttpHeaders());
        assertEquals("https://shop.ua.example/catalog?p=2", FullscreenActivity.getLastLoadedUrl());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());

        Intent outside = tap("https://news.other.example/a");
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://news.other.example/a", outside.getDataString());
    }

    @Test
    public void mailTelSignInYouTubeAndBlankLinksGoWhereTheyBelong() {
        // A mailto link becomes a send intent, with its query split into cc, subject and body
        // extras.
        Intent mail = tap("mailto:shop@pl.example?cc=boss@pl.example&subject=Hi&body=Text");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"shop@pl.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[]{"boss@pl.example"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));

        Intent dial = tap("tel:+48123456789");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+48123456789", dial.getDataString());
        assertEquals("sms:+48123456789", tap("sms:+48123456789").getDataString());

        // Only the login page goes to the in-app Facebook sign-in; a profile page on the same site
        // opens outside the app.
        assertEquals(FacebookAuthActivity.class.getName(), tap("https://m.facebook.com/login.php").getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, tap("https://www.facebook.com/ekatalog.official/").getAction());
        assertEquals(GoogleAuthActivity.class.getName(), tap("https://accounts.google.com/o/oauth2/auth").getComponent().getClassName());

        // A watch link starts nothing, while a channel page opens outside the app.
        assertNull(tap("https://www.youtube.com/watch?v=abc"));
        assertEquals(Intent.ACTION_VIEW, tap("https://www.youtube.com/c/ekatalogofficial").getAction());

        // The ekblank prefix is stripped, and the rest opens as a view intent.
        assertEquals("https://pl.example/promo", tap("ekblank://https://pl.example/promo").getDataString());
    }

    @Test
    public void noAppToOpenOrOfflineShowToastAndLoadNothing() {
        // With activity checking on, a start that no installed app can handle fails, and each of
        // the three failures shows a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertNull(tap("https://news.other.example/a"));
        assertNull(tap("tel:+48123456789"));
        assertNull(tap("mailto:shop@pl.example"));
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.error_load_page), ShadowToast.getTextOfLatestToast());

        Device.setOnline(false);
        // Offline, a site link loads nothing; the WebView's last load is still the start URL.
        assertNull(tap("https://pl.example/catalog"));
        assertEquals(activity.getString(R.string.error_inet_na), ShadowToast.getTextOfLatestToast());
        assertEquals("https://pl.example?utm_source=app_android&cgi_idsr_=1041", shadowOf(webView).getLastLoadedUrl());
    }
}
