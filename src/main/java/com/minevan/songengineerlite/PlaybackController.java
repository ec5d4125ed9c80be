/*
 * Plays a composed song step by step on a background thread. It plays either every section from
 * startFrom on, or a single soloTrack, which can repeat in rounds with a recomposition between
 * them. runPlayback walks sections and phrases and calls playPhrase, which times each step from
 * the tempo, starts the enabled instruments and sleeps out the rest of the step. Messages sent
 * with publishUpdate arrive at handleMessage through handleProgress; handleMessage redraws the
 * section list, shows the current notes, finishes calibration or performs the recomposition a
 * hunting round waits for. State is shared with MainActivity through static fields such as song,
 * playingSection, tempo and the calibration values.
 */
package com.minevan.songengineerlite;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import tasks.BackgroundTask;

class PlaybackController extends BackgroundTask {
    private MainActivity activity=null;
    /**
     * Set by cancelPlayback and checked before each section, each hunting round, each second of
     * the hunting wait and each step in playPhrase, so a stop takes effect at the next such point.
     */
    boolean cancelled = false;
    /**
     * When true, runPlayback plays only soloTrack, and restoreButtons starts no further loop.
     */
    boolean singleTrack = false;
    ElementTrack soloTrack = null;
    /**
     * Index of the first section to play; earlier sections still advance playingSection but are
     * skipped.
     */
    int startFrom = 0;
    boolean isPlaying=false;
    /**
     * Together with singleTrack, this turns playback into rounds, and each round after the first
     * recomposes soloTrack before playing again; it also makes playPhrase repeat a streamed phrase
     * huntRepeatCount times.
     */
    boolean melodyHunting = false;
    /**
     * Tells handleMessage what to recompose in a hunting round: a negative value regenerates the
     * whole section, 10 resets tracks 0 to 3, and any other value recomposes that one track.
     */
    int huntedTrack = -1;
    /**
     * Counts the steps played while MainActivity.calibrating is set; beginPlayback resets it to
     * zero.
     */
    int calibrateCount = 0;
    /**
     * Sum of the first 16 step deviations; divided by 16 it gives the timing correction.
     */
    int calibrateTotal = 0;
    /**
     * Start time of the current step for calibration; it is reset after each calibrated step, so a
     * deviation measures one step and not the whole phrase.
     */
    Long phraseStart = System.currentTimeMillis();
    Long now = System.currentTimeMillis();
    int calibrateDeviation = 0;

    @Override
    protected String runPlayback() {
        try {

            // Raises this thread's Android scheduling priority (negative values are higher) so
            // other threads disturb step timing less; if this fails, playback continues at normal
            // priority.
            android.os.Process.setThreadPriority(-18);
        } catch (Exception e) {
        }
        try {
        if (!this.singleTrack) {
            MainActivity.playingSection = -1;
            for (ElementTrack section : MainActivity.song.sections) {
                if (cancelled) break;
                // playingSection is pre-incremented, so after the -1 reset it equals this
                // section's index starting at 0. For example, with startFrom 2, sections 0 and 1
                // are marked not dirty and skipped.
                if (++MainActivity.playingSection < startFrom) {
                    section.dirty = false;
                    publishUpdate(new String[0]);
                    continue;
                }
                section.dirty=true;
                // An empty update makes handleMessage redraw the section list, so the list
                // reflects the new dirty flag and playingSection.
                publishUpdate(new String[0]);
                for (Phrase s : (ArrayList<Phrase>) section.phrases) {
                    playPhrase(s, false);
                }
                section.dirty=false;
            }
            // Reset to -1 after the last section or after a stop, followed by a final redraw.
            MainActivity.playingSection = -1;
            publishUpdate(new String[0]);

        } else {
            soloTrack.dirty=true;

            if (!this.melodyHunting) {
                for (Phrase phrase : (ArrayList<Phrase>) soloTrack.phrases)
                    playPhrase(phrase, false);
            } else
                for (int round = 1; round <= MainActivity.repeatCount; round++) {
                    if (cancelled) break;
                    // Round 1 plays the current phrases. Each later round first disables soloTrack
                    // and asks the UI thread, through a melodyhunt update, to recompose it;
                    // handleMessage sets enabled back to true when it finishes.
                    if (melodyHunting && round > 1) {
                        soloTrack.enabled = false;
                        publishUpdate(new String[]{"melodyhunt", String.valueOf(huntedTrack), ""});
                        // wait up to 20 seconds for the recomposed section, or until a stop
                        for (int i = 0; i < 20; i++) {
                            if (soloTrack.enabled || cancelled) break;
                            SystemClock.sleep(1000);
                        }

                    }
                    // soloTrack is read again here because handleMessage may have pointed it at
                    // another section object; if the wait ran out, whatever phrases soloTrack
                    // holds now are played.
                    for (Phrase phrase : (ArrayList<Phrase>) soloTrack.phrases)
                        playPhrase(phrase, true);
                }

            // Clears dirty on whichever section soloTrack refers to at this point.
            soloTrack.dirty=false;
        }
        }catch (Exception e){
        }
        return null;
    }

