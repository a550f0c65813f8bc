/*
 * Keeps app settings in one private SharedPreferences file named "vinson", behind a singleton that
 * is created on first use. The constructor reads VinsonApp.getInstance(), so the first
 * getInstance() call must come after the application's onCreate has run. On first creation it
 * stores a random UUID under "id", and getUserId returns that value from then on. The VOD offset
 * is saved together with the server day it was written on, so on any other day it reads as 0.
 * Every write commits synchronously on the calling thread.
 */
package com.talnotor.vinson.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import nl.sbs.sbs6.utopia.R;

public class AppPreferences {

    private static AppPreferences instance = null;

    /**
     * Creates the instance on the first call and returns the same object on later calls.
     */
    public static AppPreferences getInstance() {
        if (instance == null)
            instance = new AppPreferences();

        return instance;
    }

    /**
     * Static but assigned in the constructor, so it is usable only once the singleton exists;
     * every read and write below goes through it.
     */
    private static SharedPreferences prefs;

    // Makes sure nobody can clone this class.
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Cloning of this singleton is not supported.");
    }

    private AppPreferences() {
        prefs = VinsonApp.getInstance().getSharedPreferences("vinson", Context.MODE_PRIVATE);

        // A null read means no id was ever stored, so the UUID is generated once per install and
        // kept afterwards.
        if (readString("id", null) == null) {
            writeString("id", UUID.randomUUID().toString());
        }

        // clean up
        String xxKey = readString("xx", null);
        if (xxKey != null) {
            // Putting a null string through SharedPreferences.Editor removes the key, so this
            // deletes any stored "xx" entry.
            writeString("xx", null);
        }
    }

    private void writeLong(final String key, final Long value) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        // commit() writes to storage before returning, so the value is persisted when the public
        // setter returns.
        editor.commit();
    }

    private void writeString(final String key, final String value) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private void writeBoolean(final String key, final Boolean value) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    private void writeInt(String key, Integer value) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    private Long readLong(final String key) {
        // A missing key reads as -1, which no non-negative day number matches, so a VOD offset
        // with no saved day reads as 0.
        return prefs.getLong(key, -1);
    }

    private String readString(final String key, final String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    private Boolean readBoolean(final String key) {
        return prefs.getBoolean(key, false);
    }

    private Integer readInt(final String key) {
        return prefs.getInt(key, 0);
    }

    // ------------------------------------------------------------------

    public boolean isSetupDone() {
        return readBoolean("setup");
    }

    public void markSetupDone() {
        writeBoolean("setup", true);
    }

    public boolean isHelpShown() {
        return readBoolean("help");
    }

    public void markHelpShown() {
        writeBoolean("help", true);
    }

    public String getUserId() {
        return readString("id", null);
    }

    public boolean isLoggedIn() {
        return readBoolean("l");
    }

    public void markLoggedIn() {
        writeBoolean("l", true);
    }

    public String getDeviceType() {
        return VinsonApp.getInstance().getResources().getBoolean(R.bool.is_tablet) ? "androidTablet" : "androidPhone";
    }

    public int getSavedVodOffset() {
        // Integer division of the server time in seconds by 86,400 gives a whole-day number; for
        // example, 1,000,000 / 86,400 = day 11.
        long serverDay = VinsonApp.getInstance().getDataManager().getServerTime() / TimeUnit.DAYS.toSeconds(1);
        long savedDay = readLong("lvd");
        // A mismatch means the offset was saved on an earlier server day, or was never saved.
        if (serverDay != savedDay)
            return 0;
        return readInt("vsod");
    }

    public void saveVodOffset(int offset) {
        long serverDay = VinsonApp.getInstance().getDataManager().getServerTime() / TimeUnit.DAYS.toSeconds(1);
        writeLong("lvd", serverDay);
        writeInt("vsod", offset);
    }

    public void saveImagesVersion(String version) {
        writeString("iu", version);
    }

    public String getImagesVersion() {
        return readString("iu", null);
    }

    public String getRegistrationId() {
        return readString("ri", null);
    }

    public void saveRegistrationId(String id) {
        writeString("ri", id);
    }
}
