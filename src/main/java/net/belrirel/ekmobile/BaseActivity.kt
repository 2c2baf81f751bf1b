/*
 * Gives every activity that extends it a saved display language and a fixed status bar color.
 * attachBaseContext wraps the incoming context with setAppLocale, which reads the stored language
 * code, falls back to Russian when none is stored, and returns a context configured for that
 * locale. switchLocale stores a new code and restarts the activity so that this path runs again.
 */
package net.belrirel.ekmobile

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import java.util.Locale

import net.belrirel.ekmobile.util.SharedPref

open class BaseActivity : AppCompatActivity() {


    companion object {
        const val SYSTEM_LOCALE_POLAND = "pl"
        const val SYSTEM_LOCALE_KAZ = "kk"
        const val SYSTEM_LOCALE_RUSSIA = "ru"
        const val SYSTEM_LOCALE_UKRAINE = "uk"
    }

    /**
     * The preference must be saved before the restart, because the new instance reads it in
     * attachBaseContext.
     */
    fun switchLocale(newLang: String) {
        SharedPref(this).setDataInPref(SharedPref.PREF_SAVED_LOCALE, newLang)
        finish()
        startActivity(intent)
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(ContextWrapper(newBase?.setAppLocale()))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //StatusBarColor
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.blue_overlay)
        }
    }
}

fun Context.setAppLocale(): Context {

    val preferences = SharedPref(this).getDataFromPref(SharedPref.PREF_SAVED_LOCALE)
    var language = preferences

    // getDataFromPref returns an empty string for a missing key, so a preference that was never
    // set lands here; for example, the first launch gives "ru".
    if (preferences.isNullOrEmpty())
        language = BaseActivity.SYSTEM_LOCALE_RUSSIA

    val locale = Locale(language)
    Locale.setDefault(locale)

    val resources: Resources = this.resources
    val config: Configuration = resources.configuration
    // From API 24 the locale is applied through a new configuration context. Older versions change
    // the existing resources in place and return this same context.
    return when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
            config.setLocale(locale)
            config.setLayoutDirection(locale)
            createConfigurationContext(config)
        }
        else -> {
            config.locale = locale
            config.setLayoutDirection(locale)
            createConfigurationContext(config)
            this.resources.updateConfiguration(config, null)
            this
        }
    }
}