    @Override
    protected void cancelPlayback() {
        // Only sets flags; the playing thread sees cancelled at its next check, and playPhrase
        // then releases the notes.
        cancelled = true;
        isPlaying = false;
        melodyHunting = false;
    }

    @Override
    protected void restoreButtons() {
        Button playbutton = activity.findViewById(R.id.playbutton);
        playbutton.setEnabled(true);
        playbutton.setText(activity.localizedResources.getString(R.string.playSong));
        ((Button) activity.findViewById(R.id.compose)).setText(MainActivity.playLabel);
        isPlaying = false;
        melodyHunting = false;
        // Clearing the playing section and the list selection, then invalidating, removes any
        // highlight of the last played section.
        MainActivity.playingSection = -1;
        MainActivity.partAdapter.selectedPosition = -1;
        MainActivity.partListView.invalidateViews();
        // After this, soloTrack is null, so a later single-track run needs it set again first.
        soloTrack=null;
        try {
            activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Looping decrements loopsLeft and, while it stays above zero, calls surpriseSong or
            // composeSong according to mode. For example, loopsLeft 3 calls it again after the
            // first two ends but not after the third. Single-track runs never loop.
            if (MainActivity.loopPlayback && !singleTrack) {
                if (activity.mode.equals("surprise"))
                    if (--MainActivity.loopsLeft > 0) activity.surpriseSong(false);
                if (activity.mode.equals("compose"))
                    if (--MainActivity.loopsLeft > 0) activity.composeSong(false);
            }


        } catch (Exception e) {
        }
    }

