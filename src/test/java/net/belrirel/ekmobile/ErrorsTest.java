/*
 * Robolectric tests for how the web screen reacts to failures: no network at start, HTTP and
 * network errors, certificate errors, a failed sign-in, and the rating prompt. They call the
 * callbacks of the client the app set on the WebView directly. Then they check the latest dialog,
 * the view's reload and load records, or which views the activity now holds.
 */
package net.belrirel.ekmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ErrorsTest {
    /**
     * The URL that a launch with the pl ISO loads; later loads are compared with it.
     */
    private static final String SITE = "https://pl.example?utm_source=app_android&cgi_idsr_=1041";

    /**
     * Starting offline puts the refresh screen in place of the WebView; coming online and tapping
     * refresh then builds the WebView and loads the site.
     */
    private static FullscreenActivity startOfflineThenRefreshOnline() {
        Device.set(false, "pl");
        FullscreenActivity activity = Device.launch().get();
        assertNull(activity.findViewById(R.id.webView));
        Device.setOnline(true);
        activity.findViewById(R.id.refresh_button).performClick();
        return activity;
    }

    private static WebView webView(FullscreenActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    /** What the WebView reports when the page at url answers with an HTML error page. */
    private static void htmlError(WebView view, String url) {
        // Marked as main frame, so the error is for the page itself, not for one of its resources.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        WebResourceResponse response = new WebResourceResponse("text/html", "utf-8", 500, "Server Error",
                Collections.singletonMap("Content-Type", "text/html"), new ByteArrayInputStream(new byte[0]));
        // Calls the client the activity set on the view, so state left by earlier callbacks
        // counts.
        shadowOf(view).getWebViewClient().onReceivedHttpError(view, request, response);
    }

    private static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when the newest dialog is not an AppCompat AlertDialog or is no longer
        // showing, so a dismissed dialog never passes.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void mainPageErrorAfterRefreshShowsReloadDialogThatReloads() {
        FullscreenActivity activity = startOfflineThenRefreshOnline();
        WebView view = webView(activity);
        // Marks the site as the page being loaded, so the error that follows concerns the main
        // page.
        shadowOf(view).getWebViewClient().onPageStarted(view, SITE, null);

        htmlError(view, SITE);

        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.error_load_page), message(dialog));
        // The button's action runs through the main looper; after idling, exactly one reload must
        // have happened.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(view).getReloadInvocations());
    }

    @Test
    public void offlineStartShowsOfflineScreenAndRefreshLoadsSiteOnline() {
        FullscreenActivity activity = startOfflineThenRefreshOnline();
        // The refresh tap alone loads the same URL an online start would.
        assertEquals(SITE, shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void ignoredErrorsThenFirstErrorReloadsDomainAndNextShowsOfflineScreen() {
        Device.set(true, "pl");
        FullscreenActivity activity = Device.launch().get();
        WebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // None of these four errors changes the load: an image, a foreign host, a script with
        // retargeting in its query, and an error other than name-not-resolved all pass.
        client.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", "https://pl.example/logo.png");
        client.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", "https://cdn.other.example/app.js");
        client.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", "https://pl.example/app.js?retargeting");
        client.onReceivedError(view, -2, "net::ERR_CONNECTION_CLOSED", "https://pl.example/app.js");
        assertEquals(SITE, shadowOf(view).getLastLoadedUrl());

        // A name-not-resolved error for a site script is the first one that counts, and it reloads
        // the bare domain.
        client.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", "https://pl.example/app.js");
        assertEquals("https://pl.example", shadowOf(view).getLastLoadedUrl());

        // Once that domain load has started, a further main-page error shows the offline screen
        // rather than reloading again.
        client.onPageStarted(view, "https://pl.example", null);
        htmlError(view, "https://pl.example");
        assertNull(activity.findViewById(R.id.webView));
        assertNotNull(activity.findViewById(R.id.refresh_button));
    }

    @Test
    public void signInErrorAndCertificateDialogs() {
        Device.set(true, "pl");
        WebView view = webView(Device.launch().get());
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Records each answer given to the handler, so the test sees whether it proceeded or
        // cancelled, and when.
        List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() { answers.add("proceed"); }
            public void cancel() { answers.add("cancel"); }
        };
        SslCertificate certificate = new SslCertificate("pl.example", "Issuer", "01.01.2020", "01.01.2021");
        // The first page's certificate fails before that page has started: the user is asked.
        client.onReceivedSslError(view, handler, new SslError(SslError.SSL_EXPIRED, certificate, SITE));
        latestDialog().dismiss();
        // After this page start, certificate errors depend on the host: a foreign one is cancelled
        // at once, and the site's own host gets a dialog.
        client.onPageStarted(view, "https://pl.example/catalog", null);

        // The tap on the sign-in link comes first, so the network error that follows is reported
        // as a sign-in failure.
        client.shouldOverrideUrlLoading(view, "https://accounts.google.com/o/oauth2/auth");
        client.onReceivedError(view, -2, "net::ERR_FAILED", "https://accounts.google.com/o/oauth2/auth");
        assertEquals(view.getContext().getString(R.string.error_auth), message(latestDialog()));

        client.onReceivedSslError(view, handler, new SslError(SslError.SSL_EXPIRED, certificate, "https://cdn.other.example/x.js"));
        // No dialog for the foreign script; the handler is cancelled straight away.
        assertEquals(List.of("cancel"), answers);

        client.onReceivedSslError(view, handler, new SslError(SslError.SSL_EXPIRED, certificate, "https://pl.example/catalog"));
        AlertDialog dialog = latestDialog();
        assertTrue(message(dialog).contains(view.getContext().getString(R.string.cert_error_expired)));
        // Showing the dialog does not answer the handler; only the button does, after the looper
        // idles.
        assertEquals(List.of("cancel"), answers);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cancel", "proceed"), answers);
    }

    @Test
    public void ratingPromptShowsOnlyOnceDayLaunchesAndEventsAreReached() {
        Device.set(false, "pl");
        Device.launch();
        // A day passes after the first launch, and launches two to six still show nothing.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        for (int start = 2; start <= 6; start++) {
            Device.launch();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        // The seventh launch is the first to show the prompt; it appears over the offline screen
        // without finishing the activity.
        FullscreenActivity activity = Device.launch().get();
        // This is the platform AlertDialog, unlike the AppCompat dialogs read through
        // latestDialog.
        android.app.AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(activity.getString(R.string.rate_us_prompt_title), shadowOf(prompt).getTitle());
        assertFalse(activity.isFinishing());
    }
}
