@file:JvmName("BaseActivityKt")

package net.belrirel.ekmobile

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build

import java.util.Locale

import net.belrirel.ekmobile.util.SharedPref

/**
 * Uses the saved language, or Russian when none is saved, for both the default Locale and the
 * returned context.
 */
fun Context.setAppLocale(): Context {

    val preferences = SharedPref(this).getDataFromPref(SharedPref.PREF_SAVED_LOCALE)
    var language = preferences

    if (preferences.isNullOrEmpty())
        language = BaseActivity.SYSTEM_LOCALE_RUSSIA

    val locale = Locale(language)
    Locale.setDefault(locale)

    val resources: Resources = this.resources
    val config: Configuration = resources.configuration
    // From N on, a new configured context is returned; before N, this context's Resources are
    // updated in place and it is returned.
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
