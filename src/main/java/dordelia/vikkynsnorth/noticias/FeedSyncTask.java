/*
 * Fetches the backend's per-package settings as JSON and copies them into PreferenceStore on a
 * background thread. readSettings posts the package name to dados.php and parses the reply.
 * doInBackground writes each known key, keeping the current value when the key is absent, and then
 * stamps the sync time. VersionCheckTask reuses readSettings for its own key.
 */
package dordelia.vikkynsnorth.noticias;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Reads the app's settings from its backend into PreferenceStore. A failed or unreadable answer
 * leaves the stored settings as they were.
 */
public class FeedSyncTask extends AsyncTask<Void, Void, Void> {

    /** The backend's settings for this package, or null when they can't be read. */
    static JSONObject readSettings(Context context) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pacote", context.getString(R.string.meu_pacote));
        // HttpPoster folds every network or HTTP failure into a reply that is not a JSON object,
        // so all of them end as null below.
        String answer = new HttpPoster().sendPostRequest(
                PreferenceStore.getInstance(context).getBackendUrl() + "dados.php", params);
        try {
            return new JSONObject(answer);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Context context = MAplication.getAppContext();
        JSONObject settings = readSettings(context);
        // Returning before any write leaves every setting and the sync date as they were, as
        // BackendTest checks with an unreachable backend.
        if (settings == null) {
            return null;
        }
        PreferenceStore store = PreferenceStore.getInstance(context);
        // optString falls back only when the key is missing, and it turns non-string values into
        // text; for example, a numeric contador of 2 is stored as "2".
        store.setFeedUrl(settings.optString("feed", store.getFeedUrl()));
        store.setLinkUrl(settings.optString("link", store.getLinkUrl()));
        store.setOpenLinkOption(settings.optString("abrir_link", store.getOpenLinkOption()));
        store.setRegistration(settings.optString("registro", store.getRegistration()));
        store.setStoredValue(settings.optString("contador", store.getStoredValue()));
        // This is written only after a successful read, with the same pattern DateUtils parses, so
        // elapsedSince on it starts at 0.
        store.setStoredDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        return null;
    }
}
