/*
 * Wraps the app's default SharedPreferences with typed get and set calls keyed by strings. Each
 * setter opens a fresh editor, writes one value and commits it synchronously, so the value is
 * stored before the call returns. Getters return a fixed default ("", 0 or false) when the key is
 * absent.
 */
package net.belrirel.ekmobile.util

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

class SharedPref(mContext: Context) {

    internal var mSettingPrefs: SharedPreferences
    /**
     * Every write call reassigns this; reading it before any write throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var mSettingPrefEditor: SharedPreferences.Editor
    internal var mContext: Context

    // Constructor to initialize this class with context and initialize the SharedPreference
    init {
        mSettingPrefs = PreferenceManager.getDefaultSharedPreferences(mContext)
        this.mContext = mContext
    }

    fun setDataInPref(mKey: String, mItem: String) {
        mSettingPrefEditor = mSettingPrefs.edit()
        mSettingPrefEditor.putString(mKey, mItem)
        mSettingPrefEditor.commit()
    }

    fun getDataFromPref(mKey: String): String? {
        return mSettingPrefs.getString(mKey, "")
    }

    fun setInt(mKey: String, mItem: Int) {
        mSettingPrefEditor = mSettingPrefs.edit()
        mSettingPrefEditor.putInt(mKey, mItem)
        mSettingPrefEditor.commit()
    }

    fun getInt(mKey: String): Int {
        return mSettingPrefs.getInt(mKey, 0)
    }

    /**
     * Removes every key in the default preferences, including the saved locale, so the next
     * setAppLocale call falls back to Russian.
     */
    fun clearAllPref() {
        mSettingPrefEditor = mSettingPrefs.edit()
        mSettingPrefEditor.clear()
        mSettingPrefEditor.commit()
    }

    fun setBoolean(mKey: String, mItem: Boolean) {
        mSettingPrefEditor = mSettingPrefs.edit()
        mSettingPrefEditor.putBoolean(mKey, mItem)
        mSettingPrefEditor.commit()
    }

    fun getBoolean(mKeys: String): Boolean {
        return mSettingPrefs.getBoolean(mKeys, false)
    }

    companion object {
        val PREF_SAVED_LOCALE = "PREF_SAVED_LOCALE"
        val PREF_SSL_CERT_RISK_ACCEPTED = "PREF_SSL_CERT_RISK_ACCEPTED"
    }
}
