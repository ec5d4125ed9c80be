/*
 * Loads the current project off the UI thread with AsyncTask. onPreExecute shows a spinner that
 * cannot be cancelled, clears each track's label, key and scale, and renumbers each track's
 * selectedIndex in MainActivity's static list. doInBackground calls activity.loadProject.
 * finishLoad then closes the spinner, notifies the activity, re-enables the transport buttons,
 * reloads generation thresholds from preferences and may start playback. Each step sits in its own
 * try block, so a failure in one still lets the later ones run. pauseBeforeLoad, secondPass and
 * playAfter must be set before execute, because the three phases read them.
 */
package com.minevan.songengineerlite;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.Toast;

class MainLoadTask extends AsyncTask <Void, Integer, String>
{
    ProgressDialog progressDialog;
    private MainActivity activity;
    String message = "";
    String title = "";
    boolean pauseBeforeLoad = false;
    boolean secondPass = false  ;
    boolean playAfter = false;

    public MainLoadTask(MainActivity anActivity) {
        super();
        activity = anActivity;
    }

    @Override
    protected String doInBackground(Void... params)
    {
        return loadInBackground(params);
    }

    /**
     * Runs on the worker thread, so loadProject executes off the UI thread. It always returns
     * null, which is what finishLoad receives.
     */
    protected String loadInBackground(Void... params) {
        try {
            // Blocks only the worker thread, for 3000 ms, before loading.
            if (pauseBeforeLoad) SystemClock.sleep(3000);
            activity.loadProject();

        }
        catch (Exception ex) {

        }
        return null;
    }


    @Override
    protected void onPreExecute() {
        // shows the waiting dialog while loading
        try {
            progressDialog = new ProgressDialog(activity);
            // secondPass chooses the total_loading text over loading, and both are followed by the
            // wait string.
            progressDialog.setMessage(!secondPass ? activity.localizedResources.getString(R.string.loading) + "... " + activity.localizedResources.getString(R.string.wait) : activity.localizedResources.getString(R.string.total_loading) + "... " + activity.localizedResources.getString(R.string.wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle("Song Engineer");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        catch (Exception ex) {
        }
        // clear the track label, key and scale info before loading
        try {
            // invalidateViews runs only if at least one track actually had a value to clear.
            boolean cleared = false;
            for (TrackInfo track: MainActivity.trackInfos) {
                if (!track.label.equals("") || !track.key.equals("") || !track.scale.equals("")) {
                    track.label = "";
                    track.key = "";
                    track.scale = "";
                    cleared = true;
                }
            }
            if (cleared) MainActivity.partListView.invalidateViews();
        }
        catch (Exception ex) {
        }
        try {
            // Numbers the tracks from 1 in list order, so three tracks get 1, 2 and 3.
            int selectedIndex = 1;
            for (TrackInfo track: MainActivity.trackInfos) {
                track.selectedIndex = selectedIndex;
                selectedIndex++;
            }
        }
        catch (Exception ex) {
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
    }


    @Override
    protected void onPostExecute(String result)
    {
        finishLoad(result);
    }

    void finishLoad(String aMessage) {
        try {
            // done with loading, so dismiss the dialog now !
            progressDialog.dismiss();

        }
        catch (Exception ex) {
        }
        try {
            activity.onProjectLoaded();
            Button playButton = activity.findViewById(R.id.pushButtonPlay);
            Button stopButton = activity.findViewById(R.id.pushButtonStop);

            playButton.setEnabled(true);
            playButton.setText(activity.localizedResources.getString(R.string.play));
            stopButton.setEnabled(true);
            activity.findViewById(R.id.pushButtonCommands).setEnabled(true);

            // The toast is skipped during auto play, and its text depends on whether
            // project.loaded is set.
            if (!MainActivity.autoPlay) {
                String msg = (!MainActivity.project.loaded) ? activity.localizedResources.getString(R.string.noproject) : activity.localizedResources.getString(R.string.projectloaded);
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex) {

        }

        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
            // The values are stored as strings and parsed with Integer.valueOf. A non-numeric
            // entry throws NumberFormatException, and the catch then skips every assignment after
            // it, so those statics keep their old values.
            MainActivity.vocalEndingChance = Integer.valueOf(sp.getString("vocalendingnotesthreshold","30"));
            MainActivity.vocalAccentChance = Integer.valueOf(sp.getString("vocaldelayednotesthreshold","20"));
            MainActivity.vocalPickupNotesThreshold = Integer.valueOf(sp.getString("vocalpickupnotesthreshold","20"));
            MainActivity.exactRepeatChance = Integer.valueOf(sp.getString("melodyrepetitionsthreshold","50"));
            MainActivity.chordChangeRate = Integer.valueOf(sp.getString("harmonychordchanges1","50"));
            MainActivity.chordRestBias = Integer.valueOf(sp.getString("harmonyrhythmratenew1","30"));
        }
        catch (Exception ex) {

        }

        try {
            // Play receives the commands button as its view argument.
            if (MainActivity.autoPlay && MainActivity.autoPlayCount >0) {
                activity.Play(activity.findViewById(R.id.pushButtonCommands));
            }
        }
        catch (Exception ex) {

        }

        try {
            if (playAfter) {
                activity.Play(activity.findViewById(R.id.pushButtonCommands));
            }
        }
        catch (Exception ex) {
        }

    }

    /**
     * onProgressUpdate forwards here, and nothing in this class calls publishProgress.
     */
    protected void updateProgress(Integer... progress) {

    }
}
