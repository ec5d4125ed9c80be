/*
 * Loads raw-resource WAV samples into the native audio engine for five groups (high, mid, low,
 * upper and drums) and records in static maps on MainActivity which engine slot each name plays
 * from. onPreExecute clears samplesLoaded and shows a loading label on the UI thread.
 * doInBackground unloads the engine and refills each group whose flag is set. onPostExecute sets
 * samplesLoaded again and shows a toast. Every add helper shares one slot counter, so slots are
 * handed out in call order across the groups, and pitch and gain come from MainActivity settings
 * divided by 90 and 100.
 */
package com.minevan.songengineerlite;

import android.os.AsyncTask;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Loads the sample groups into MainActivity.audioEngine off the UI thread and records, per group,
 * which engine slot each note or drum name plays from. An AsyncTask runs only once, so each reload
 * needs a new instance, and its slot counter starts again at 0.
 */
class SampleLoader extends AsyncTask<Void, Integer, String> {


    /**
     * Next free engine slot: each add helper stores this value in its group's map and then
     * increments it. With every group enabled and nothing throwing, high takes slots 0 to 38, mid
     * 39 to 75, low 76 to 112, upper 113 to 161 and drums 162 to 173. Turning a group off shifts
     * every later group down by that group's count.
     */
    int loadIndex = 0;
    /**
     * The group flags are read only inside doInBackground, so they must be set before execute() is
     * called; a group whose flag is false is skipped entirely.
     */
    boolean loadHighNotes = true;
    boolean loadMidNotes = true;
    boolean loadLowNotes = true;
    boolean loadUpperNotes = true;
    boolean loadDrums = true;
    boolean loadExtra = true;
    /**
     * True from onPreExecute until onPostExecute. AsyncTask calls onCancelled instead of
     * onPostExecute for a cancelled task, and this class does not override onCancelled, so after a
     * cancel this flag stays true.
     */
    boolean isLoading = false;

    /**
     * Used for resource lookups on the worker thread, and for views and toasts on the UI thread.
     */
    private MainActivity activity;

