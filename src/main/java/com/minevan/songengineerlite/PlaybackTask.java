/*
 * Plays the edit screen's pattern as a background task: runPlayback calls playPattern, which steps
 * through EditPartActivity.beatCount beats per pass for up to 20 passes. On each beat it sounds
 * the enabled harmony, melody and drum tracks and then sleeps out the rest of the beat. Each beat
 * index is published as progress, and handleProgress hands it to handleMessage, which highlights
 * that row and restores the previous one. The loop and the cancel and restore callbacks share the
 * cancelled and playing flags. While calibration is on, the loop measures eight beats and stores
 * their average lag as the timing correction.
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

/**
 * Background loop that plays the visible song part one beat at a time.
 */
class PlaybackTask extends BackgroundTask {

    /**
     * Screen whose views, melody hunt flags and preferences the loop and handleMessage use; it is
     * set only by the constructor.
     */
    private EditPartActivity activity = null;
    /**
     * Set by cancelPlayback and checked before each beat; once set, the current pass ends and the
     * outer bound drops to 1, so no later pass starts.
     */
    boolean cancelled = false;
    int slotCount = 0;
    /**
     * Number of beats measured while calibrating.
     */
    int calibrationCount = 0;
    /**
     * Sum of the lag values of the first eight calibrated beats.
     */
    int calibrationTotal = 0;
    boolean playing = false;
    /**
     * Time after the previous beat's sleep and calibration step, used as the start of each lag
     * measurement; it is first set when the task is constructed.
     */
    Long previousTickTime = java.lang.System.currentTimeMillis();
    Long lastTickTime = java.lang.System.currentTimeMillis();
    /**
     * Lag of the latest calibrated beat: the measured interval between ticks minus the planned
     * delay.
     */
    int lastDelay = 0;

    @Override
    protected String runPlayback() {
        try
        {
            // Passing true runs the full 20 passes; exceptions that escape playPattern end
            // playback silently.
            playPattern(true);
        }catch (Exception e){ }
        return null;
    }
    
    @Override
    protected void cancelPlayback()
    {
        // Clearing playing here as well lets other code see at once that playback is stopping,
        // before the loop reaches its next cancelled check.
        cancelled = true;playing = false;
    }

    @Override
    protected void restoreButtons()
    {
        ((Button)activity.findViewById(R.id.playPartButton)).setText(MainActivity.playLabel);playing = false;
    }

    @Override
    protected void beginPlayback()
    {
        playing = true;
    }

    @Override
    protected void handleProgress(Object[] values)
    {
        // The cast holds because every publishUpdate call in playPattern passes a String array.
        handleMessage((String[])values);
    }
    