    @Override
    protected void beginPlayback() {
        try {

            // Keeps the display awake during playback; restoreButtons clears the same flag.
            activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            isPlaying = true;
            if (MainActivity.loopPlayback && !singleTrack)
                Toast.makeText(activity, activity.localizedResources.getString(R.string.playingLoop) + ": " + String.valueOf(MainActivity.loopsLeft) + " " + activity.localizedResources.getString(R.string.times), Toast.LENGTH_SHORT).show();

            // Resets calibrateCount so that the 16-step average in playPhrase starts fresh.
            if (MainActivity.calibrating) {
                calibrateCount = 0;
                Toast.makeText(activity, "Calibration is running. Please wait...", Toast.LENGTH_SHORT).show();

            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void handleProgress(Object[] values) {

        // Every publishUpdate call here passes a String array, so the cast to String[] holds.
        handleMessage((String[]) values);

    }

    /**
     * Handles each progress message on the UI side according to its first element: melodyhunt,
     * calibrate and calibrateno by name, an empty array as a list redraw, and any 5-element array
     * as the current notes. Any exception, such as a bad number or a missing view, is swallowed.
     */
    protected void handleMessage(String... values) {
        try {
            if (values.length > 0 && values[0].equals("melodyhunt")) {
                int trackIndex = Integer.parseInt(values[1]);

                // Skipped once hunting has stopped, so a late message recomposes nothing and
                // soloTrack stays disabled.
                if (MainActivity.song != null && melodyHunting) {
                    String toastMessage;
                    if (trackIndex < 0) {
                        MainActivity.song.regenerateSection(soloTrack.sectionType, false);
                        toastMessage = soloTrack.sectionType + " " + activity.localizedResources.getString(R.string.isRecomposed);
                    } else if (trackIndex == 10) {
                        // recompose every track of all sections of this type
                        MainActivity.song.resetTrack(soloTrack.sectionType, 0, false);
                        MainActivity.song.resetTrack(soloTrack.sectionType, 1, false);
                        MainActivity.song.resetTrack(soloTrack.sectionType, 2, false);
                        MainActivity.song.resetTrack(soloTrack.sectionType, 3, false);
                        toastMessage = "All " + soloTrack.sectionType + " " + activity.localizedResources.getString(R.string.areRecomposed);
                    } else {
                        MainActivity.song.recomposeTrack(soloTrack.sectionType, trackIndex, false);
                        String trackName = "";
                        // These names are used in the toast; an index outside 0 to 4 leaves the
                        // name empty.
                        if (trackIndex == 1) trackName = "BASS";
                        if (trackIndex == 2) trackName = "LEAD";
                        if (trackIndex == 3) trackName = "GUITAR";
                        if (trackIndex == 0) trackName = "PIANO";
                        if (trackIndex == 4) trackName = "DRUMS";

                        toastMessage=soloTrack.sectionType + " " + trackName + " " + activity.localizedResources.getString(R.string.isRecomposed);
                    }


                    Toast.makeText(activity,toastMessage, Toast.LENGTH_SHORT).show();

                    // soloTrack is re-pointed to the first section in the song with the same
                    // sectionType, so playback continues with the song's current object for that
                    // type; if none matches, the old object is kept.
                    for (ElementTrack section : MainActivity.song.sections) {
                        if (soloTrack.sectionType.equals(section.sectionType)) {
                            soloTrack = section;
                            break;
                        }
                    }
                    // This is the signal that the hunting wait in runPlayback polls for.
                    soloTrack.enabled = true;

                }
                return;
            }

            // Calibration ended with an accepted value, which playPhrase has already saved; the
            // timing view shows a positive correction and hides itself when the correction is
            // zero.
            if (values.length > 0 && values[0].equals("calibrate")) {
                TextView tv = activity.findViewById(R.id.timingView);
                if (MainActivity.timingCorrection > 0) {
                    tv.setText("Timing correction: " + String.valueOf(MainActivity.timingCorrection) + " ms");
                    tv.setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.GONE);
                }
                activity.Play(null);
                Toast.makeText(activity, "Calibration finished. Timing correction set to " + values[1] + "ms" + "\nThe app is ready to start." , Toast.LENGTH_LONG).show();
                return;
            }
            // The same display update for a rejected measurement; timingCorrection keeps its
            // earlier value.
            if (values.length > 0 && values[0].equals("calibrateno")) {
                TextView tv = activity.findViewById(R.id.timingView);
                if (MainActivity.timingCorrection > 0) {
                    tv.setText("Timing correction: " + String.valueOf(MainActivity.timingCorrection) + " ms");
                    tv.setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.GONE);
                }
                activity.Play(null);
                Toast.makeText(activity, "Calibration is unsuccessfull. Please try again.", Toast.LENGTH_LONG).show();
                return;
            }
            if (values.length == 0) {
                MainActivity.partListView.invalidateViews();
                return;
            }
            // The notes update from playPhrase: fields 1 to 4 are the chord, vocal, bass and
            // guitar-plus-drum texts, each shown after one of the four localized labels in order.
            if (values.length == 5) {
                TextView tv = activity.findViewById(R.id.trackLeft);


                tv.setText(activity.localizedResources.getString(R.string.recomposed) + ": " + values[1] + "\n" + activity.localizedResources.getString(R.string.muted) + ": " + values[2] + "\n" + activity.localizedResources.getString(R.string.text) + ": " + values[3] + "\n" + activity.localizedResources.getString(R.string.notes) + ": " + values[4]);
            }
        } catch (Exception e) {
        }

    }


    public PlaybackController(MainActivity act) {
        super(act);
        activity = act;

    }

    /**
     * Plays one phrase streamTimes times on the calling thread, one step for each space-separated
     * token of the harmony text. Each step starts the tracks, publishes the step's notes, sleeps
     * so the step lasts about tick ms, and feeds calibration if it is running. Afterwards it
     * releases held notes and stops every stream the tracks list.
     */
    public void playPhrase(Phrase phrase, boolean stream) {


        phraseStart = System.currentTimeMillis();
        Long stepStart = System.currentTimeMillis();
        // In normal playback a phrase plays once; in stream mode it repeats repeatCount times, or
        // huntRepeatCount while hunting.
        int streamTimes = 1;
        if (stream) {
            streamTimes = MainActivity.repeatCount;
            if (melodyHunting) streamTimes = MainActivity.huntRepeatCount;
        }


        // A rising value passed to each step's sound starts, with tracks in phrase.tracks given 20
        // less; it wraps back to 100 after 1,000,000 so it stays positive.
        int priority = 100;

        for (int j = 0; j < streamTimes; j++) {
            // The harmony track's text sets the step count, and the other tracks are indexed by
            // the same step; a shorter text makes that lookup throw, which skips the notes update
            // for that step.
            for (int i = 0; i < phrase.harmonyTrack.harmonyText.split(" ").length; i++) {
                if (cancelled) {
                    if (MainActivity.releaseOnStop) {
                        try {
                            if (activity.vocalEnabled)
                                phrase.vocalTrack.releaseMidiNotes();
                            if (activity.guitarEnabled)
                                phrase.guitarTrack.releaseMidiNotes();
                            if (activity.bassEnabled)
                                phrase.bassTrack.releaseMidiNotes();
                            if (activity.harmonyEnabled)
                                phrase.harmonyTrack.releaseMidiNotes();
                            if (activity.drumKitEnabled)
                                phrase.harmonyTrack.stopAllNotes();
                        } catch (Exception e) {
                        }

                    }
                    // Setting j to streamTimes and breaking leaves both loops, so no further
                    // repeat of the phrase starts after a stop.
                    j = streamTimes;
                    break;
                }
                priority++;
                if (priority > 1000000) priority = 100;
                try {
                    // Step length in ms. At tempo 120 a quarter note is 0.5 s; with stepsPerBar 4
                    // this gives 4000 / 4 * 0.5 = 500 ms per step.
                    double qnoteLength = 60.0 / MainActivity.tempo;
                    int tick = (int) (4000 / MainActivity.stepsPerBar * qnoteLength);
                    // Swing alternates long and short steps. With tick 500, even steps get 666 ms
                    // and odd steps 333 ms because of integer division; reverse swing swaps them,
                    // and swing wins if both are set.
                    if (MainActivity.swing || MainActivity.reverseSwing) {
                        if (MainActivity.swing) {
                            if (i % 2 == 0) tick = tick * 4 / 3;
                            else
                                tick = tick * 2 / 3;
                        } else if (MainActivity.reverseSwing) {
                            if (i % 2 != 0) tick = tick * 4 / 3;
                            else
                                tick = tick * 2 / 3;
                        }
                    }
                    String selectedVocal = "";
                    String selectedBass = "";
                    String selectedChord = "";
                    String selectedNote = "";
                    String selectedDrum = "";
                    try {
                        selectedVocal = phrase.vocalTrack.melodyText.split(" ")[i].trim();
                        selectedBass = phrase.bassTrack.melodyText.split(" ")[i].trim();
                        selectedChord = phrase.harmonyTrack.melodyText.split(" ")[i].trim();
                        selectedNote = phrase.guitarTrack.melodyText.split(" ")[i].trim();
                        selectedDrum = phrase.guitarTrack.melodyTextAlt.split(" ")[i].trim();
                        try {
                            // Sends the five-element notes message that handleMessage displays; P
                            // and - characters are stripped from the drum token.
                            publishUpdate(new String[]{"notes", selectedChord, selectedVocal, selectedBass, selectedNote + "  " + selectedDrum.replace("P", "").replace("-", "")});
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {

                    }

                    try {
                        // Tracks in phrase.tracks start only when drumKitEnabled is set, and they
                        // start before the four voices below.
                        for (InstrumentTrack track : (ArrayList<InstrumentTrack>) phrase.tracks) {
                            try {
                                if (activity.drumKitEnabled) {
                                    final int step = i;
                                    final int stepPriority = priority;
                                    // With SoundPool and no sync, each track starts in its own
                                    // thread, so one slow track delays neither the others nor the
                                    // tick. step/stepPriority are final copies for the anonymous class.
                                    // Otherwise the start runs inline, and its time is counted in
                                    // dif.
                                    if (MainActivity.useSoundPool && !MainActivity.syncPlayback) {

                                        new Thread(new Runnable() {
                                            public void run() {

                                                track.startNote(step, stepPriority - 20);

                                            }
                                        }).start();
                                    } else
                                        track.startNote(i, priority - 20);
                                }
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {
                    }


                    try {
                        if (activity.vocalEnabled) {
                            final int step = i;
                            final int stepPriority = priority;
                            // Without SoundPool, generateSounds runs inline; with SoundPool it
                            // runs inline only when syncPlayback is set and otherwise on its own
                            // thread. The guitar, bass and harmony blocks below follow the same
                            // rule.
                            if (!MainActivity.useSoundPool)
                                phrase.vocalTrack.generateSounds(false, i, priority);
                            else {
                                if (!MainActivity.syncPlayback) {
                                    new Thread(new Runnable() {
                                        public void run() {
                                            phrase.vocalTrack.generateSounds(false, step, stepPriority);
                                        }
                                    }).start();
                                } else
                                    phrase.vocalTrack.generateSounds(false, i, priority);
                            }
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (activity.guitarEnabled) {
                            final int step = i;
                            final int stepPriority = priority;
                            if (!MainActivity.useSoundPool)
                                phrase.guitarTrack.generateSounds(false, i, priority);
                            else {
                                if (!MainActivity.syncPlayback) {
                                    new Thread(new Runnable() {
                                        public void run() {
                                            phrase.guitarTrack.generateSounds(false, step, stepPriority);
                                        }
                                    }).start();
                                } else
                                    phrase.guitarTrack.generateSounds(false, i, priority);
                            }
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (activity.bassEnabled) {
                            final int step = i;
                            final int stepPriority = priority;
                            if (!MainActivity.useSoundPool)
                                phrase.bassTrack.generateSounds(false, i, priority);
                            else {
                                if (!MainActivity.syncPlayback) {
                                    new Thread(new Runnable() {
                                        public void run() {
                                            phrase.bassTrack.generateSounds(false, step, stepPriority);
                                        }
                                    }).start();
                                } else
                                    phrase.bassTrack.generateSounds(false, i, priority);
                            }
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (activity.harmonyEnabled) {
                            final int step = i;
                            final int stepPriority = priority;
                            if (!MainActivity.useSoundPool)
                                phrase.harmonyTrack.generateSounds(false, i, priority);
                            else {
                                if (!MainActivity.syncPlayback) {
                                    new Thread(new Runnable() {
                                        public void run() {
                                            phrase.harmonyTrack.generateSounds(false, step, stepPriority);
                                        }
                                    }).start();
                                } else
                                    phrase.harmonyTrack.generateSounds(false, i, priority);
                            }
                        }
                    } catch (Exception e) {
                    }
                    try {
                        Long stepEnd = System.currentTimeMillis();

                        // dif is the time spent since stepStart, including any inline sound
                        // starts. With tick 500, dif 30 and timingCorrection 20, the thread sleeps
                        // 450 ms; an overrun gives a 1 ms sleep instead of a negative one.
                        int dif = (int) (stepEnd - stepStart);
                        int waitingTime = tick - (dif + MainActivity.timingCorrection);
                        if (waitingTime < 0) waitingTime = 1;
                        SystemClock.sleep(waitingTime);
                    } catch (Exception e) {
                    }
                    try {
                        if (MainActivity.calibrating) {
                            calibrateCount++;
                            Long stepEnd = System.currentTimeMillis();
                            now = stepEnd;
                            // stepEnd minus phraseStart is the real length of this step, so the
                            // deviation is how far it overran tick.
                            calibrateDeviation = (int) (stepEnd - phraseStart) - tick;
                            // the correction is the average deviation of the first 16 ticks
                            if (calibrateCount <= 16) calibrateTotal += calibrateDeviation;
                            else {
                                MainActivity.calibrating = false;
                            }
                            if (calibrateCount == 16) {
                                int correction = calibrateTotal / 16;
                                // A correction is kept only if it is 0 to 279 ms. For example, a
                                // total of 800 over 16 steps gives 50, which is stored in memory
                                // and in the default shared preferences, with the calibrate
                                // preference turned off.
                                if (correction >= 0 && correction < 280) {
                                    MainActivity.timingCorrection = correction;
                                    MainActivity.calibrating = false;
                                    SharedPreferences myprefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                                    SharedPreferences.Editor editor = myprefs.edit();
                                    editor.putString("timingcorrection", String.valueOf(correction));
                                    editor.putBoolean("calibrate", false);
                                    editor.commit();
                                    publishUpdate(new String[]{"calibrate", String.valueOf(correction)});
                                } else {
                                    MainActivity.calibrating = false;
                                    publishUpdate(new String[]{"calibrateno", String.valueOf(correction)});
                                }
                            }
                            phraseStart = System.currentTimeMillis();
                        }
                    } catch (Exception e) {
                    }
                    // Reset after the sleep, so the next step's dif counts only that step's own
                    // work.
                    stepStart = System.currentTimeMillis();
                } catch (Exception e) {
                }
            }
        }


        // After the phrase, stop every stream each track still lists and end its held MIDI notes.
        // The native engine skips negative ids; SoundPool gets every id. Each stop has its own
        // try, so one failure does not skip the rest.
        try {
            phrase.vocalTrack.releaseMidiNotes();
            phrase.guitarTrack.releaseMidiNotes();
            phrase.bassTrack.releaseMidiNotes();
            phrase.harmonyTrack.releaseMidiNotes();
            for (int s : phrase.vocalTrack.activeStreamIds) {
                try {
                    if (!MainActivity.useSoundPool) {
                        if (s >= 0)
                            MainActivity.audioEngine.stop(s);
                    } else
                        phrase.vocalTrack.soundPool.stop(s);
                } catch (Exception e) {
                }
            }
            for (int s : phrase.guitarTrack.activeStreamIds) {
                try {
                    if (!MainActivity.useSoundPool) {
                        if (s >= 0)
                            MainActivity.audioEngine.stop(s);
                    } else
                        phrase.guitarTrack.soundPool.stop(s);
                } catch (Exception e) {
                }
            }
            for (int s : phrase.bassTrack.activeStreamIds) {
                try {
                    if (!MainActivity.useSoundPool) {
                        if (s >= 0)
                            MainActivity.audioEngine.stop(s);
                    } else
                        phrase.bassTrack.soundPool.stop(s);
                } catch (Exception e) {
                }
            }
            for (int s : phrase.harmonyTrack.activeStreamIds) {
                try {
                    if (!MainActivity.useSoundPool) {
                        if (s >= 0)
                            MainActivity.audioEngine.stop(s);
                    } else
                        phrase.harmonyTrack.soundPool.stop(s);
                } catch (Exception e) {
                }
            }

            // Streams of phrase.tracks are stopped through each track's own SoundPool, the same
            // way as the four voices above.
            for (InstrumentTrack track : (ArrayList<InstrumentTrack>) phrase.tracks) {
                for (int s : track.activeStreamIds) {
                    try {
                        if (!MainActivity.useSoundPool) {
                            if (s >= 0)
                                MainActivity.audioEngine.stop(s);
                        } else
                            track.soundPool.stop(s);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }



    }


}
