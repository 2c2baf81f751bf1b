/*
 * Hosts the app's website in a full-screen WebView, picking the regional domain and partner id
 * from the locally stored user's country, and switches to an offline layout with a refresh button
 * when there is no connection or the WebView reports repeated errors. onCreate calls loadWebView,
 * which settles the country (from the user record, the network operator, or by handing off to
 * CountryActivity), builds the WebView with two JavaScript bridges and loads the start page.
 * onPause stores a validated last URL in the user record, and onResume may reload it unless a skip
 * flag is set. New intents carry login results, which are encrypted with the session cookie and
 * sent to the login page. The companion object's static fields hold the last loaded URL, the
 * current URL and domain, and the error-alert flag.
 */
package net.belrirel.ekmobile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast

import com.google.android.youtube.player.YouTubeApiServiceUtil
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubeIntents
import com.google.android.youtube.player.YouTubeStandalonePlayer
import com.morsebyte.shailesh.twostagerating.TwoStageRate

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

import net.belrirel.ekmobile.dao.User
import net.belrirel.ekmobile.dao.UserDatabase
import net.belrirel.ekmobile.ekapp.EKAppInterface
import net.belrirel.ekmobile.ekapp.EKAppListener
import net.belrirel.ekmobile.ekapp.EKAppObserver
import net.belrirel.ekmobile.lib.AesCipher
import net.belrirel.ekmobile.lib.DetectConnection
import net.belrirel.ekmobile.video.VideoPlayerAppInterface
import net.belrirel.ekmobile.video.VideoPlayerAppListener
import net.belrirel.ekmobile.video.VideoPlayerAppObserver

class FullscreenActivity : BaseActivity() {

    /**
     * Defaults to 39, the value the country switch below gives to "UA"; it is kept when no better
     * source is found.
     */
    private var idUserCountry: Int = 39
    private val ekWebViewClient = EkWebViewClient()

    val isShowErrorAlert: Boolean
        get() = showErrorAlert

    /**
     * When loadWebView returns false (offline, or the country was not settled), the offline layout
     * is shown, and only on that path is the rating counter incremented.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            setAppLocale()
        if(!loadWebView())
        {
            offlineRefresh()
            initApplicationRate(this)
        }
    }
    private var twoStageRate: TwoStageRate? = null
    /**
     * The builder is configured once per activity instance, passing thresholds of 1 install day, 2
     * launches and 7 events to the rating library; every call, including the first, records one
     * event.
     */
    private fun initApplicationRate(context: Context){
        if (twoStageRate==null){
            val rate = TwoStageRate.with(context)
            rate.setInstallDays(1)
                .setLaunchTimes(2)
                .setEventsTimes(7)
                .resetOnDismiss(false)
                .resetOnFeedBackDeclined(false)
                .resetOnRatingDeclined(false)
                .setShowAppIcon(true)
                .setRatePromptTitle(context.getString(R.string.rate_us_prompt_title))
                .setRatePromptLaterText(context.getString(R.string.rate_us_prompt_later))
                .setRatePromptNeverText(context.getString(R.string.rate_us_prompt_never))
                .setRatePromptDismissible(true)
                .setConfirmRateDialogTitle(context.getString(R.string.rate_us_confirm_title))
                .setConfirmRateDialogDescription(context.getString(R.string.rate_us_confirm_description))
                .setConfirmRateDialogPositiveText(context.getString(R.string.rate_us_confirm_positive_btn))
                .setConfirmRateDialogNegativeText(context.getString(R.string.rate_us_confirm_negative_btn))
                .setConfirmRateDialogDismissible(true)
                .setFeedbackDialogTitle(context.getString(R.string.rate_us_feedback_title))
                .setFeedbackDialogDescription(context.getString(R.string.rate_us_feedback_description))
                .setFeedbackDialogPositiveText(context.getString(R.string.rate_us_feedback_positive_btn))
                .setFeedbackDialogNegativeText(context.getString(R.string.rate_us_feedback_negative_btn))
                .setFeedbackDialogDismissible(true)
            twoStageRate = rate
        }
        twoStageRate?.incrementEvent()
    }

