/*
 * Creates the app-wide analytics clients once, when the process starts, and keeps them in
 * companion fields so that any code can reach them without a Context.
 */
package net.belrirel.ekmobile

import android.app.Application

import com.google.firebase.analytics.FirebaseAnalytics
import com.mixpanel.android.mpmetrics.MixpanelAPI

class App: Application() {

    companion object {
        lateinit var firebaseAnalytics:FirebaseAnalytics
        lateinit var mixpanelAPI: MixpanelAPI

        @JvmField
        var isChangingCountry = false
    }

    override fun onCreate() {
        super.onCreate()
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // The token is read from string resources, so each build's resources decide which project
        // receives the events.
        mixpanelAPI = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token))
    }

}
