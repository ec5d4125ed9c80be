/*
 * Runs SongExporter.regenerateSection on a background thread, wrapped in main-thread steps:
 * onPreExecute locks the buttons and shows a dialog, doInBackground regenerates the section, and
 * onPostExecute restores the buttons and reports the outcome. Callers set sectionName and
 * showToast before execute, because both are read during the run.
 */
package com.minevan.songengineerlite;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.Toast;

/**
 * Regenerates the section named sectionName off the UI thread. Generate, midi and play stay disabled
 * behind a non-cancelable spinner until it ends. An exception ends the work with its text as the
 * result, so onPostExecute still re-enables the buttons and its toast says the section was not
 * regenerated.
 */
class ComposeTask extends AsyncTask<Void, Integer, String> {
    /**
     * Exporter whose activity supplies the buttons, the dialog context and the localized strings,
     * and whose regenerateSection does the work.
     */
    private SongExporter song;
    ProgressDialog progressDialog;
    String status = "";
    String label = "";
    String sectionName = "";
    /**
     * Passed unchanged as the second argument of regenerateSection.
     */
    boolean showToast = false;

    public ComposeTask(SongExporter exporter) {
        song = exporter;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            song.regenerateSection(sectionName, showToast);
        } catch (Exception e) {
            // The exception text becomes the result, and null below means success; onPostExecute
            // picks its toast by that difference.
            return e.toString();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        try {
            Button generateButton = song.activity.findViewById(R.id.generatebutton);
            Button midiButton = song.activity.findViewById(R.id.mididownload);
            Button playbutton = song.activity.findViewById(R.id.playbutton);
            generateButton.setEnabled(false);
            generateButton.setText("WORKING...");
            midiButton.setEnabled(false);
            playbutton.setEnabled(false);
        } catch (Exception e) {
        }
        // Kept in a separate try so that a missing button above cannot stop the dialog from
        // showing.
        try {
            progressDialog = new ProgressDialog(song.activity);
            progressDialog.setMessage(song.activity.localizedResources.getString(R.string.regenerating) + " " + sectionName + "... " + song.activity.localizedResources.getString(R.string.waitPlease));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle("Song Engineer");
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
        }

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPostExecute(String status) {
        // Dismissed in its own try so that a dialog which never appeared cannot leave the buttons
        // locked.
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        }
        try {
            Button generateButton = song.activity.findViewById(R.id.generatebutton);
            Button midiButton = song.activity.findViewById(R.id.mididownload);
            Button playbutton = song.activity.findViewById(R.id.playbutton);
            generateButton.setEnabled(true);
            generateButton.setText("COMPOSE\nSONG");
            midiButton.setEnabled(true);
            playbutton.setEnabled(true);
            // A null status means regenerateSection returned normally.
            Toast.makeText(song.activity, status == null ? sectionName + " " + song.activity.localizedResources.getString(R.string.isRegenerated) : sectionName + " is not regenerated.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }
}
