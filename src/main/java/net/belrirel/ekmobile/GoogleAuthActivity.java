/*
 * Starts Google Sign-In as soon as the screen is created, asking for an ID token for the
 * configured client id plus the email. onActivityResult turns the signed-in account into an
 * "account" map for FullscreenActivity, or a "loginFail" message if sign-in failed, and opens it
 * with CLEAR_TOP and SINGLE_TOP.
 */
package net.belrirel.ekmobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;

import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;

public class GoogleAuthActivity extends BaseActivity {

    /**
     * Request code that marks the sign-in result; onActivityResult ignores results with any other
     * code.
     */
    private static final int RC_SIGN_IN = 0;
    private GoogleSignInOptions gso;
    private GoogleSignInClient gsc;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll()
                .build();
        StrictMode.setThreadPolicy(policy);

        gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_client_id))
                .requestEmail()
                .build();

        gsc = GoogleSignIn.getClient(this, gso);

        startActivityForResult(gsc.getSignInIntent(), RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            Intent intent = new Intent(this, FullscreenActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try {
                // getResult throws ApiException when sign-in failed or was cancelled; the catch
                // below turns that into the loginFail extra.
                GoogleSignInAccount account = task.getResult(ApiException.class);

                HashMap<String, String> accountInfo = new HashMap<>();
                accountInfo.put("SocialReg", "GP");
                accountInfo.put("SocialID", account.getId());
                // NikName falls back to the email when there is no display name; Name and Surname
                // may be null, and SocialUserPic is set only when a photo URL exists.
                if (account.getDisplayName() != null) {
                    accountInfo.put("NikName", account.getDisplayName());
                } else {
                    accountInfo.put("NikName", account.getEmail());
                }
                accountInfo.put("Name", account.getGivenName());
                accountInfo.put("Surname", account.getFamilyName());
                accountInfo.put("EMail", account.getEmail());
                if (account.getPhotoUrl() != null) {
                    accountInfo.put("SocialUserPic", account.getPhotoUrl().toString());
                }

                intent.putExtra("account", accountInfo);
            } catch (ApiException | NullPointerException e) {
                intent.putExtra("loginFail", getString(R.string.error_auth));
            }

            // The client and options are dropped after the single result they were created for.
            gsc = null;
            gso = null;
            startActivity(intent);
        }
    }
}
