/*
 * Exports the current song as MIDI on a background thread using the stored query, then shows the
 * resulting message as a toast. While the work runs, the MIDI button is disabled and shows a
 * fetching label; afterwards it is re-enabled.
 */
package com.minevan.songengineerlite;

import android.os.AsyncTask;
import android.widget.Button;
import android.widget.Toast;

class FetchTask extends AsyncTask<Void, Integer, String> {
    private MainActivity activity;
    /**
     * Set by doInBackground and read by onPostExecute; the task's own return value is always null.
     */
    String result = "";
    String query = "";

    public FetchTask(MainActivity act) {
        activity = act;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            // Before a song is composed or loaded, the song is empty.
            result = MainActivity.song == null ? activity.localizedResources.getString(R.string.midiEmpty)
                    : MainActivity.song.exportMidi("", query, null);
        } catch (Exception e) {
            // Any export failure is reported as the localized failed-to-get-audio text, not as the
            // exception itself.
            result = activity.localizedResources.getString(R.string.failedToGetAudio);
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        try {
            Button midi = activity.findViewById(R.id.mididownload);
            midi.setText(activity.localizedResources.getString(R.string.fetchingAudio) + "...");
            midi.setEnabled(false);
        } catch (Exception e) {
        }

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPostExecute(String status) {
        try {
            Button midi = activity.findViewById(R.id.mididownload);
            midi.setEnabled(true);
            // The label is set to the twitterTitle string rather than back to whatever it showed
            // before the fetch.
            midi.setText(activity.localizedResources.getString(R.string.twitterTitle));
            Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }
}
