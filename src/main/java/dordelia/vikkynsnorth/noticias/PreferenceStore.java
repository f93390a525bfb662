/*
 * Typed getters and setters over one private SharedPreferences file, one string key per setting.
 * Every getInstance call builds a new wrapper on the application context, so instances share state
 * only through that file. A value set by one instance is read back at once by any other in the
 * same process.
 */
package dordelia.vikkynsnorth.noticias;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings and dates, one store over the app's SharedPreferences. Every value is
 * a string, "" when never set.
 */
public class PreferenceStore {

    /**
     * Returned only while backend_url has never been set; tests and Start replace it with
     * setBackendUrl before any request.
     */
    private static final String DEFAULT_BACKEND_URL = "https://app-backend.example/";

    private final SharedPreferences preferences;

    private PreferenceStore(Context context) {
        preferences = context.getSharedPreferences("noticias", Context.MODE_PRIVATE);
    }

    public static PreferenceStore getInstance(Context context) {
        // Taking the application context keeps the wrapper from holding an Activity, and nothing
        // is cached, so callers may create one wherever they need it.
        return new PreferenceStore(context.getApplicationContext());
    }

    private String get(String key) {
        return preferences.getString(key, "");
    }

    private void set(String key, String value) {
        // apply writes to disk in the background, but the in-memory value changes before it
        // returns, so a get right after a set sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    /** The backend's address, ending in "/". */
    public String getBackendUrl() {
        // Read directly rather than through get, so an unset key falls back to the built-in
        // address instead of "".
        return preferences.getString("backend_url", DEFAULT_BACKEND_URL);
    }

    public void setBackendUrl(String url) {
        set("backend_url", url);
    }

    public void setCurrentDate(String date) {
        set("current_date", date);
    }

    /**
     * IntroTest expects the splash to fill this on launch.
     */
    public String getFirstDate() {
        return get("first_date");
    }

    public void setFirstDate(String date) {
        set("first_date", date);
    }

    /** The time of the last settings sync. */
    public String getStoredDate() {
        // FeedSyncTask writes this only after a successful read, so it stays empty until one
        // succeeds, and DateUtils then counts it as long ago.
        return get("stored_date");
    }

    public void setStoredDate(String date) {
        set("stored_date", date);
    }

    public void setFlag(String flag) {
        set("flag", flag);
    }

    /** The ad gate's value: at 2 or more, actions wait behind the pause screen. */
    public String getStoredValue() {
        // FeedSyncTask fills this from the backend's contador key, keeping the old text when that
        // key is absent.
        return get("stored_value");
    }

    public void setStoredValue(String value) {
        set("stored_value", value);
    }

    public String getFeedUrl() {
        return get("feed_url");
    }

    public void setFeedUrl(String url) {
        set("feed_url", url);
    }

    public String getLastFeedUrl() {
        return get("last_feed_url");
    }

    public String getLastNotificationDate() {
        return get("last_notification_date");
    }

    public void setLastNotificationDate(String date) {
        set("last_notification_date", date);
    }

    public void setNotified(String notified) {
        set("notified", notified);
    }

    public String getLinkUrl() {
        return get("link_url");
    }

    public void setLinkUrl(String url) {
        set("link_url", url);
    }

    public String getLastLinkUrl() {
        return get("last_link_url");
    }

    public void setLastLinkUrl(String url) {
        set("last_link_url", url);
    }

    public String getOpenLinkOption() {
        return get("open_link_option");
    }

    public void setOpenLinkOption(String option) {
        set("open_link_option", option);
    }

    public void setLinkFlag(String flag) {
        set("link_flag", flag);
    }

    /**
     * Filled from the backend's registro key on each sync.
     */
    public String getRegistration() {
        return get("registration");
    }

    public void setRegistration(String registration) {
        set("registration", registration);
    }
}