    /**
     * Reacts only when online; any intent delivered while offline is ignored.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (isOnline()){
            val headers =  EkWebViewClient.getEkHeaders(this)
            val lastLoadUrl = lastLoadedUrl
            if (lastLoadUrl != null){
                // Requests from this method carry the last loaded page as Referer, unless the
                // login branch overrides it with the resume URL.
                headers["Referer"] = lastLoadUrl
            }
            val userInfo = intent?.getSerializableExtra("account") as? HashMap<*, *>
            var loginFail = intent?.getStringExtra("loginFail")
            intent?.removeExtra("loginFail")
            if (loginFail != null) {
                Toast.makeText(this, loginFail, Toast.LENGTH_SHORT).show()
                if (lastLoadUrl != null)
                    mWebView?.loadUrl(lastLoadUrl, headers)
                else
                    initApplicationStartPage()
            } else if (userInfo != null) {
                // The PHPSESSID cookie of the last loaded page is the key for AesCipher, and the
                // payload is the form-encoded account map, e.g. {name=Ann B} becomes "name=Ann+B".
                val phpSession = getCookie(lastLoadedUrl, "PHPSESSID")
                val aes = AesCipher.encrypt(
                    phpSession,
                    urlEncodeUTF8(userInfo)
                )
                // Keeps the onResume that follows from loading the saved resume URL over the login
                // page.
                disableOnResume = true
                if (resumeUri != null)
                    headers["Referer"] = resumeUri.toString()
                mWebView?.loadUrl("$currentDomain/mtools/mui_login.php?social_reg_=GP&app_user_aes_=$aes", headers)
            } else {
                // An intent with neither a login failure nor account data reloads the start page.
                initApplicationStartPage()
            }

        }
    }

    /**
     * WebView state is written into the bundle before the superclass saves its own state.
     */
    override fun onSaveInstanceState(outState: Bundle?, outPersistentState: PersistableBundle?) {
        mWebView?.saveState(outState)
        super.onSaveInstanceState(outState, outPersistentState)
    }

    private var mWebView: WebView? = null

    /**
     * Returns true once a country id is known. It returns false after starting CountryActivity and
     * finishing this activity, which happens when there is no stored country and the network ISO
     * is not one of the four listed.
     */
    private fun initUserCountry(): Boolean{
        var user = initUser()
        if (user?.idCountry != null) {
            idUserCountry = user.idCountry
        } else{
            val operator = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val countryList = listOf("UA", "RU", "KZ", "PL")
            val country = operator.networkCountryIso

            // The match ignores case, so "pl" maps to 41 and is stored. An empty ISO, as when no
            // network is registered, falls through to the country screen.
            if (country != null && countryList.any { it.equals(country, true) }){
                idUserCountry = when (country.toUpperCase()) {
                    "UA" -> 39
                    "RU" -> 40
                    "PL" -> 41
                    "KZ" -> 42
                    else -> idUserCountry
                }
                // The record is fetched again before writing, so the stored idCountry is set on
                // the current row.
                user = initUser()
                if (user != null){
                    val userDao = UserDatabase.getInstance(this).userDao()
                    user.idCountry = idUserCountry
                    userDao.updateUser(user)
                }
            }
            else{
                startActivity(Intent(this, CountryActivity::class.java))
                finish()
                return false
            }
        }
        return true
    }

    /**
     * Uses the UA domain and partner id for a null or unknown country, and the other three domains
     * for 40, 42 and 41.
     */
    private fun initApplicationStartPage() {
        val user = initUser()
        var partnerIdUa = getString(R.string.app_partner_id_ua)
        currentUrl = getString(R.string.app_ua_domain)
        currentDomain = getString(R.string.app_ua_domain)
        var partnerId = partnerIdUa
        when(user?.idCountry){
            40 -> {
                currentUrl = getString(R.string.app_ru_domain)
                currentDomain = getString(R.string.app_ru_domain)
                partnerId = getString(R.string.app_partner_id_ru)
            }
            42 -> {
                currentUrl = getString(R.string.app_kz_domain)
                currentDomain = getString(R.string.app_kz_domain)
                partnerId = getString(R.string.app_partner_id_kz)
            }
            41 -> {
                currentUrl = getString(R.string.app_pl_domain)
                currentDomain = getString(R.string.app_pl_domain)
                partnerId = getString(R.string.app_partner_id_pl)
            }
            else ->{
                currentUrl = getString(R.string.app_ua_domain)
                currentDomain = getString(R.string.app_ua_domain)
                partnerId = partnerIdUa
            }
        }

        // For a domain D and partner P, this yields "D?utm_source=app_android&cgi_idsr_=P".
        currentUrl += "?utm_source=app_android&cgi_idsr_=$partnerId"
        // Recorded before the region-page rewrite, so lastLoadedUrl keeps the plain start page.
        lastLoadedUrl = currentUrl
        val choosePage = intent.getBooleanExtra("choose_city_page", false)
        // The flag is consumed from the activity intent, so later calls load the normal start
        // page.
        intent.removeExtra("choose_city_page")
        if (choosePage){
            // replace swaps every "?". With the single one just appended, "D?utm..." becomes
            // "D/ek-mobi-region.php?utm...", assuming the domain itself holds no "?".
            currentUrl = currentUrl?.replace("?", "/ek-mobi-region.php?")
        }
        mWebView?.loadUrl(currentUrl, EkWebViewClient.getEkHeaders(this))
    }

