package com.minevan.songengineerlite;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.Toast;

/**
 * Regenerates the section named songName off the UI thread. Generate, midi and play stay disabled
 * behind a non-cancelable spinner until it ends. An exception ends the work with its text as the
 * result, so onPostExecute still re-enables the buttons and its toast says the section was not
 * regenerated.
 */
class ComposeTask extends AsyncTask<Void, Integer, String> {
    private SongExporter song;
    ProgressDialog progress2;
    String status = "";
    String label = "";
    String songName = "";
    boolean auto = false;

    public ComposeTask(SongExporter act) {
        song = act;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            song.regenerateSection(songName, auto);
        } catch (Exception e) {
            return e.toString();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        try {
            // These are the same three buttons onPostExecute re-enables. While they are disabled,
            // no second compose or playback can start.
            Button generateb = (Button) song.activity.findViewById(R.id.generatebutton);
            Button compose = (Button) song.activity.findViewById(R.id.mididownload);
            Button playbutton = (Button) song.activity.findViewById(R.id.playbutton);
            generateb.setEnabled(false);
            generateb.setText("WORKING...");
            compose.setEnabled(false);
            playbutton.setEnabled(false);
        } catch (Exception e) {
        }
        try {
            progress2 = new ProgressDialog(song.activity);
            progress2.setMessage(song.activity.localizedResources.getString(R.string.regenerating) + " " + songName + "... " + song.activity.localizedResources.getString(R.string.waitPlease));
            progress2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress2.setTitle("Song Engineer");
            progress2.setCancelable(false);
            progress2.show();
        } catch (
                Exception e)

        {
        }

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPostExecute(String status) {
        try {
            // Dismissed in its own try, so a missing dialog cannot keep the buttons disabled.
            progress2.dismiss();
        } catch (Exception e) {
        }
        try {
            Button generateb = (Button) song.activity.findViewById(R.id.generatebutton);
            Button compose = (Button) song.activity.findViewById(R.id.mididownload);
            Button playbutton = (Button) song.activity.findViewById(R.id.playbutton);
            generateb.setEnabled(true);
            generateb.setText("COMPOSE\nSONG");
            compose.setEnabled(true);
            playbutton.setEnabled(true);
            Toast.makeText(song.activity, status == null ? songName + " " + song.activity.localizedResources.getString(R.string.isRegenerated) : songName + " is not regenerated.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }
}
