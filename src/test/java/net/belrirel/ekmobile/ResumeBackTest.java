/*
 * Robolectric tests for state that spans activity lifecycles. They cover the page saved into the
 * User row on pause and reloaded on the next start, the URLs that are never saved, and the
 * country-change flag that skips that reload. They also cover back presses, which step through
 * WebView history and restore the scroll position. The tests set the last URL through
 * FullscreenActivity's static setter and drive the ActivityController through pause, resume and
 * destroy.
 */
package net.belrirel.ekmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.belrirel.ekmobile.dao.UserDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ResumeBackTest {
    private static final String PAGE = "https://pl.example/catalog/phones";

    private static WebView webView(ActivityController<FullscreenActivity> controller) {
        return controller.get().findViewById(R.id.webView);
    }

    private static String savedUrl(FullscreenActivity activity) {
        // fetchUser returns null when no row exists, so this call then throws.
        return UserDatabase.getInstance(activity).userDao().fetchUser(Device.ANDROID_ID).getLastLoadedUrl();
    }

    @Test
    public void pageSavedOnPauseIsReloadedByNextStart() {
        Device.set(true, "pl");
        ActivityController<FullscreenActivity> first = Device.launch();
        // A tap on a site page loads it in place, making it the last loaded URL that pause writes.
        shadowOf(webView(first)).getWebViewClient().shouldOverrideUrlLoading(webView(first), PAGE);
        first.pause().stop().destroy();

        // The next cold start loads the saved page instead of the site root, still with the app
        // header.
        WebView webView = webView(Device.launch());
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertEquals("android", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-Ek-App"));
    }

    @Test
    public void refusedUrlsAreNotSavedAndCountryChangeSkipsReload() {
        Device.set(true, "pl");
        ActivityController<FullscreenActivity> controller = Device.launch().pause().resume();
        // None of these is written over the saved start URL: two site paths that are refused and
        // one foreign host.
        for (String refused : new String[]{"https://pl.example/clcp.php?id=1", "https://pl.example/mtools/mui_login.php", "https://other.example/x"}) {
            FullscreenActivity.setLastLoadedUrl(refused);
            controller.pause().resume();
            assertEquals("https://pl.example?utm_source=app_android&cgi_idsr_=1041", savedUrl(controller.get()));
        }

        FullscreenActivity.setLastLoadedUrl(PAGE);
        controller.pause().stop().destroy();
        // With the flag set, the start ignores the saved page, loads the site root and clears the
        // flag.
        App.isChangingCountry = true;
        assertEquals("https://pl.example?utm_source=app_android&cgi_idsr_=1041", shadowOf(webView(Device.launch())).getLastLoadedUrl());
        assertFalse(App.isChangingCountry);
    }

    @Test
    public void backStepsBackRestoringScrollThenClosesWithoutHistory() {
        Device.set(true, "pl");
        ActivityController<FullscreenActivity> controller = Device.launch();
        WebView webView = webView(controller);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // As the device's WebView does: it takes focus on a touch and keeps the pages it showed.
        ReflectionHelpers.callInstanceMethod(View.class, webView, "handleFocusGainInternal",
                ClassParameter.from(int.class, View.FOCUS_DOWN), ClassParameter.from(Rect.class, null));
        // Two history entries, the first one scrolled to 300 before it is left, give exactly one
        // step back.
        shadowOf(webView).pushEntryToHistory("https://pl.example");
        webView.scrollTo(0, 300);
        client.shouldOverrideUrlLoading(webView, PAGE);
        shadowOf(webView).pushEntryToHistory(PAGE);
        webView.scrollTo(0, 0);

        // Back with history calls goBack; once the earlier page finishes, its scroll of 300 comes
        // back and the activity stays open.
        controller.get().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        client.onPageFinished(webView, "https://pl.example");
        assertEquals(300, webView.getScrollY());
        assertFalse(controller.get().isFinishing());

        // With a single history entry left, back finishes the activity.
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }
}