    //Main loop of the playing the patterns
    public void playPattern(boolean play) {
        // Start of the current beat. The elapsed time measured at the end of the beat covers sound
        // dispatch from this point on.
        Long beatStart = java.lang.System.currentTimeMillis();
                Long beatEnd=0L;
                // Rises by one per beat and wraps back to 100 after passing 1000000; each track's
                // sound call receives it.
                int priority=100;
                // With play false, only one pass is run.
                int from = 0;int to = 20;if(!play){to = 1;}
        for (int i=from;i<to;i++)
        {
            if(i>0)
            {
                // From the second pass on, every melodyHuntInterval passes sends one request,
                // chosen in the order surprise me, compose, harmony. For example, an interval of 4
                // fires on passes 4, 8, 12 and 16.
                if(i%activity.melodyHuntInterval == 0&&activity.melodyHuntEnabled)
                {
                    if(activity.melodyHuntSurpriseMe)
                    {
                        publishUpdate(new String[]{"melodyhuntsurpriseme","",""});
                    }else if(activity.melodyHuntAutoCompose||activity.melodyHuntCompose)
                    {
                        publishUpdate(new String[]{"melodyhuntautocompose","",""});
                    }else if(activity.melodyHuntHarmony)
                    {
                        publishUpdate(new String[]{"melodyhuntharmony","",""});
                    }
                }
            }
            
            for (int j=0;j<EditPartActivity.beatCount;j++)
            {
                if (cancelled) {to=1;break;}
                
                try {
                    // A numeric value is what handleMessage treats as a beat to highlight.
                    publishUpdate(new String[]{String.valueOf(j)});
                    
                    priority++;
                    if(priority>1000000){priority=100;}
                    
                    int quarterBeatDuration = 4000 / MainActivity.stepsPerBar;
                                        
                    //Tempo of the loop
                    int tempo = MainActivity.tempo;
                    // One beat lasts 60/tempo of a quarter-beat length of 4000/stepsPerBar ms.
                    // For example, tempo 120 with stepsPerBar 4 gives 1000 ms and a delay of 500
                    // ms. The inner division is integer, so stepsPerBar 3 gives 1333.
                    int delay = (int)(60.0 / tempo * quarterBeatDuration);
                    
                    // Swing lengthens even beats to 4/3 and shortens odd beats to 2/3, so a pair
                    // still lasts about two delays. For example, 500 becomes 666 and 333. Reverse
                    // swing swaps the two, and swing wins if both are set.
                    if(MainActivity.swing || MainActivity.reverseSwing)
                        {
                        if(MainActivity.swing)
                        {
                            if(j % 2 == 0)
                            {
                                delay = delay*4/3;
                            }else{
                                delay = delay*2/3;
                            }
                        }else if(MainActivity.reverseSwing)
                        {
                            if(j % 2 != 0)
                            {
                                delay = delay*4/3;
                            }else{
                                delay = delay*2/3;
                            }
                        }
                    }
                    
                    try
                    {
                    // Each enabled harmony track is sounded for beat j. With SoundPool, each call
                    // runs on its own new thread, so the loop does not wait for it.
                    for (final InstrumentTrack part : EditPartActivity.harmonyInstruments) {
                        // As with the drums, a failing track does not stop the remaining tracks.
                        try
                        {
                        if (part.trackRow.on) {
                            if (!MainActivity.useSoundPool) {
                                part.generateSounds(true,j,priority);
                            } else {
                                final int step=j;final int stepPriority=priority;
                                new Thread(new Runnable() {
                                    public void run() {
                                        part.generateSounds(true,step,stepPriority);
                                    }
                                }).start();
                            }

                        }
                        }
                        catch (Exception e) {
                        }

                    }
                    }catch (Exception e) {
                    }

                    try
                    {
                    // Melody tracks have no try per track, so an exception skips the remaining
                    // melody tracks for this beat, while the drums below still play.
                    for (final InstrumentTrack part : EditPartActivity.melodyInstruments) {
                        if (part.trackRow.on) {
                            if (!MainActivity.useSoundPool) {
                                part.generateSounds(true,j,priority);
                            } else {
                                final int step=j;final int stepPriority=priority;
                                new Thread(new Runnable() {
                                    public void run() {
                                        part.generateSounds(true,step,stepPriority);
                                    }
                                }).start();
                            }
                        }
                    }
                    } catch (Exception e) {
                    }

                    try
                    {
                    // Drum tracks trigger hits with playDrumHit instead of generateSounds, using
                    // the same choice between a direct call and a thread.
                    for (final InstrumentTrack part : EditPartActivity.drumInstruments) {
                        try
                        {
                            if (part.trackRow.on) {
                                if (!MainActivity.useSoundPool) {
                                    part.playDrumHit(j,priority);
                                } else {
                                    final int step=j;final int stepPriority=priority;
                                    new Thread(new Runnable() {
                                        public void run() {
                                            part.playDrumHit(step,stepPriority);
                                        }
                                    }).start();
                                }
                            }
                        }
                    catch (Exception e) {
                    }

                    }
                    } catch (Exception e) {
                    }

                    // Taken after dispatch. With SoundPool, the spawned threads may still be
                    // running at this point.
                    beatEnd = java.lang.System.currentTimeMillis();
                    try
                    {
                        int passedInDelay = (int)(beatEnd-beatStart);
                        int correction = EditPartActivity.timingCorrectionMs;
                        if(j == EditPartActivity.beatCount-1){correction+=EditPartActivity.timingCorrectionCycleMs;}
                        // Sleep for what is left of the beat after the time spent since beatStart, which
                        // includes sound dispatch. Subtract the measured correction, plus the
                        // cycle correction on the last beat of the pattern. For example, with
                        // delay 500, 40 ms elapsed and a correction of 20, it sleeps 440 ms. A
                        // negative result is clamped to 1 ms.
                        int sleepTime = delay-passedInDelay-correction;
                        if(sleepTime <0){sleepTime=1;}
                        android.os.SystemClock.sleep(sleepTime);
                    } catch (Exception e) {
                    }

                    try
                    {
                    // Calibration compares each tick's real spacing with the planned delay.
                    if(EditPartActivity.calibrateEdit)
                    {
                        calibrationCount++;
                        lastTickTime = java.lang.System.currentTimeMillis();
                        // For example, ticks 530 ms apart with a delay of 500 give a lag of 30.
                        lastDelay = (int)(lastTickTime-previousTickTime)-delay;
                        // Only the first eight lags are summed; a count above eight only turns
                        // calibration off.
                        if(calibrationCount <=8)
                        {
                            calibrationTotal += lastDelay;
                        }else
                        {
                            EditPartActivity.calibrateEdit = false;
                        }
                        if(calibrationCount == 8){
                            // Integer average of the eight lags; a total of 160 gives 20. A value
                            // from 0 to 279 is saved both in memory and in the preferences as a
                            // string, and the result is reported. Any other value is dropped and
                            // reported as a failure.
                            int corr = calibrationTotal/8;
                            if(corr >=0 &&corr<280)
                            {
                                EditPartActivity.timingCorrectionMs = corr;
                                EditPartActivity.calibrateEdit = false;
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("timingcorrectionedit2", String.valueOf(corr));
                                editor.putBoolean("calibrateedit", false);
                                // commit writes the preferences synchronously on this background
                                // loop.
                                editor.commit();
                                publishUpdate(new String[]{"calibrate",String.valueOf(corr)});
                            }else
                            {
                                EditPartActivity.calibrateEdit = false;
                                publishUpdate(new String[]{"calibrateno",String.valueOf(corr)});
                            }
                        }
                        // Taken after the calibration work, so the next lag is measured from this
                        // point.
                        previousTickTime = java.lang.System.currentTimeMillis();
                    }
                    }catch(Exception ex){}
                    // The next beat's elapsed time starts here, after the sleep and calibration.
                    beatStart = java.lang.System.currentTimeMillis();
                }
                catch(Exception e)
                {
                }
            }
        }
        // After the loop, stops every active harmony and melody stream through the engine that
        // played it and ends their held MIDI notes. Drum streams are not stopped here.
        try
        {
            for (InstrumentTrack part : EditPartActivity.harmonyInstruments) {
                    part.releaseMidiNotes();
                    // Each stream id is stopped through the engine selected by useSoundPool when
                    // playback ends. A failed stop skips only that stream.
                    for (final int softStreamID : part.activeStreamIds) {
                        try
                        {
                            if (!MainActivity.useSoundPool) {
                                MainActivity.audioEngine.stop(softStreamID);
                            } else {
                                part.soundPool.stop(softStreamID);
                            }
                        }
                        catch (Exception e) {
                        }
                    }
                }
            for (InstrumentTrack part : EditPartActivity.melodyInstruments) {
                    part.releaseMidiNotes();
                    for (final int softStreamID : part.activeStreamIds) {
                        try
                        {
                            if (!MainActivity.useSoundPool) {
                                MainActivity.audioEngine.stop(softStreamID);
                            } else {
                                part.soundPool.stop(softStreamID);
                            }
                        }
                        catch (Exception e) {
                        }
                    }
                }
        } catch (Exception e) {
        }
    }
    /**
     * values[0] is either an action name or a beat index. For "calibrate" and "calibrateno", values[1] holds
     * the averaged correction in ms.
     */
    protected void handleMessage(String... values)
    {
        // The compose and harmony actions need no work here, so they return before the row update.
        if(values[0].equals("melodyhuntautocompose"))
        {
            return;
        }else if(values[0].equals("melodyhuntharmony"))
        {
            return;
        }else if(values[0].equals("calibrate"))
        {
            try
            {
                TextView timingText = activity.findViewById(R.id.timing_correction_text_edit);
                // The correction text is shown only when the stored correction is positive; a zero
                // correction hides it.
                if(EditPartActivity.timingCorrectionMs > 0)
                {
                    timingText.setVisibility(View.VISIBLE);
                    timingText.setText("Timing correction: " + String.valueOf(EditPartActivity.timingCorrectionMs) + "ms, " + String.valueOf(EditPartActivity.timingCorrectionCycleMs) + "ms");
                }else
                {
                    timingText.setVisibility(View.GONE);
                }                             
                Toast toast = Toast.makeText(activity, "Calibration finished. Timing correction set to " + values[1] + "ms\nThe app is ready to play.", Toast.LENGTH_LONG);
                // Playback is triggered again right after a successful calibration, and the toast
                // is shown afterwards.
                activity.PlaySoundPart(null);
                toast.show();
               
            }catch (Exception e) {
            }
            return;
        }
        else if(values[0].equals("calibrateno"))
        {
            try
            {
                TextView timingText = activity.findViewById(R.id.timing_correction_text_edit);
                // The failure path refreshes the same correction text, so it still shows the
                // earlier value that was kept.
                if(EditPartActivity.timingCorrectionMs > 0)
                {
                    timingText.setVisibility(View.VISIBLE);
                    timingText.setText("Timing correction: " + String.valueOf(EditPartActivity.timingCorrectionMs) + "ms, " + String.valueOf(EditPartActivity.timingCorrectionCycleMs) + "ms");
                }else
                {
                    timingText.setVisibility(View.GONE);
                }
                Toast toast = Toast.makeText(activity, "Calibration is unsuccessfull. Please try again.", Toast.LENGTH_LONG);
                // Playback is also triggered again after a failed calibration.
                activity.PlaySoundPart(null);
                toast.show();

            }catch (Exception e) {
            }
            return;
        }
                    
        try
        {
            if(values[0].equals("-"))
                {
                }
        } catch (Exception e) {
        }
        try
        {
            // Highlights the current beat row in every instrument. A non-numeric values[0] throws, and
            // the catch absorbs it.
            for (InstrumentTrack part : EditPartActivity.instruments) {
                part.rowViews.get(Integer.valueOf(values[0])).highlightError();
            }
        } catch (Exception e) {
        }
        try
        {
            // A non-numeric action such as "melodyhuntsurpriseme" throws here too, and the catch
            // ends the loop without changing any row.
            for (InstrumentTrack part : EditPartActivity.instruments) {
                // Restores the previous row. On row 0 the pattern has wrapped around, so the
                // previous row is the last row.
                if(Integer.valueOf(values[0]) > 0){part.rowViews.get(Integer.valueOf(values[0])-1).applyBackground();}
                if(Integer.valueOf(values[0]) == 0){part.rowViews.get(part.rowViews.size()-1).applyBackground();}
            }
        } catch (Exception e) {
        }

    }

    /**
     * Passes the activity to BackgroundTask and keeps its own reference for view lookups, the
     * melody hunt flags and preference writes.
     */
    public PlaybackTask(EditPartActivity activity)
    {
        super(activity);

        this.activity = activity;
    }
}
