/*
 * A test fixture that puts the app into a known state: it clears static fields that survive
 * between tests, fixes the device's ANDROID_ID and connectivity, and makes every activity created
 * afterwards report a chosen network ISO. Tests call set first, then launch to start the launcher
 * activity. Between steps they use storeCountry or setOnline to change the device.
 */
package net.belrirel.ekmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;

import net.belrirel.ekmobile.dao.User;
import net.belrirel.ekmobile.dao.UserDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The phone that the start and the tests run the app on: its ANDROID_ID, whether it is online, and
 * its network's country ISO, which each activity's TelephonyManager reports.
 */
class Device {
    /**
     * The key under which every user row in these tests is stored and fetched.
     */
    static final String ANDROID_ID = "device-1";

    /** Also clears what the app keeps in static fields, which outlive one test's application. */
    static Application set(boolean online, String iso) {
        Application app = RuntimeEnvironment.getApplication();
        try {
            // Nulling the cached database makes the next getInstance build one for this test's
            // application.
            setStatic(UserDatabase.class, "instance", null);
            // Reflection reaches private statics of EkWebViewClient; the names must match its
            // fields exactly, or the lookup throws and the test fails with IllegalStateException.
            for (String name : new String[]{"currentUrl", "loadedUrl"}) {
                setStatic(EkWebViewClient.class, name, "");
            }
            setStatic(EkWebViewClient.class, "isAuthMode", false);
            setStatic(EkWebViewClient.class, "webviewIsLoading", false);
            setStatic(EkWebViewClient.class, "lastPosY", 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        EkWebViewClient.isGoBack = false;
        FullscreenActivity.setLastLoadedUrl(null);
        FullscreenActivity.setCurrentDomain(null);
        FullscreenActivity.setShowErrorAlert(false);
        App.isChangingCountry = false;
        // CountryTest finds the stored row under this value, so the app keys its User row on it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        setOnline(online);
        // The ISO is set before each activity's onCreate runs, and it applies to every activity
        // built afterwards, including ones started from intents.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkCountryIso(iso);
            }

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
        return app;
    }

    /**
     * Writes a static field by name after opening private access; null is passed as the instance
     * because the field is static.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the manifest's launcher activity, as a tap on the app's icon does. */
    static ActivityController<FullscreenActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Building from the package's launch intent gives the activity the same intent a
        // home-screen tap would.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs the lifecycle through resume, so the returned activity is already showing.
        return Robolectric.buildActivity(FullscreenActivity.class, intent).setup();
    }

    /** Stores the user row that an earlier run of the app left for this device. */
    static void storeCountry(int idCountry) {
        // Only the key and the country are set; lastLoadedUrl stays null, as on a row with no
        // saved page.
        User user = new User();
        user.setAndroidId(ANDROID_ID);
        user.setIdCountry(idCountry);
        // This is an insert, so the row must not exist yet: call it after set and before launch.
        UserDatabase.getInstance(RuntimeEnvironment.getApplication()).userDao().insertUser(user);
    }

    static void setOnline(boolean online) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Online means a connected Wi-Fi network; offline removes the active network, which
        // DetectConnection reads as null.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}
