/*
 * Robolectric tests for two page-to-app bridges. EKApp's language message restarts the web screen
 * in that language. VideoPlayerApp's playVideo sends a video id to the YouTube app or to the
 * in-app web player, depending on what the package manager reports as installed. The language is
 * checked through the offline screen's text, so the device goes offline before the screen is read.
 */
package net.belrirel.ekmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import net.belrirel.ekmobile.ekapp.EKAppInterface;
import net.belrirel.ekmobile.video.VideoPlayerAppInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class LanguageVideoTest {
    private static final String YOUTUBE = "com.google.android.youtube";

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static String offlineText(Activity activity) {
        // Takes the first child of the refresh button's parent, so it relies on the message text
        // coming first in that layout.
        return ((TextView) ((ViewGroup) activity.findViewById(R.id.refresh_button).getParent()).getChildAt(0)).getText().toString();
    }

    /** Hands a video id to the running web screen's VideoPlayerApp bridge; returns what it started. */
    private static Intent playVideo(String videoId) {
        // Launches a fresh web screen on each call, so one test can play twice against different
        // installed packages.
        FullscreenActivity activity = Device.launch().get();
        ((VideoPlayerAppInterface) shadowOf(webView(activity)).getJavascriptInterface("VideoPlayerApp")).playVideo(videoId);
        // playVideo posts to the main looper, so the started intent exists only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void setLangPlRestartsScreenInPolish() {
        Device.set(true, "pl");
        FullscreenActivity activity = Device.launch().get();

        ((EKAppInterface) shadowOf(webView(activity)).getJavascriptInterface("EKApp")).postMessage("setLangPL");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        // Going offline before the restart makes the new screen show its text, which reveals the
        // language it now uses.
        Device.setOnline(false);
        Activity restarted = Robolectric.buildActivity(FullscreenActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Brak połączenia z internetem", offlineText(restarted));
    }

    @Test
    public void noSavedLanguageFallsBackToRussian() {
        Device.set(false, "pl");
        assertEquals("Нет подключения к интернету", offlineText(Device.launch().get()));
    }

    @Test
    public void videoWithoutYouTubeAppPlaysInWebPlayer() {
        Device.set(true, "pl");
        // No package here answers a video intent, so the web player is the one started.
        Intent started = playVideo("vid42");

        Activity player = Robolectric.buildActivity(VideoWebPlayerActivity.class, started).setup().get();
        // VideoWebPlayerActivity sets its WebView as content without an id, so the test reaches it
        // as the content frame's first child.
        WebView view = (WebView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.youtube.com/embed/vid42?autoplay=1", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void youTubeAppWithAndWithoutPlayerService() {
        ShadowPackageManager packages = shadowOf(Device.set(true, "pl").getPackageManager());
        PackageInfo youTube = new PackageInfo();
        youTube.packageName = YOUTUBE;
        // Registers a watch activity for the vnd.youtube scheme; with only that present, a plain
        // view intent on that scheme is chosen.
        packages.installPackage(youTube);
        ComponentName watch = new ComponentName(YOUTUBE, YOUTUBE + ".WatchActivity");
        packages.addActivityIfNotPresent(watch);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("vnd.youtube");
        packages.addIntentFilterForActivity(watch, view);

        Intent started = playVideo("vid42");
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("vnd.youtube:vid42", started.getDataString());

        // Adding a service with the player API's start action switches playback to the standalone
        // player intent, with the id as an extra.
        ComponentName service = new ComponentName(YOUTUBE, YOUTUBE + ".ApiService");
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter("com.google.android.youtube.api.service.START"));

        started = playVideo("vid42");
        assertEquals("com.google.android.youtube.api.StandalonePlayerActivity.START", started.getAction());
        assertEquals("vid42", started.getStringExtra("video_id"));
    }
}
