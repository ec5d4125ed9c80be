/*
 * Calls ElementTrack.varyParts for one track index on a background thread, wrapped by main-thread
 * steps that lock the buttons, show a dialog and then report the result. The caller sets track
 * before execute. onPreExecute turns track into trackName for the dialog and the toast, and every
 * UI call goes through section.info.activity.
 */
package com.minevan.songengineerlite;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.Toast;

/**
 * Recomposes one track of a section via varyParts off the UI thread. It uses the same
 * lock-buttons, spinner and toast pattern as ComposeTask. A failure in varyParts ends the work with
 * its text as the result, so the buttons always come back and the toast says so.
 */
class RecomposeTask extends AsyncTask<Void, Integer, String> {
    private ElementTrack section;
    ProgressDialog progressDialog;
    String status = "";
    String label = "";
    /**
     * Track index passed to varyParts; 0 to 4 map to the names in onPreExecute, and any other
     * value keeps the generic Instrument name.
     */
    int track = -1;
    String trackName = "Instrument";

    public RecomposeTask(ElementTrack elementTrack) {
        section = elementTrack;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            section.varyParts(track);
        } catch (Exception e) {
            // A non-null result tells onPostExecute the recomposition failed.
            return e.toString();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        try {
            if (track == 1) this.trackName = "BASS";
            if (track == 2) this.trackName = "LEAD";
            if (track == 3) this.trackName = "GUITAR";
            if (track == 0) this.trackName = "PIANO";
            if (track == 4) this.trackName = "DRUMS";

        } catch (Exception e) {
        }
        try {
            Button generateButton = section.info.activity.findViewById(R.id.generatebutton);
            Button midiButton = section.info.activity.findViewById(R.id.mididownload);
            Button playbutton = section.info.activity.findViewById(R.id.playbutton);
            generateButton.setEnabled(false);
            generateButton.setText("WORKING...");
            midiButton.setEnabled(false);
            playbutton.setEnabled(false);
        } catch (Exception e) {
        }
        // Kept in its own try so that a failed button lookup cannot stop the dialog from showing.
        try {
            progressDialog = new ProgressDialog(section.info.activity);
            progressDialog.setMessage("Recomposing " + trackName + "... Please wait.");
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
        try {
            // Dismissed in its own try so that a dialog which was never shown cannot leave the
            // buttons locked.
            progressDialog.dismiss();
        } catch (Exception e) {
        }
        try {
            Button generateButton = section.info.activity.findViewById(R.id.generatebutton);
            Button midiButton = section.info.activity.findViewById(R.id.mididownload);
            Button playbutton = section.info.activity.findViewById(R.id.playbutton);
            generateButton.setEnabled(true);
            generateButton.setText("COMPOSE\nSONG");
            midiButton.setEnabled(true);
            playbutton.setEnabled(true);
            // For example, a successful run with track 1 shows "BASS is recomposed."
            Toast.makeText(section.info.activity, trackName + (status == null ? " is recomposed." : " is not recomposed."), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }
}
