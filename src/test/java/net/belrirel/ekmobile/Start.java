/*
 * Keeps its own stack of Robolectric activity controllers in launch order. start builds the
 * launcher intent, follow drains the starts recorded since and hands the app's own to launch,
 * which either brings back a live matching activity or stops the others and sets up a new one.
 * After any taps, show prints the top activity's view tree, dialogs and toasts and draws them into
 * one PNG.
 */
package net.belrirel.ekmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (see README): runs the app the way Android would, with Robolectric as the host. It
 * launches the manifest's launcher activity, follows the app's activities as they start one
 * another, prints what the screen holds and writes target/start.png. What a phone differs in:
 * -Donline=false, -Diso=NETWORK_COUNTRY_ISO; -Dtap=VIEW_ID[,VIEW_ID...] taps views in turn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Bottom of the stack first; finishing entries are destroyed and dropped at the end of each
     * follow.
     */
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();

    @Test
    public void start() throws Exception {
        // Online defaults to true and the country code to empty when the properties are absent.
        Device.set(Boolean.parseBoolean(System.getProperty("online", "true")), System.getProperty("iso", ""));
        Activity top = follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // An absent tap property splits to one empty string, which the isEmpty check skips.
        for (String tap : System.getProperty("tap", "").split(",")) {
            if (top != null && !tap.isEmpty()) {
                System.out.println("tap " + tap);
                top.findViewById(app.getResources().getIdentifier(tap, "id", app.getPackageName())).performClick();
                // follow(null) only collects what the tap started; when that is nothing it returns
                // null and top stays as it was.
                Activity next = follow(null);
                top = next != null ? next : top;
            }
        }
        if (top != null) {
            show(top);
        }
    }

    /** Starts the intent (if any) and each app activity that gets started after it; returns the top one. */
    private Activity follow(Intent intent) {
        Activity top = null;
        // Ten rounds bound a chain of activities that keep starting each other; each round idles
        // the looper first so starts posted by the last launch are recorded.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // With no intent given, the next recorded start is taken; when none is left the loop
            // ends early.
            if (intent == null && (intent = shadowOf(app).getNextStartedActivity()) == null) {
                break;
            }
            System.out.println("activity started: " + intent);
            // Only components whose class name starts with the app's package are built; other
            // intents are just printed.
            if (intent.getComponent() != null && intent.getComponent().getClassName().startsWith(app.getPackageName())) {
                top = launch(intent);
            }
            intent = null;
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(running)) {
            if (c.get().isFinishing()) {
                // destroy returns the same controller, so it is what gets removed; iterating a
                // copy lets the list change inside the loop.
                running.remove(c.destroy());
            }
        }
        return top;
    }

    @SuppressWarnings("unchecked")
    private Activity launch(Intent intent) {
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        for (int i = 0; i < running.size(); i++) {
            ActivityController<? extends Activity> c = running.get(i);
            // A SINGLE_TOP intent for a component already live in the stack brings that activity
            // back; the first match from the bottom wins.
            if (singleTop && !c.get().isFinishing() && c.get().getComponentName().equals(intent.getComponent())) {
                // CLEAR_TOP: the activities above it close.
                while (running.size() > i + 1) {
                    // Removes from the end, topmost first, each going through pause, stop and
                    // destroy.
                    running.remove(running.size() - 1).pause().stop().destroy();
                }
                c.newIntent(intent).resume();
                return c.get();
            }
        }
        // Otherwise every live activity is paused and stopped, as when a new one covers it, before
        // the new controller is set up and pushed.
        for (ActivityController<? extends Activity> c : running) {
            if (!c.get().isFinishing()) {
                c.pause().stop();
            }
        }
        try {
            // The component is non-null here because follow passes only intents with one.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
            running.add(c);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void show(Activity activity) throws Exception {
        // %08X prints the colour as eight hex ARGB digits, so opaque black shows as #FF000000.
        System.out.println("== screen: " + activity.getClass().getSimpleName()
                + ", locale " + activity.getResources().getConfiguration().getLocales().get(0)
                + String.format(", status bar #%08X", activity.getWindow().getStatusBarColor()));
        View root = activity.getWindow().getDecorView();
        print(root);
        // createBitmap throws IllegalArgumentException for a zero width or height, so the decor
        // view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== dialog: " + dialog.getClass().getSimpleName());
                View view = dialog.getWindow().getDecorView();
                print(view);
                canvas.save();
                // Centres each dialog over the screen: a 1080×1920 root and an 800×600 dialog
                // shift by (140, 660); save and restore undo the shift before the next dialog.
                canvas.translate((root.getWidth() - view.getWidth()) / 2f, (root.getHeight() - view.getHeight()) / 2f);
                view.draw(canvas);
                canvas.restore();
            }
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("== toasts shown: " + ShadowToast.shownToastCount() + ", last: " + ShadowToast.getTextOfLatestToast());
        }
        // Resolved against the working directory; if target does not exist the stream throws
        // FileNotFoundException.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + png.getAbsolutePath());
    }

    private void print(View view) {
        // GONE and INVISIBLE views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // WebView is tested before ViewGroup because WebView is itself a ViewGroup and would
        // otherwise be walked as one.
        if (view instanceof WebView) {
            System.out.println("WebView loads " + shadowOf((WebView) view).getLastLoadedUrl()
                    + " with headers " + shadowOf((WebView) view).getLastAdditionalHttpHeaders());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView) {
            // Ids of 0 or less, including NO_ID (-1), print without a name.
            String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
            System.out.println(view.getClass().getSimpleName() + id + " \"" + ((TextView) view).getText() + "\"");
        } else {
            System.out.println(view.getClass().getSimpleName());
        }
    }
}
