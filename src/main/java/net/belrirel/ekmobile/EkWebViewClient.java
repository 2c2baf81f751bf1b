/*
 * Routes every navigation in the app's WebView. Pages on the app's domains load inside it with
 * extra request headers and a loading dialog; mail, phone and other links go to outside apps;
 * Facebook and Google sign-in hosts hand off to FacebookAuthActivity or GoogleAuthActivity. HTTP,
 * load and SSL errors go to consumeError or an SSL dialog, which log them to Firebase and Mixpanel
 * and may ask the user to reload or go back. Static fields hold the last URLs, scroll offset,
 * loading and auth state, shared by all instances, and are overwritten by handleUri, onPageStarted
 * and the error callbacks.
 */
package net.belrirel.ekmobile;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import net.belrirel.ekmobile.lib.DetectConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class EkWebViewClient extends WebViewClient {
    /**
     * One dialog per client instance; showLoader replaces it only when absent or hidden, so
     * back-to-back loads never stack dialogs.
     */
    private ProgressDialog progressDialog = null;
    private String TAG = "Debug";
    /**
     * Set by onPageStarted and cleared by onPageFinished and by every error; onPageFinished
     * dismisses the dialog only while it is still true.
     */
    private static Boolean webviewIsLoading = false;

    /**
     * Callers set this before a back navigation; onPageFinished then restores lastPosY and resets
     * it to false.
     */
    public static Boolean isGoBack = false;
    private static Integer lastPosY = 0;
    /**
     * Last URL given to onPageStarted; while it is still empty, consumeError reports an error as
     * the first one through onFirstErrorEvent.
     */
    private static String currentUrl = "";
    /**
     * URL of the page being opened; consumeError compares the failing URL with it to tell a
     * main-page failure from a failing script or frame.
     */
    private static String loadedUrl = "";

    private static String forceBlankProtocol = "ekblank";

    /**
     * True while a social sign-in hand-off runs, letting consumeError report any error as an auth
     * failure; reset at the start of handleUri, in onPageFinished and after an auth error dialog.
     */
    private static boolean isAuthMode = false;

    /**
     * One header, both name and value read from string resources, sent with every in-app loadUrl.
     */
    public static Map<String, String> getEkHeaders(Context context) {
        Map<String, String> ekHeaders = new HashMap<>();
        ekHeaders.put(context.getString(R.string.app_request_header), context.getString(R.string.app_request_header_value));
        return ekHeaders;
    }

    /**
     * Both overloads, for older and newer API levels, share handleUri; a true result stops the
     * WebView from loading the URL by itself.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleUri(view, Uri.parse(url));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleUri(view, request.getUrl());
    }

    /**
     * Returns true on every path except the two sign-in branches, which return false; in-app pages
     * are loaded by hand with headers rather than by the WebView's own navigation.
     */
    private boolean handleUri(WebView view, Uri uri) {
        Context ctx = view.getContext();
        boolean hasInet = DetectConnection.checkInternetConnection(ctx);
        isAuthMode = false;

        // Saved before any navigation, so a later back navigation can scroll back to it in
        // onPageFinished.
        saveScrollPosition(view);
        // Links such as sms: have no host; they open outside like other links.
        String host = uri.getHost() != null ? uri.getHost() : "";

        // Offline, nothing opens: only a toast is shown and the true result blocks the load.
        if (hasInet) {
            if (uri.getScheme().equals("mailto")) {
                if (this.progressDialog != null) {
                    this.progressDialog.dismiss();
                }

                // MailTo splits the mailto URI into recipient, body, subject and cc for the send
                // intent.
                MailTo mailTo = MailTo.parse(uri.toString());
                Intent i = new Intent(Intent.ACTION_SEND);

                // EXTRA_EMAIL and EXTRA_CC take arrays of addresses, not single strings.
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                i.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
                i.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
                i.putExtra(Intent.EXTRA_CC, mailTo.getCc() != null ? new String[]{mailTo.getCc()} : null);
                i.setType("message/rfc822");

                try {
                    ctx.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(ctx, ctx.getString(R.string.error_load_page),
                            Toast.LENGTH_SHORT).show();
                }
            } else if (uri.getScheme().equals("tel")) {
                if (this.progressDialog != null) {
                    this.progressDialog.dismiss();
                }

                try {
                    // A NullPointerException while dialing is logged to Mixpanel with the URI
                    // instead of showing a toast.
                    ctx.startActivity(new Intent(Intent.ACTION_DIAL, uri));
                } catch (NullPointerException npe) {
                    sendNullPointerTelephoneEvent(ctx, uri.toString());
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(ctx, ctx.getString(R.string.error_load_page),
                            Toast.LENGTH_SHORT).show();
                }
            } else if (!uri.getScheme().equals(forceBlankProtocol) && (
                    host.endsWith(ctx.getString(R.string.app_ua_domain_part)) ||
                            host.endsWith(ctx.getString(R.string.app_kz_domain_part)) ||
                            host.endsWith(ctx.getString(R.string.app_pl_domain_part)) ||
                            host.endsWith(ctx.getString(R.string.app_ru_domain_part)))) {
                // /clcp.php requests still load in the WebView, but do not update
                // FullscreenActivity's last loaded URL or show the loader.
                if (!uri.getPath().startsWith("/clcp.php")) {
                    FullscreenActivity.setLastLoadedUrl(uri.toString());
                    showLoader(view.getContext());
                }
                // Set before loading so consumeError can match a later failure of this exact URL.
                loadedUrl = uri.toString();
                view.loadUrl(uri.toString(), getEkHeaders(ctx));
            } else if ((host.contains("m.facebook.com") ||
                    host.contains("mobile.facebook.com") ||
                    host.contains("www.facebook.com"))
                    && !uri.toString().contains("/ekatalog.official/")) {
                isAuthMode = true;
                if (this.progressDialog != null) {
                    this.progressDialog.dismiss();
                }
                view.stopLoading();
                Intent intent = new Intent(ctx, FacebookAuthActivity.class);
                ctx.startActivity(intent);
                return false;
            } else if (host.contains("accounts.google.com") ||
                    host.contains("oauth.googleusercontent.com") ||
                    host.contains("content.googleapis.com") ||
                    host.contains("ssl.gstatic.com") ||
                    host.endsWith("accounts.youtube.com")) {
                isAuthMode = true;
                if (this.progressDialog != null) {
                    this.progressDialog.dismiss();
                }
                view.stopLoading();
                Intent intent = new Intent(ctx, GoogleAuthActivity.class);
                ctx.startActivity(intent);
                return false;
            } else {
                // YouTube links without "ekatalogofficial" in the URL are swallowed: the load
                // stops and nothing opens.
                if (host.endsWith("youtube.com") || host.endsWith("youtu.be")) {
                    if (!uri.toString().contains("ekatalogofficial")) {
                        if (this.progressDialog != null) {
                            this.progressDialog.dismiss();
                        }
                        view.stopLoading();
                        return true;
                    }
                }
                try {
                    String forcedUrl = uri.toString().replace(forceBlankProtocol + "://", "");
                    ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(forcedUrl)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(ctx, ctx.getString(R.string.error_load_page),
                            Toast.LENGTH_SHORT).show();
                    view.stopLoading();
                }
            }
        } else {
            Toast.makeText(ctx, ctx.getString(R.string.error_inet_na),
                    Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    void showLoader(Context context) {
        // A dialog is built only when none is showing, so onPageStarted calling this right after
        // handleUri still shows just one; touches outside it do not close it.
        if (this.progressDialog == null || !this.progressDialog.isShowing()) {
            this.progressDialog = new ProgressDialog(context);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setMessage(context.getString(R.string.loading_page));
            this.progressDialog.show();
        }
    }

    /**
     * Сохраняем текущую позицию скролла страницы
     */
    private void saveScrollPosition(WebView webView) {
        // Only the vertical offset is kept; onPageFinished scrolls back with x fixed at 0.
        lastPosY = webView.getScrollY();
    }

    /**
     * The description is the body stream's toString plus the reason phrase; for HTML responses the
     * MIME type replaces the header value so consumeError's text/html test can pass, and loadedUrl
     * may be filled from the request URL.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        String errorDescription = (errorResponse.getData() != null) ? errorResponse.getData().toString() + " " + errorResponse.getReasonPhrase() : "null description";
        String url = (request.getUrl() != null) ? request.getUrl().toString() : "null url";
        String contentType = (errorResponse.getResponseHeaders() != null && errorResponse.getResponseHeaders().containsKey("Content-Type")) ?
                errorResponse.getResponseHeaders().get("Content-Type") : "contentType null";

        if (errorResponse.getMimeType().contains("text/html")) {
            contentType = errorResponse.getMimeType();
            if (loadedUrl == "" && request.getUrl() != null) {
                loadedUrl = request.getUrl().toString();
            }
        }

        consumeError(view, errorResponse.getStatusCode(), errorDescription, url, contentType);
    }


    /**
     * Legacy and newer error callbacks pass "null" as content type, so only .js URLs or auth mode
     * get past consumeError's filter.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        consumeError(view, errorCode, description, failingUrl, "null");
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        String errorDescription = (error.getDescription() != null) ? error.getDescription().toString() : "null description";
        String url = (request.getUrl() != null) ? request.getUrl().toString() : "null url";
        consumeError(view, error.getErrorCode(), errorDescription, url, "null");
    }

    private void consumeError(WebView view, int httpErrorCode, String errorDescription, String url, String contentType) {
        // Reported only when the URL does not end in "retargeting", the description is not
        // ERR_CONNECTION_CLOSED, and either auth mode is on or the URL is on one of five app
        // domains and is a .js file or HTML.
        if (!url.endsWith("retargeting")
                && !errorDescription.equals("net::ERR_CONNECTION_CLOSED")
                && ((url.contains(view.getContext().getString(R.string.app_ru_domain))
                || url.contains(view.getContext().getString(R.string.app_ua_domain))
                || url.contains(view.getContext().getString(R.string.app_pl_domain))
                || url.contains(view.getContext().getString(R.string.app_kz_domain))
                || url.contains(view.getContext().getString(R.string.app_dev_domain)))
                && (url.contains(".js") || contentType.contains("text/html"))
                || isAuthMode)) {
            // Strips the tracking query the app appends, e.g.
            // /p?utm_source=app_android&cgi_idsr_=123 becomes /p, on both URLs before comparing
            // them.
            String clearUrl = url.replaceAll("\\?utm_source=app_android&cgi_idsr_=[0-9]+", "");
            loadedUrl = loadedUrl.replaceAll("\\?utm_source=app_android&cgi_idsr_=[0-9]+", "");
            // True only when the failing URL is the page being opened, not one of its resources.
            boolean isLoadError = clearUrl.equals(loadedUrl);

            sendFirebaseEvent(view.getContext(), String.valueOf(httpErrorCode), errorDescription, clearUrl);
            sendMixpanelEvent(view.getContext(), String.valueOf(httpErrorCode), errorDescription, clearUrl, loadedUrl, isLoadError);

            Context context = view.getContext();
            final FullscreenActivity activity = getActivity(context);
            // An auth-mode error shows a single OK dialog and clears the flag; the reload dialog
            // is skipped.
            if (isAuthMode) {
                isAuthMode = false;
                showDialog(context,
                        context.getString(R.string.error_auth),
                        context.getString(R.string.error_ok),
                        null, null, null);
            } else {

                if (this.progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // The reload dialog needs both a main-page failure and FullscreenActivity allowing
                // alerts; the Back button appears only when the WebView has history.
                Boolean isShownAlert = (activity instanceof FullscreenActivity) ? activity.isShowErrorAlert() : false;
                if (isLoadError && isShownAlert) {
                    String cancelText = null;
                    OnClickListener cancelListener = null;
                    if (view.canGoBack()) {
                        cancelText = context.getString(R.string.error_back);
                        cancelListener = new OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                view.goBack();
                            }
                        };
                    }
                    showDialog(context,
                            view.getContext().getString(R.string.error_load_page),
                            context.getString(R.string.error_reload),
                            cancelText,
                            new OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    view.reload();
                                }
                            },
                            cancelListener);
                }
            }

            // FullscreenActivity is told about every error that passes the filter, whether or not
            // a dialog was shown.
            if (activity instanceof FullscreenActivity) {
                if (currentUrl.isEmpty()) {
                    activity.onFirstErrorEvent();
                } else {
                    activity.onErrorEvent();
                }
            }
        }
        // Cleared for filtered-out errors too, so the next onPageFinished will not dismiss the
        // dialog.
        webviewIsLoading = false;
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until a FullscreenActivity turns up;
     * returns null for a null context or a chain that ends without one.
     */
    public FullscreenActivity getActivity(Context context) {
        if (context == null) {
            return null;
        } else if (context instanceof ContextWrapper) {
            if (context instanceof FullscreenActivity) {
                return (FullscreenActivity) context;
            }
            return getActivity(((ContextWrapper) context).getBaseContext());
        }

        return null;
    }

    private void sendNullPointerTelephoneEvent(Context ctx, String url) {
        JSONObject analyticProps = new JSONObject();
        try {
            analyticProps.put(
                    ctx.getString(R.string.analytic_error_url),
                    url
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        App.mixpanelAPI.track(ctx.getString(R.string.analytic_telephone_null_pointer_event), analyticProps);
    }

    /**
     * alertIsShown receives whatever the caller passes: consumeError passes isLoadError and the
     * SSL handler passes false.
     */
    private void sendMixpanelEvent(Context context, String errCode, String errDesc, String errUrl, String mainUrl, boolean alertIsShown) {
        JSONObject analyticProps = new JSONObject();
        try {
            analyticProps.put(
                    context.getString(R.string.analytic_error_code),
                    errCode
            );
            analyticProps.put(
                    context.getString(R.string.analytic_error_desc),
                    errDesc
            );
            analyticProps.put(
                    context.getString(R.string.analytic_error_url),
                    errUrl
            );
            analyticProps.put(
                    context.getString(R.string.analytic_main_url),
                    mainUrl
            );
            analyticProps.put(
                    context.getString(R.string.analytic_alert_shown),
                    alertIsShown
            );

        } catch (JSONException e) {

            e.printStackTrace();
        }
        App.mixpanelAPI.track(context.getString(R.string.analytic_error_event), analyticProps);
    }

    private void sendFirebaseEvent(Context context, String errCode, String errDesc, String errUrl) {
        Bundle analyticParams = new Bundle();
        analyticParams.putString(context.getString(R.string.analytic_error_code), String.valueOf(errCode));
        analyticParams.putString(context.getString(R.string.analytic_error_desc), errDesc);
        analyticParams.putString(context.getString(R.string.analytic_error_url), errUrl);

        // The parameters are also set as defaults on the Firebase instance, so they are attached
        // to later events as well.
        App.firebaseAnalytics.setDefaultEventParameters(analyticParams);
        App.firebaseAnalytics.logEvent(context.getString(R.string.analytic_error_event), analyticParams);
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
        webviewIsLoading = false;
        final Context ctx = view.getContext();

        // The message starts with a general line plus one reason chosen by the primary error;
        // other error types add no reason line.
        String message = ctx.getString(R.string.cert_error_general_msg) + ":\n";
        switch (error.getPrimaryError()) {
            case SslError.SSL_UNTRUSTED:
                message += ctx.getString(R.string.cert_error_untrusted);
                break;
            case SslError.SSL_EXPIRED:
                message += ctx.getString(R.string.cert_error_expired);
                break;
            case SslError.SSL_IDMISMATCH:
                message += ctx.getString(R.string.cert_error_id_mismatch);
                break;
            case SslError.SSL_NOTYETVALID:
                message += ctx.getString(R.string.cert_error_not_yet_valid);
                break;
        }

        message = message + "\n\n";
        message = message + ctx.getString(R.string.cert_error_not_yet_valid);

        // SSL errors are sent to Mixpanel with the fixed code "1000", using loadedUrl for both URL
        // fields.
        sendMixpanelEvent(view.getContext(), "1000", message, loadedUrl, loadedUrl, false);

        URI uri = null;
        try {
            // A parse failure is only printed; the domain then falls back to an empty host.
            uri = new URI(loadedUrl);
        } catch (URISyntaxException e1) {
            e1.printStackTrace();
        }
        String domain = uri != null && uri.getHost() != null ? uri.getHost() : "";
        // An error whose URL does not contain the host of loadedUrl is cancelled without asking;
        // otherwise a non-cancelable dialog makes the user choose between proceed and cancel.
        if (!error.getUrl().contains(domain)) {
            handler.cancel();
        } else {
            showDialog(ctx,
                    message,
                    ctx.getString(R.string.cert_error_ok),
                    ctx.getString(R.string.cert_error_cancel),
                    new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.proceed();
                        }
                    },
                    new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Each page start records the URL as both current and loaded, marks loading and shows the
        // loader.
        webviewIsLoading = true;
        currentUrl = url;
        loadedUrl = url;
        showLoader(view.getContext());
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        isAuthMode = false;
        if (this.progressDialog != null) {
            // Scroll is restored only after a back navigation with a positive saved offset; the
            // flags are reset whatever happens.
            if (lastPosY > 0 && EkWebViewClient.isGoBack) {
                view.scrollTo(0, lastPosY);
            }
            if (webviewIsLoading) {
                this.progressDialog.dismiss();
            }
        }
        webviewIsLoading = false;
        EkWebViewClient.isGoBack = false;
        super.onPageFinished(view, url);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Показываем диалоговое окно по центру
     */
    static void showDialog(Context context, String message, String okText, String cancelText, OnClickListener okListener, OnClickListener cancelListener) {

        // Not cancelable, so the back key cannot close it; a null okListener still closes it, and
        // the negative button is added only when cancelText is non-null.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(okText, okListener);

        if (cancelText != null) {
            dialog.setNegativeButton(cancelText, cancelListener);
        }

        dialog.show();
    }
}
