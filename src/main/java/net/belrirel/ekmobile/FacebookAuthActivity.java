/*
 * Runs native Facebook login as soon as the screen is created and turns the result into an extra
 * for FullscreenActivity. On success it sends a Graph "me" request for six profile fields, maps
 * the reply into a String map under the "account" extra and opens FullscreenActivity with
 * CLEAR_TOP and SINGLE_TOP. Cancel, a login error or a reply with no object instead send a
 * "loginFail" extra holding the auth error text. The callback fires only because onActivityResult
 * passes results to mCallbackManager.
 */
package net.belrirel.ekmobile;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAuthActivity extends BaseActivity {

    private CallbackManager mCallbackManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK and the callback manager must exist before the callback is registered and login
        // starts, since login results reach the callback only through mCallbackManager.
        FacebookSdk.sdkInitialize(getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The request is only built here; it runs after the field parameters are
                        // set below and executeAsync is called.
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        // A failed request (network error, expired token) has no
                                        // object: it ends like a login error.
                                        if (object == null) {
                                            loadMainScreen();
                                            return;
                                        }
                                        HashMap<String, String> accountInfo = new HashMap<>();
                                        // getValue gives null for any field absent from the reply,
                                        // so map entries may hold null, e.g. EMail when the user
                                        // did not grant the email permission.
                                        String id = getValue(object, "id");
                                        accountInfo.put("SocialReg", "FB");
                                        accountInfo.put("SocialID", id);
                                        accountInfo.put("NikName", getValue(object, "name"));
                                        accountInfo.put("Name", getValue(object, "first_name"));
                                        accountInfo.put("Surname", getValue(object, "last_name"));
                                        accountInfo.put("SocialLink", getValue(object, "link"));
                                        // male maps to M, female to F, and anything else,
                                        // including a missing gender, to MF.
                                        String gender = getValue(object, "gender");
                                        if ("male".equals(gender)) {
                                            accountInfo.put("Gender", "M");
                                        } else if("female".equals(gender)) {
                                            accountInfo.put("Gender", "F");
                                        } else {
                                            accountInfo.put("Gender", "MF");
                                        }
                                        accountInfo.put("EMail", getValue(object, "email"));
                                        // Both avatar URLs come from the user id; the second asks
                                        // for the large size.
                                        accountInfo.put("SocialUserPic", "https://graph.facebook.com/" + id + "/picture");
                                        accountInfo.put("SocialUserPic200", "https://graph.facebook.com/" + id + "/picture?type=large");

                                        Intent intent = new Intent(FacebookAuthActivity.this, FullscreenActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        intent.putExtra("account", accountInfo);
                                        startActivity(intent);
                                    }

                                    // JSONException from getString is turned into null, so one
                                    // missing field never stops the hand-off.
                                    private String getValue(JSONObject object, String field) {
                                        try {
                                            return object.getString(field);
                                        } catch (JSONException e) {
                                            return null;
                                        }
                                    }
                                });

                        Bundle parameters = new Bundle();
                        // Only these fields are requested; a key read above but not listed here
                        // would come back missing and map to null.
                        parameters.putString("fields", "name,email,first_name,last_name,link,gender");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        loadMainScreen();
                    }

                    @Override
                    public void onError(FacebookException e) {
                        loadMainScreen();
                    }
                });

        // Requests the public_profile and email read permissions; the outcome arrives through
        // onActivityResult and the registered callback.
        LoginManager.getInstance().logInWithReadPermissions(
                this,
                Arrays.asList("public_profile", "email"));
    }

    /**
     * Same launch flags as the success path, but the extra carries the auth error text under
     * "loginFail" instead of account data.
     */
    private void loadMainScreen() {
        Intent intent = new Intent(this, FullscreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("loginFail", getString(R.string.error_auth));
        startActivity(intent);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing every result to the CallbackManager is what lets the registered FacebookCallback
        // receive the login outcome.
        if (mCallbackManager.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
    }
}
