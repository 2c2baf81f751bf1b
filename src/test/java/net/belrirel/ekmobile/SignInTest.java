/*
 * Drives the sign-in round trip under Robolectric. The page's EKApp bridge asks the main activity
 * to open a Google or Facebook sign-in activity, the test feeds that activity a made-up provider
 * result, and main comes back with the intent the sign-in activity then starts. On success the
 * WebView must load the login URL whose app_user_aes_ value decrypts, keyed by the session cookie,
 * to the profile fields; on failure a toast shows and the start page reloads. The shared main
 * controller is set only by openSignIn, so each test calls it before answer.
 */
package net.belrirel.ekmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.belrirel.ekmobile.ekapp.EKAppInterface;
import net.belrirel.ekmobile.lib.AesCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The start page main is expected to load; reloads after a failed sign-in and the Referer
     * header are both checked against it, and the session cookie is set on it.
     */
    private static final String SITE = "https://pl.example?utm_source=app_android&cgi_idsr_=1041";
    /**
     * The cookie value doubles as the key in loginQuery, so the tests pass only if the app
     * encrypts with the cookie it finds for the site.
     */
    private static final String SESSION = "sess1on42";
    /**
     * Null until openSignIn runs; answer and the test bodies all use the controller it leaves
     * here.
     */
    private ActivityController<FullscreenActivity> main;

    /** Starts on the Polish site with a session cookie and opens a sign-in screen through the page's bridge. */
    private <T extends Activity> T openSignIn(String message, Class<T> type) {
        Device.set(true, "pl");
        main = Device.launch();
        CookieManager.getInstance().setCookie(SITE, "PHPSESSID=" + SESSION);
        WebView webView = main.get().findViewById(R.id.webView);
        ((EKAppInterface) shadowOf(webView).getJavascriptInterface("EKApp")).postMessage(message);
        // Runs whatever the bridge posted to the main thread; before this no sign-in activity has
        // been started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        // Pausing and stopping main mirrors it leaving the screen and leaves it stopped, which the
        // restart in answer needs.
        main.pause().stop();
        // By the time setup returns the sign-in activity has started the provider's screen for
        // result; answer relies on finding that request.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Delivers the sign-in screen's result as Android does; returns the WebView's request. */
    private WebView answer(Activity signIn, int resultCode, Intent data) {
        // Feeds the result back against the intent the sign-in activity started for result; if it
        // started none, the lookup gives null and this throws.
        shadowOf(signIn).receiveResult(shadowOf(signIn).getNextStartedActivityForResult().intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
        // Whatever the sign-in activity starts after handling the result goes back to main as a
        // new intent, then main restarts and resumes as when it returns to the front.
        Intent back = shadowOf(signIn).getNextStartedActivity();
        main.newIntent(back).restart().resume();
        return main.get().findViewById(R.id.webView);
    }

    private static Intent googleAccount(String displayName) throws Exception {
        // The JSON is assembled here; a null displayName leaves that key out entirely, which the
        // last test uses to reach the e-mail fallback.
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"g42\",\"email\":\"ann@mail.example\","
                + (displayName == null ? "" : "\"displayName\":\"" + displayName + "\",")
                + "\"givenName\":\"Ann\",\"familyName\":\"Kowal\",\"expirationTime\":9999999999,"
                + "\"obfuscatedIdentifier\":\"g42\",\"grantedScopes\":[\"email\"]}");
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    /** What Facebook's login screen hands back when the user grants the e-mail permission. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Intent facebookLogin() throws Exception {
        // LoginClient's Request and Result are not public, so reflection builds them; the six
        // constructor parameter types must match the SDK's declared order or
        // getDeclaredConstructor throws.
        Class<?> request = Class.forName("com.facebook.login.LoginClient$Request");
        Class behavior = Class.forName("com.facebook.login.LoginBehavior");
        Class audience = Class.forName("com.facebook.login.DefaultAudience");
        Constructor<?> newRequest = request.getDeclaredConstructor(behavior, Set.class, audience, String.class, String.class, String.class);
        newRequest.setAccessible(true);
        // Grants only the email permission and expires one hour (3600000 ms) from now.
        AccessToken token = new AccessToken("token", FacebookSdk.getApplicationId(), "fb42", Collections.singleton("email"),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3600000), null, null);
        Method result = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request, AccessToken.class);
        result.setAccessible(true);
        // Wraps the token in a Result for a Request that asks for email, both made through the
        // reflected members, and packs it as a Parcelable extra.
        return new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null,
                newRequest.newInstance(Enum.valueOf(behavior, "NATIVE_WITH_FALLBACK"), Collections.singleton("email"),
                        Enum.valueOf(audience, "FRIENDS"), "rerequest", FacebookSdk.getApplicationId(), "auth1"), token));
    }

    /**
     * Expects URL-safe Base64 of a 16-byte IV followed by AES-CBC ciphertext with PKCS5 padding,
     * keyed by the SHA-256 of the key string; hashing always gives 32 bytes, so this is AES-256
     * whatever the key's length. For example 48 decoded bytes give a 16-byte IV and 32 cipher
     * bytes, which decrypt to 16 to 31 plain bytes.
     */
    private static String decrypt(String key, String cipherText) throws Exception {
        byte[] data = Base64.decode(cipherText, Base64.URL_SAFE);
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(data, 0, 16));
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }

    /**
     * Checks the endpoint with the query stripped and the social_reg_ value, then returns the
     * payload decrypted and URL-decoded.
     */
    private static String loginQuery(WebView webView) throws Exception {
        Uri login = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("https://pl.example/mtools/mui_login.php", login.buildUpon().clearQuery().toString());
        assertEquals("GP", login.getQueryParameter("social_reg_"));
        // URL-decoding comes after decryption because the encrypted payload is itself an encoded
        // query; URLDecoder turns both + and %20 into spaces, so Ann K matches however the app
        // encoded it.
        return URLDecoder.decode(decrypt(SESSION, login.getQueryParameter("app_user_aes_")), "UTF-8");
    }

    @Test
    public void googleAccountReachesLoginRequestEncryptedWithSessionKey() throws Exception {
        WebView webView = answer(openSignIn("authGoogle", GoogleAuthActivity.class), Activity.RESULT_OK, googleAccount("Ann K"));

        String query = loginQuery(webView);
        // Each field must match a whole &-separated pair, so Name=Annette would not satisfy
        // Name=Ann; the full query is the failure message.
        for (String field : new String[]{"SocialReg=GP", "SocialID=g42", "NikName=Ann K", "Name=Ann", "Surname=Kowal", "EMail=ann@mail.example"}) {
            assertTrue(query, Arrays.asList(query.split("&")).contains(field));
        }
        // The Referer is read from the last load that passed extra headers, here the login
        // request.
        assertEquals(SITE, shadowOf(webView).getLastAdditionalHttpHeaders().get("Referer"));
    }

    @Test
    public void facebookCancelShowsLoginFailAndReloadsLastPage() {
        WebView webView = answer(openSignIn("authFacebook", FacebookAuthActivity.class), Activity.RESULT_CANCELED, null);

        assertEquals(main.get().getString(R.string.error_auth), ShadowToast.getTextOfLatestToast());
        // The reload goes back to SITE, the page open before sign-in, not to the login endpoint.
        assertEquals(SITE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void facebookProfileRequestFailureShowsLoginFail() throws Exception {
        Activity facebook = openSignIn("authFacebook", FacebookAuthActivity.class);
        // No server answers: the /me request fails, and the SDK runs it at once.
        FacebookSdk.setFacebookDomain("invalid");
        // The executor is static SDK state, so the old one is saved and put back in finally;
        // Runnable::run runs each task on the calling thread, so the failed request is over before
        // answer returns and later tests do not run SDK work inline.
        Executor sdkExecutor = FacebookSdk.getExecutor();
        FacebookSdk.setExecutor(Runnable::run);
        try {
            WebView webView = answer(facebook, Activity.RESULT_OK, facebookLogin());
            assertEquals(main.get().getString(R.string.error_auth), ShadowToast.getTextOfLatestToast());
            assertEquals(SITE, shadowOf(webView).getLastLoadedUrl());
        } finally {
            FacebookSdk.setExecutor(sdkExecutor);
        }
    }

    @Test
    public void googleFailureAndNameFallbackAndReferer() throws Exception {
        // A status extra with no account takes the canceled Google path.
        WebView webView = answer(openSignIn("authGoogle", GoogleAuthActivity.class), Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", Status.RESULT_CANCELED));
        assertEquals(main.get().getString(R.string.error_auth), ShadowToast.getTextOfLatestToast());
        assertEquals(SITE, shadowOf(webView).getLastLoadedUrl());

        // No display name: the e-mail stands as NikName. The saved page is the Referer, not the
        // last loaded URL, when they differ.
        main.get().startActivity(new Intent(main.get(), GoogleAuthActivity.class));
        Activity google = Robolectric.buildActivity(GoogleAuthActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        // The cart URL is set while main still runs and the profile URL only after it has stopped;
        // the Referer check below expects the one in place when main stopped.
        FullscreenActivity.setLastLoadedUrl("https://pl.example/cart?x=1");
        main.pause().stop();
        FullscreenActivity.setLastLoadedUrl("https://pl.example/mtools/profile");
        webView = answer(google, Activity.RESULT_OK, googleAccount(null));
        assertTrue(loginQuery(webView).contains("NikName=ann@mail.example"));
        assertEquals("https://pl.example/cart?x=1", shadowOf(webView).getLastAdditionalHttpHeaders().get("Referer"));
    }

    @Test
    public void aesCipherDecryptsWithSameKeyOnly() throws Exception {
        String cipherText = AesCipher.encrypt("key-1", "a=1&b=%D0%96");
        // Uri.encode leaves only letters, digits and a few marks such as - and _ unescaped, so
        // this holds only if the text has no = padding or line breaks and can go into a query as
        // is.
        assertEquals(cipherText, Uri.encode(cipherText));
        // Decrypts to the plain text exactly as given, before any URL decoding.
        assertEquals("a=1&b=%D0%96", decrypt("key-1", cipherText));
        String other;
        // A wrong key usually fails the padding check and throws, but now and then yields garbage
        // with valid padding; both count as a mismatch.
        try {
            other = decrypt("key-2", cipherText);
        } catch (java.security.GeneralSecurityException e) {
            other = null;
        }
        assertNotEquals("a=1&b=%D0%96", other);
    }
}
