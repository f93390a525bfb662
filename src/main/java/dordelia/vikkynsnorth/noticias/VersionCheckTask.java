/*
 * Runs FeedSyncTask.readSettings off the main thread and keeps only its versao key, so a failed
 * request and a missing key both give "". It never writes PreferenceStore.
 */
package dordelia.vikkynsnorth.noticias;

import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * Reads the latest version that the backend names for this package, "" when it can't be read.
 */
public class VersionCheckTask extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... strings) {
        JSONObject settings = FeedSyncTask.readSettings(MAplication.getAppContext());
        return settings == null ? "" : settings.optString("versao", "");
    }
}