    /**
     * Looks the user up by ANDROID_ID and inserts a fresh record when none matches. Callers
     * therefore get null only if the DAO returns one, and each call does a synchronous database
     * read.
     */
    private fun initUser(): User?{
        var androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        var userDao = UserDatabase.getInstance(this).userDao()
        var user = userDao.fetchUser(androidId)
        if (user == null || user.androidId != androidId){
            user = User()
            user.androidId = androidId
            userDao.insertUser(user)
        }
        return user
    }
    /**
     * Builds the WebView only when none exists. A second call just sets showErrorAlert. Either
     * way, a missing connection switches the cache mode to prefer cached pages.
     */
    private fun initWebView() {
        if (mWebView == null){
            setContentView(R.layout.activity_fullscreen)
            mWebView = findViewById(R.id.webView)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // chromium, enable hardware acceleration
                mWebView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            } else {
                // older android version, disable hardware acceleration
                mWebView?.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            }
            val webSettings = mWebView?.settings
            if(webSettings != null) {
                webSettings.javaScriptEnabled = true
                webSettings.domStorageEnabled = true
                webSettings.setGeolocationEnabled(true)
                webSettings.setSupportZoom(false)
                webSettings.useWideViewPort = true
                webSettings.loadWithOverviewMode = true
                webSettings.domStorageEnabled = true
                webSettings.setAppCachePath(this.cacheDir.absolutePath)

                webSettings.allowFileAccess = true
                webSettings.setAppCacheEnabled(true)
                webSettings.setSupportMultipleWindows(false)
                webSettings.setJavaScriptCanOpenWindowsAutomatically(false)
                // The client and both JavaScript bridges are attached only when settings were
                // obtained.
                mWebView?.webViewClient = ekWebViewClient
                mWebView?.webChromeClient = WebChromeClient()

                addCountryListener()
                addVideoListener()
            }
        } else{
            showErrorAlert = true
        }
        if (!isOnline()){
            mWebView?.settings?.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        }
    }

    /**
     * Armed by onFirstErrorEvent, so the first error retries the domain root and only the next
     * error shows the offline screen.
     */
    private var needToShowOfflineScreenOnNextError = false

    fun onErrorEvent() {
        if (needToShowOfflineScreenOnNextError) {
            needToShowOfflineScreenOnNextError = false
            offlineRefresh()
        }
    }

    /**
     * Destroys and clears mWebView so that the refresh button's loadWebView makes initWebView
     * build a new one; without the null, initWebView would skip setup.
     */
    private fun offlineRefresh() {
        showErrorAlert = false
        setContentView(R.layout.activity_fullscreen_offline)
        if( mWebView != null) {
            mWebView?.destroy()
            mWebView = null
        }
        run {
            val button = findViewById<View>(R.id.refresh_button)
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    loadWebView()
                    // Set after the attempt, so errors from the reloaded page may show an alert.
                    showErrorAlert = true
                }
            })
        }
    }


    /**
     * Looks the view up through the current content view. It reloads the bare domain and arms the
     * offline fallback for the next error.
     */
    fun onFirstErrorEvent() {
        val webView = findViewById<WebView>(R.id.webView)
        webView.loadUrl(currentDomain)
        needToShowOfflineScreenOnNextError = true
    }

     /**
      * JavaScript calls to the "VideoPlayerApp" object reach this listener through the observer.
      * If the YouTube app is installed, the standalone player is used when the API service is
      * available (start 0 ms, autoplay on, no lightbox); otherwise the app's play intent is used
      * when it resolves, and if neither applies nothing opens. Without the YouTube app,
      * VideoWebPlayerActivity receives the id as "videoId".
      */
     private fun addVideoListener() {
        val videoPlayerAppObserver = VideoPlayerAppObserver()
        videoPlayerAppObserver.register(object :VideoPlayerAppListener{
            override fun onEvent(url: String) {
                if (YouTubeIntents.isYouTubeInstalled(this@FullscreenActivity)) {
                    if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(this@FullscreenActivity) == YouTubeInitializationResult.SUCCESS) {
                        this@FullscreenActivity.startActivity(YouTubeStandalonePlayer.createVideoIntent(this@FullscreenActivity, getString(R.string.google_client_id), url, 0, true, false))
                    } else if (YouTubeIntents.canResolvePlayVideoIntent(this@FullscreenActivity)) {
                        this@FullscreenActivity.startActivity(YouTubeIntents.createPlayVideoIntent(this@FullscreenActivity, url))
                    }
                } else {
                    val intent = Intent(this@FullscreenActivity, VideoWebPlayerActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    intent.putExtra("videoId", url)
                    this@FullscreenActivity.startActivity(intent)
                }
            }
        })
        mWebView?.addJavascriptInterface(
            VideoPlayerAppInterface(
                this,
                videoPlayerAppObserver
            ), "VideoPlayerApp")
    }

    /**
     * Handles messages from the page's "EKApp" object. "chooseCountry" restarts country selection
     * with "reinit" and finishes this screen, the auth messages open the login screens, the
     * setLang messages switch the locale, and any other message is ignored.
     */
    private fun addCountryListener() {
        val ekAppObserver = EKAppObserver()
        ekAppObserver.register(object :EKAppListener{
            override fun onEvent(message: String?) {
                if (message == "chooseCountry") {
                    Log.e("chooseCountry", message)

                    val intent = Intent(this@FullscreenActivity, CountryActivity::class.java)
                    intent.putExtra("reinit", true)
                    this@FullscreenActivity.startActivity(intent)
                    this@FullscreenActivity.finish()
                } else if (message == "authGoogle") {
                    this@FullscreenActivity.startActivity(Intent(this@FullscreenActivity, GoogleAuthActivity::class.java))
                } else if (message == "authFacebook") {
                    this@FullscreenActivity.startActivity(Intent(this@FullscreenActivity, FacebookAuthActivity::class.java))
                } else if (message == "setLangUA") {
                    Log.e("setLang", "UA")
                    this@FullscreenActivity.switchLocale(SYSTEM_LOCALE_UKRAINE)
                } else if (message == "setLangRU") {
                    Log.e("setLang", "RU")
                    this@FullscreenActivity.switchLocale(SYSTEM_LOCALE_RUSSIA)
                } else if (message == "setLangPL") {
                    Log.e("setLang", "PL")
                    this@FullscreenActivity.switchLocale(SYSTEM_LOCALE_POLAND)
                } else if (message == "setLangKZ") {
                    Log.e("setLang", "KZ")
                    this@FullscreenActivity.switchLocale(SYSTEM_LOCALE_KAZ)
                }
            }
        })
        mWebView?.addJavascriptInterface(EKAppInterface(this, ekAppObserver), "EKApp")
    }

    /**
     * The online check runs first and short-circuits, so initUserCountry, which may launch
     * CountryActivity and finish, runs only when online.
     */
    private fun loadWebView(): Boolean {
        if (!isOnline() || !initUserCountry())
            return false
        else{
            initWebView()
            initApplicationStartPage()
            return true
        }
    }


    /**
     * URLEncoder declares a checked exception for unknown charsets; it is rethrown unchecked so
     * callers need no handler.
     */
    private fun urlEncodeUTF8(s: String): String {
        var result: String
        try {
            result = URLEncoder.encode(s, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            throw UnsupportedOperationException(e)
        }


        return result
    }


    /**
     * Joins entries in the map's iteration order with "&", encoding keys and values separately,
     * e.g. {a=1, b=x y} gives "a=1&b=x+y". A null key or value is encoded as the text "null".
     */
    private fun urlEncodeUTF8(map: Map<*, *>): String {
        val sb = StringBuilder()
        for (entry in map.entries) {
            if (sb.isNotEmpty()) {
                sb.append("&")
            }
            sb.append(
                String.format(
                    "%s=%s",
                    urlEncodeUTF8(entry.key.toString()),
                    urlEncodeUTF8(entry.value.toString())
                ))
        }
        return sb.toString()
    }


    override fun onBackPressed() {

        // Goes back in WebView history only when the WebView has focus and history.
        // EkWebViewClient.isGoBack is set before goBack is called.
        if (mWebView != null && mWebView!!.isFocused && mWebView!!.canGoBack()) {
            EkWebViewClient.isGoBack = true
            mWebView!!.goBack()
        } else {
            // Let the system handle the back button
            super.onBackPressed()
        }
    }

    private fun isOnline(): Boolean {
        return DetectConnection.checkInternetConnection(this)
    }

    /**
     * Splits the cookie header on ";" and takes the text after "=" from each entry containing
     * cookieName; a later match replaces an earlier one. For "a=1; PHPSESSID=abc" with
     * "PHPSESSID", the result is "abc". It returns null when siteName is null or there are no
     * cookies.
     */
    private fun getCookie(siteName: String?, cookieName: String): String? {
        if(siteName == null)
            return null
        var cookieValue: String? = null

        val cookieManager = CookieManager.getInstance()
        val cookies = cookieManager.getCookie(siteName)
        if (cookies != null) {
            val cookieList = cookies.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (cookie in cookieList) {
                if (cookie.contains(cookieName)) {
                    val nameAndValue = cookie.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    cookieValue = nameAndValue[1]
                }
            }
        }
        return cookieValue
    }

    override fun onDestroy() {
        mWebView?.destroy()
        super.onDestroy()
    }

    /**
     * Recomputed on every read from the stored user record. It is non-null only when a WebView
     * exists and the stored URL passes validAppUri.
     */
    private val resumeUri: Uri? get() {
        val user = initUser()
        return if (user != null && user.lastLoadedUrl != null && mWebView != null) {
            validAppUri(Uri.parse(user.lastLoadedUrl))
        } else null
    }

    override fun onResume() {
        super.onResume()
        if (!isOnline()) {
            return
        }
        try {
            val resumeUri = resumeUri
            // Skips the reload when onPause or onNewIntent set disableOnResume, or when a country
            // change is in progress.
            if (resumeUri != null && !disableOnResume && !App.isChangingCountry) {
                disableOnResume = false
                ekWebViewClient.showLoader(this)
                mWebView?.loadUrl(resumeUri.toString(), EkWebViewClient.getEkHeaders(this))
            }
            // The country-change flag is cleared after one resume, so it blocks only a single
            // reload.
            if (App.isChangingCountry)
                App.isChangingCountry = false

        } catch (ex: NullPointerException) {}

        // Cleared on every resume that is online, so a skip lasts one resume.
        disableOnResume = false
    }

    /**
     * Set by onPause and onNewIntent and cleared at the end of an online onResume. As a result,
     * the reload in onResume runs only on a resume that follows neither, such as the first one
     * after creation.
     */
    private var disableOnResume = false
    override fun onPause() {
        // Only a URL accepted by validAppUri is written to the user record; otherwise the
        // previously stored value stays.
        lastLoadedUrl?.let {
            val url = validAppUri(Uri.parse(it))
            url?.let{
                val user = initUser()
                if (user != null) {
                    val userDao = UserDatabase.getInstance(this).userDao()
                    user.lastLoadedUrl = it.toString()
                    userDao.updateUser(user)
                }
            }
        }
        disableOnResume = true
        super.onPause()
    }

    /**
     * Accepts only hosts ending in one of the four regional domain parts. Paths containing
     * "/clcp.php" or "/mtools/" (case ignored), such as "/mtools/mui_login.php", return null, so
     * those pages are never saved or resumed.
     */
    private fun validAppUri(uri: Uri?): Uri? {
        if (uri == null) {
            return null
        }
        val testHost = uri.host
        if (testHost == null || !(testHost.endsWith(getString(R.string.app_ua_domain_part)) || testHost.endsWith(getString(R.string.app_kz_domain_part)) || testHost.endsWith(getString(R.string.app_pl_domain_part)) || testHost.endsWith(getString(R.string.app_ru_domain_part)))) {
            return null
        }
        val testPath = uri.path ?: ""
        if (testPath.contains("/clcp.php", true) || testPath.contains("/mtools/", true)) {
            return null
        }
        return uri
    }

    companion object {
        @JvmStatic
        var lastLoadedUrl : String? = null
        @JvmStatic
        var currentUrl : String? = null
        @JvmStatic
        var currentDomain : String? = null

        @JvmStatic
        var showErrorAlert = false
    }
}