    public SampleLoader(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs on the UI thread before doInBackground, which is why it may touch the label.
     * samplesLoaded stays false from here until onPostExecute sets it.
     */
    @Override
    protected void onPreExecute() {
        MainActivity.samplesLoaded = false;
        ((TextView) activity.findViewById(R.id.musicalnoteLabel)).setText(activity.localizedResources.getString(R.string.loading));
        isLoading = true;
    }

    /**
     * Runs on a worker thread and touches no views. Each enabled group clears its map and then
     * refills it through its own add helper, so a name appears in a map only after its load call
     * has run. The groups run in a fixed order, and that order fixes the slot numbers.
     */
    @Override
    protected String doInBackground(Void... params) {

        try {
            // Unloads every engine slot before any loading, so slots numbered from 0 can be filled
            // again. Any exception is swallowed and loading still goes ahead.
            MainActivity.audioEngine.unloadWavAssetsNative();
        } catch (Exception e) {

        }
        // The high group runs first, so its slots start at 0. Clearing highNotes drops names that
        // pointed at slots from an earlier load.
        if (loadHighNotes){

            MainActivity.audioEngine.unloadWavAssetsNative();
            MainActivity.highNotes.clear();

            // A vocalPitch of 90 gives a pitch factor of 1.0, and a vocalGain of 75 gives 0.75.
            // The float literals make both divisions floating-point even if the settings are
            // integers.
            float gHigh = MainActivity.vocalGain/100f;
            float pHigh = MainActivity.vocalPitch/90f;
            // These three non-note samples come first, so with loadIndex at 0 they take slots 0, 1
            // and 2.
            addHighSample("click",R.raw.click,pHigh,gHigh);
            addHighSample("click2",R.raw.click2,pHigh,gHigh);
            addHighSample("note",R.raw.note,pHigh,gHigh);


            // Walks octaves 6, 5 and 4 in that order. When nothing fails, C6 gets slot 3, B6 slot
            // 14, C5 slot 15 and B4 slot 38.
            for (int i = 6; i > 3; i--) {

                // Each add helper catches its own exceptions, so this catch only sees failures
                // from building the name or looking up the id. One such failure skips the rest of
                // that octave, and the loop goes on with the next one.
                try {
                    // The key keeps '#' but the resource name spells a sharp as "s", since
                    // resource names allow only lowercase letters, digits and underscores. For
                    // example, C#5 with instrument 3 looks up "cs5_3". An unknown name makes
                    // getIdentifier return 0, and that 0 goes to loadWavAsset as it is.
                    addHighSample("C" + String.valueOf(i), activity.getResources().getIdentifier(
                            "c" + String.valueOf(i) + "_" + String.valueOf(MainActivity.vocalSampleSet), "raw", activity.
                                    getPackageName()),pHigh,gHigh);
                    addHighSample("C#" + String.valueOf(i), activity.getResources().getIdentifier(
                            "cs" + String.valueOf(i) + "_" + String.valueOf(MainActivity.vocalSampleSet), "raw", activity.
                                    getPackageName()),pHigh,gHigh);
                    addHighSample("D" + String.valueOf(i), activity.getResources().getIdentifier(
                            "d" + String.valueOf(i) + "_" + String.valueOf(MainActivity.vocalSampleSet), "raw", activity.
                                    getPackageName()),pHigh,gHigh);
                    addHighSample("D#" + String.valueOf(i), activity.getResources().getIdentifier(
                            "ds" + String.valueOf(i) + "_" + String.valueOf(MainActivity.vocalSampleSet), "raw", activity.
                                    getPackageName()),pHigh,gHigh);
                    addHighSample("E" + String.valueOf(i), activity.getResources().getIdentifier(
                            "e" + String.valueOf(i) + "_" + String.valueOf(MainActivity.vocalSampleSet), "raw", activity.
                                    getPackageName()),pHigh,gHigh);
                    addHighSample("F" + String.valueOf(i), activity.getResources().getIdentifier(
                            "f" + String.valueOf(i) + "_" + String.valueOf(MainActivity.vocalSampleSet), "raw", activity.
                                    getPackageName()),pHigh,gHigh);
                    addHighSample("F#" + String.valueOf(i), activity.getResources().getIdentifier(
                            "fs" + String.valueOf(i) + "_" + String.valueOf(MainActivity.vocalSampleSet), "raw", activity.
                                    getPackageName()),pHigh,gHigh);
                    addHighSample("G" + String.valueOf(i), activity.getResources().getIdentifier(
                            "g" + String.valueOf(i) + "_" + String.valueOf(MainActivity.vocalSampleSet), "raw", activity.
                                    getPackageName()),pHigh,gHigh);
                    addHighSample("G#" + String.valueOf(i), activity.getResources().getIdentifier(
                            "gs" + String.valueOf(i) + "_" + String.valueOf(MainActivity.vocalSampleSet), "raw", activity.
                                    getPackageName()),pHigh,gHigh);
                    addHighSample("A" + String.valueOf(i), activity.getResources().getIdentifier(
                            "a" + String.valueOf(i) + "_" + String.valueOf(MainActivity.vocalSampleSet), "raw", activity.
                                    getPackageName()),pHigh,gHigh);
                    addHighSample("A#" + String.valueOf(i), activity.getResources().getIdentifier(
                            "as" + String.valueOf(i) + "_" + String.valueOf(MainActivity.vocalSampleSet), "raw", activity.
                                    getPackageName()),pHigh,gHigh);
                    addHighSample("B" + String.valueOf(i), activity.getResources().getIdentifier(
                            "b" + String.valueOf(i) + "_" + String.valueOf(MainActivity.vocalSampleSet), "raw", activity.
                                    getPackageName()),pHigh,gHigh);


                } catch (Exception e) {
                }
            }

        }

            // Computed whether or not loadMidNotes is set, and scaled the same way as the vocal
            // values.
            float gMid = MainActivity.harmonyGain/100f;
            float pMid = MainActivity.harmonyPitch/90f;

        if (loadMidNotes){


            MainActivity.midNotes.clear();
            // Every group after the high one starts with a "P" entry from the padd resource, which
            // takes the group's first slot: 39 here when the high group loaded fully.
            addMidSample("P", R.raw.padd, pMid,gMid);
            // Mid octaves ascend from 3 to 5, unlike the high, low and upper loops, so C3 gets the
            // slot right after "P". Resource names use harmonySampleSet, so changing that setting
            // picks other files for the same keys.
            for (int i = 3; i <= 5; i++) {
                try {
                    addMidSample("C" + String.valueOf(i), activity.getResources().getIdentifier(
                            "c" + String.valueOf(i) + "_" + String.valueOf(MainActivity.harmonySampleSet), "raw", activity.
                                    getPackageName()),pMid,gMid);
                    addMidSample("C#" + String.valueOf(i), activity.getResources().getIdentifier(
                            "cs" + String.valueOf(i) + "_" + String.valueOf(MainActivity.harmonySampleSet), "raw", activity.
                                    getPackageName()),pMid,gMid);
                    addMidSample("D" + String.valueOf(i), activity.getResources().getIdentifier(
                            "d" + String.valueOf(i) + "_" + String.valueOf(MainActivity.harmonySampleSet), "raw", activity.
                                    getPackageName()),pMid,gMid);
                    addMidSample("D#" + String.valueOf(i), activity.getResources().getIdentifier(
                            "ds" + String.valueOf(i) + "_" + String.valueOf(MainActivity.harmonySampleSet), "raw", activity.
                                    getPackageName()),pMid,gMid);
                    addMidSample("E" + String.valueOf(i), activity.getResources().getIdentifier(
                            "e" + String.valueOf(i) + "_" + String.valueOf(MainActivity.harmonySampleSet), "raw", activity.
                                    getPackageName()),pMid,gMid);
                    addMidSample("F" + String.valueOf(i), activity.getResources().getIdentifier(
                            "f" + String.valueOf(i) + "_" + String.valueOf(MainActivity.harmonySampleSet), "raw", activity.
                                    getPackageName()),pMid,gMid);
                    addMidSample("F#" + String.valueOf(i), activity.getResources().getIdentifier(
                            "fs" + String.valueOf(i) + "_" + String.valueOf(MainActivity.harmonySampleSet), "raw", activity.
                                    getPackageName()),pMid,gMid);
                    addMidSample("G" + String.valueOf(i), activity.getResources().getIdentifier(
                            "g" + String.valueOf(i) + "_" + String.valueOf(MainActivity.harmonySampleSet), "raw", activity.
                                    getPackageName()),pMid,gMid);
                    addMidSample("G#" + String.valueOf(i), activity.getResources().getIdentifier(
                            "gs" + String.valueOf(i) + "_" + String.valueOf(MainActivity.harmonySampleSet), "raw", activity.
                                    getPackageName()),pMid,gMid);
                    addMidSample("A" + String.valueOf(i), activity.getResources().getIdentifier(
                            "a" + String.valueOf(i) + "_" + String.valueOf(MainActivity.harmonySampleSet), "raw", activity.
                                    getPackageName()),pMid,gMid);
                    addMidSample("A#" + String.valueOf(i), activity.getResources().getIdentifier(
                            "as" + String.valueOf(i) + "_" + String.valueOf(MainActivity.harmonySampleSet), "raw", activity.
                                    getPackageName()),pMid,gMid);
                    addMidSample("B" + String.valueOf(i), activity.getResources().getIdentifier(
                            "b" + String.valueOf(i) + "_" + String.valueOf(MainActivity.harmonySampleSet), "raw", activity.
                                    getPackageName()),pMid,gMid);



                } catch (Exception e) {
                }
            }

        }


            float gLow = MainActivity.bassGain/100f;
            float pLow = MainActivity.bassPitch/90f;

        // As in the mid group, a "P" entry takes the group's first slot before the notes; the low
        // group's resource names use bassSampleSet.
        if (loadLowNotes){
            MainActivity.lowNotes.clear();

            addLowSample("P", R.raw.padd,pLow,gLow);

            // Low octaves run 3, 2, 1. The loop stops before i reaches 0, so no octave-0 names are
            // looked up.
            for (int i = 3; i > 0; i--) {
                try {
                    addLowSample("C" + String.valueOf(i), activity.getResources().getIdentifier(
                            "c" + String.valueOf(i) + "_" + String.valueOf(MainActivity.bassSampleSet), "raw", activity.
                                    getPackageName()),pLow,gLow);
                    addLowSample("C#" + String.valueOf(i), activity.getResources().getIdentifier(
                            "cs" + String.valueOf(i) + "_" + String.valueOf(MainActivity.bassSampleSet), "raw", activity.
                                    getPackageName()),pLow,gLow);
                    addLowSample("D" + String.valueOf(i), activity.getResources().getIdentifier(
                            "d" + String.valueOf(i) + "_" + String.valueOf(MainActivity.bassSampleSet), "raw", activity.
                                    getPackageName()),pLow,gLow);
                    addLowSample("D#" + String.valueOf(i), activity.getResources().getIdentifier(
                            "ds" + String.valueOf(i) + "_" + String.valueOf(MainActivity.bassSampleSet), "raw", activity.
                                    getPackageName()),pLow,gLow);
                    addLowSample("E" + String.valueOf(i), activity.getResources().getIdentifier(
                            "e" + String.valueOf(i) + "_" + String.valueOf(MainActivity.bassSampleSet), "raw", activity.
                                    getPackageName()),pLow,gLow);
                    addLowSample("F" + String.valueOf(i), activity.getResources().getIdentifier(
                            "f" + String.valueOf(i) + "_" + String.valueOf(MainActivity.bassSampleSet), "raw", activity.
                                    getPackageName()),pLow,gLow);
                    addLowSample("F#" + String.valueOf(i), activity.getResources().getIdentifier(
                            "fs" + String.valueOf(i) + "_" + String.valueOf(MainActivity.bassSampleSet), "raw", activity.
                                    getPackageName()),pLow,gLow);
                    addLowSample("G" + String.valueOf(i), activity.getResources().getIdentifier(
                            "g" + String.valueOf(i) + "_" + String.valueOf(MainActivity.bassSampleSet), "raw", activity.
                                    getPackageName()),pLow,gLow);
                    addLowSample("G#" + String.valueOf(i), activity.getResources().getIdentifier(
                            "gs" + String.valueOf(i) + "_" + String.valueOf(MainActivity.bassSampleSet), "raw", activity.
                                    getPackageName()),pLow,gLow);
                    addLowSample("A" + String.valueOf(i), activity.getResources().getIdentifier(
                            "a" + String.valueOf(i) + "_" + String.valueOf(MainActivity.bassSampleSet), "raw", activity.
                                    getPackageName()),pLow,gLow);
                    addLowSample("A#" + String.valueOf(i), activity.getResources().getIdentifier(
                            "as" + String.valueOf(i) + "_" + String.valueOf(MainActivity.bassSampleSet), "raw", activity.
                                    getPackageName()),pLow,gLow);
                    addLowSample("B" + String.valueOf(i), activity.getResources().getIdentifier(
                            "b" + String.valueOf(i) + "_" + String.valueOf(MainActivity.bassSampleSet), "raw", activity.
                                    getPackageName()),pLow,gLow);


                } catch (Exception e) {
                }
            }

        }


            float gUpp = MainActivity.guitarGain/100f;
            float pUpp = MainActivity.guitarPitch/90f;

        // Upper resource names use guitarSampleSet, and the group also starts with its own "P"
        // entry.
        if (loadUpperNotes){
            MainActivity.upperNotes.clear();

            addUpperSample("P", R.raw.padd,pUpp,gUpp);

            // Four octaves, 5 down to 2, give 48 note entries after "P", the most of any group.
            for (int i = 5; i > 1; i--) {
                try {
                    addUpperSample("C" + String.valueOf(i), activity.getResources().getIdentifier(
                            "c" + String.valueOf(i) + "_" + String.valueOf(MainActivity.guitarSampleSet), "raw", activity.
                                    getPackageName()),pUpp,gUpp);
                    addUpperSample("C#" + String.valueOf(i), activity.getResources().getIdentifier(
                            "cs" + String.valueOf(i) + "_" + String.valueOf(MainActivity.guitarSampleSet), "raw", activity.
                                    getPackageName()),pUpp,gUpp);
                    addUpperSample("D" + String.valueOf(i), activity.getResources().getIdentifier(
                            "d" + String.valueOf(i) + "_" + String.valueOf(MainActivity.guitarSampleSet), "raw", activity.
                                    getPackageName()),pUpp,gUpp);
                    addUpperSample("D#" + String.valueOf(i), activity.getResources().getIdentifier(
                            "ds" + String.valueOf(i) + "_" + String.valueOf(MainActivity.guitarSampleSet), "raw", activity.
                                    getPackageName()),pUpp,gUpp);
                    addUpperSample("E" + String.valueOf(i), activity.getResources().getIdentifier(
                            "e" + String.valueOf(i) + "_" + String.valueOf(MainActivity.guitarSampleSet), "raw", activity.
                                    getPackageName()),pUpp,gUpp);
                    addUpperSample("F" + String.valueOf(i), activity.getResources().getIdentifier(
                            "f" + String.valueOf(i) + "_" + String.valueOf(MainActivity.guitarSampleSet), "raw", activity.
                                    getPackageName()),pUpp,gUpp);
                    addUpperSample("F#" + String.valueOf(i), activity.getResources().getIdentifier(
                            "fs" + String.valueOf(i) + "_" + String.valueOf(MainActivity.guitarSampleSet), "raw", activity.
                                    getPackageName()),pUpp,gUpp);
                    addUpperSample("G" + String.valueOf(i), activity.getResources().getIdentifier(
                            "g" + String.valueOf(i) + "_" + String.valueOf(MainActivity.guitarSampleSet), "raw", activity.
                                    getPackageName()),pUpp,gUpp);
                    addUpperSample("G#" + String.valueOf(i), activity.getResources().getIdentifier(
                            "gs" + String.valueOf(i) + "_" + String.valueOf(MainActivity.guitarSampleSet), "raw", activity.
                                    getPackageName()),pUpp,gUpp);
                    addUpperSample("A" + String.valueOf(i), activity.getResources().getIdentifier(
                            "a" + String.valueOf(i) + "_" + String.valueOf(MainActivity.guitarSampleSet), "raw", activity.
                                    getPackageName()),pUpp,gUpp);
                    addUpperSample("A#" + String.valueOf(i), activity.getResources().getIdentifier(
                            "as" + String.valueOf(i) + "_" + String.valueOf(MainActivity.guitarSampleSet), "raw", activity.
                                    getPackageName()),pUpp,gUpp);
                    addUpperSample("B" + String.valueOf(i), activity.getResources().getIdentifier(
                            "b" + String.valueOf(i) + "_" + String.valueOf(MainActivity.guitarSampleSet), "raw", activity.
                                    getPackageName()),pUpp,gUpp);


                } catch (Exception e) {
                }
            }

        }


        if (loadDrums){

            MainActivity.drumNotes.clear();

            // The drum "P" entry uses a literal pitch of 0 and a gain of 1. Unlike the "P" entries
            // of the other groups, it reads no settings.
            addDrumSample("P", R.raw.padd,0,1f);


            // Each drum reads its own pitch and gain settings.
            addDrumSample("kick", R.raw.beating, MainActivity.kickPitch/90f,MainActivity.kickGain/100f);
            // Eleven named drums follow "P", so when every group loads fully the drum map covers
            // slots 162 to 173.
            addDrumSample("snare", R.raw.rush,MainActivity.snarePitch/90f,MainActivity.snareGain/100f);
            addDrumSample("hats", R.raw.hats,MainActivity.closedHatsPitch/90f,MainActivity.closedHatsGain/100f);
            addDrumSample("cymbal", R.raw.cymbal2,MainActivity.crashPitch/90f,MainActivity.crashGain/100f);
            addDrumSample("lowtom", R.raw.lowtom,MainActivity.tom1Pitch/90f,MainActivity.tom1Gain/100f);
            addDrumSample("midtom", R.raw.midtom,MainActivity.tom1Pitch/90f,MainActivity.tom1Gain/100f);
            addDrumSample("hightom", R.raw.hightom,MainActivity.tom2Pitch/90f,MainActivity.tom2Gain/100f);
            addDrumSample("hihatsopen", R.raw.hihatopen,MainActivity.openHatsPitch/90f,MainActivity.openHatsGain/100f);
            addDrumSample("hihatspedal", R.raw.hihatpedal,MainActivity.pedalHihatPitch/90f,MainActivity.pedalHihatGain/100f);
            addDrumSample("handclap", R.raw.clap,MainActivity.handclapPitch/90f, MainActivity.handclapGain/100f);
            addDrumSample("ride", R.raw.ride,MainActivity.ridePitch/90f,MainActivity.rideGain/100f);
        }

        // The String result carries nothing; onPostExecute receives this null and does not read
        // it.
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {

    }

    /**
     * Loads one sample into the current slot, applies its gain, maps the name in lowNotes and
     * advances loadIndex. If loadWavAsset throws, loaded keeps its initial true, so the method
     * then returns true. doInBackground ignores every return value.
     */
    boolean addLowSample(String name, int resourceId, float pitch, float gain) {
        boolean loaded = true;
        try {

            // The result of loadWavAsset only becomes the return value. The name is mapped and the
            // slot advanced even when it returns false. Only an exception leaves the name unmapped
            // and keeps the slot for the next sample.
            loaded = MainActivity.audioEngine.loadWavAsset(resourceId, loadIndex, pitch);
            // setGain targets the same slot that was just loaded. If setGain throws, the sample
            // stays in that slot, but the name is not mapped and the next sample is loaded into
            // the same slot.
            MainActivity.audioEngine.setGain(loadIndex,gain);
            // A repeated name would replace the earlier slot in the map. doInBackground avoids
            // this within a group because each note name includes its octave.
            MainActivity.lowNotes.put(name, loadIndex);
            loadIndex++;

        } catch (Exception e) {
        }

        return loaded;
    }

    /**
     * Same steps as addLowSample, but the mapping goes into drumNotes. Its keys are words such as
     * "kick" rather than note names.
     */
    boolean addDrumSample(String name, int resourceId, float pitch, float gain) {
        boolean loaded = true;
        try {

            loaded = MainActivity.audioEngine.loadWavAsset(resourceId, loadIndex, pitch);
            MainActivity.audioEngine.setGain(loadIndex,gain);
            MainActivity.drumNotes.put(name, loadIndex);
            loadIndex++;

        } catch (Exception e) {
        }

        return loaded;
    }

    /**
     * Same steps as addLowSample, with the mapping stored in upperNotes.
     */
    boolean addUpperSample(String name, int resourceId, float pitch, float gain) {
        boolean loaded = true;
        try {

            loaded = MainActivity.audioEngine.loadWavAsset(resourceId, loadIndex, pitch);
            MainActivity.audioEngine.setGain(loadIndex,gain);
            MainActivity.upperNotes.put(name, loadIndex);
            loadIndex++;

        } catch (Exception e) {
        }

        return loaded;
    }

    /**
     * Same steps as addLowSample, with the mapping stored in midNotes. Mid and upper both hold
     * keys such as "C4", and each points at a different slot because loadIndex is shared.
     */
    boolean addMidSample(String name, int resourceId, float pitch, float gain) {
        boolean loaded = true;
        try {

            loaded = MainActivity.audioEngine.loadWavAsset(resourceId, loadIndex, pitch);
            MainActivity.audioEngine.setGain(loadIndex,gain);
            MainActivity.midNotes.put(name, loadIndex);
            loadIndex++;

        } catch (Exception e) {
        }

        return loaded;
    }

    /**
     * Same steps as addLowSample, with the mapping stored in highNotes. This map also holds the
     * non-note "click", "click2" and "note" entries.
     */
    boolean addHighSample(String name, int resourceId, float pitch, float gain) {
        boolean loaded = true;
        try {

            loaded = MainActivity.audioEngine.loadWavAsset(resourceId, loadIndex, pitch);
            MainActivity.audioEngine.setGain(loadIndex,gain);
            MainActivity.highNotes.put(name, loadIndex);
            loadIndex++;

        } catch (Exception e) {
        }

        return loaded;
    }

    /**
     * Runs on the UI thread after doInBackground returns, so the flags change only after every
     * enabled group has gone through its loads. The flags are set first, so they still change if a
     * later line throws. The catch swallows such errors, for example a NullPointerException when
     * findViewById finds no label, and nothing propagates.
     */
    @Override
    protected void onPostExecute(String result) {
        try {
            isLoading = false;
            MainActivity.samplesLoaded = true;
            Toast.makeText(activity, activity.localizedResources.getString(R.string.loading_done), Toast.LENGTH_SHORT).show();
            TextView label = activity.findViewById(R.id.musicalnoteLabel);
            // Replaces the loading text with a fixed string rather than a localized resource.
            label.setText("\u00a9 Example Studio");
        }catch (Exception e){

        }
    }
}
