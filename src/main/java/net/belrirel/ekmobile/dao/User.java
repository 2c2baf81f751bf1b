/*
 * A Room entity for one row per device, read and written whole through UserDao: fetch it by key,
 * then insert a new row or update the existing one.
 */
package net.belrirel.ekmobile.dao;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The local user row, one per device, keyed by its ANDROID_ID. idCountry stays null until a
 * country is chosen or detected.
 */
@Entity
public class User {
    @PrimaryKey
    @NonNull
    private String androidId = "";
    /**
     * Boxed so that null can mean no country, which an int column could not hold.
     */
    private Integer idCountry;
    private String lastLoadedUrl;

    @NonNull
    public String getAndroidId() {
        return androidId;
    }

    public void setAndroidId(@NonNull String androidId) {
        this.androidId = androidId;
    }

    public Integer getIdCountry() {
        return idCountry;
    }

    public void setIdCountry(Integer idCountry) {
        this.idCountry = idCountry;
    }

    public String getLastLoadedUrl() {
        return lastLoadedUrl;
    }

    public void setLastLoadedUrl(String lastLoadedUrl) {
        this.lastLoadedUrl = lastLoadedUrl;
    }
}
