package com.minevan.songengineerlite;

import android.os.AsyncTask;
import android.widget.Button;

/**
 * Play loop of EditActivity: plays the pattern one step at a time, up to 20 passes, through the
 * tracks EditActivity has sorted into harmony, melody and drum lists, and highlights the current
 * step's cells.
 */
class SoundPlayTask extends AsyncTask<Void, String, String> {

    private EditActivity activity = null;
    boolean stopped = false;

    SoundPlayTask(EditActivity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            playPattern();
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        stopped = true;
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            ((Button) activity.findViewById(R.id.playsoundedit)).setText(MainActivity.playLabel);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        try {
            // Highlights the current step in every track and restores the step before it. Step 0
            // also restores the last step, since the pattern has wrapped around.
            int step = Integer.valueOf(values[0]);
            for (InstrumentTrack track : EditActivity.allTracks) {
                try {
                    track.rowViews.get(step).highlightError();
                    if (step > 0) {
                        track.rowViews.get(step - 1).applyBackground();
                    } else {
                        track.rowViews.get(track.rowViews.size() - 1).applyBackground();
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    void playPattern() {
        long stepStart = System.currentTimeMillis();
        int priority = 100;
        for (int i = 0; i < 20 && !stopped; i++) {
            for (int j = 0; j < EditActivity.stepCount; j++) {
                if (stopped || isCancelled()) {
                    stopped = true;
                    break;
                }
                publishProgress(String.valueOf(j));

                priority++;
                if (priority > 1000000) {
                    priority = 100;
                }

                // One step lasts 60/tempo of 4000/stepsPerBar ms, as in PlaybackTask. Swing
                // makes pairs of long (4/3) and short (2/3) steps.
                int delay = (int) (60.0 / MainActivity.tempo * (4000 / MainActivity.stepsPerBar));
                if (MainActivity.swing) {
                    delay = (j % 2 == 0) ? delay * 4 / 3 : delay * 2 / 3;
                } else if (MainActivity.reverseSwing) {
                    delay = (j % 2 != 0) ? delay * 4 / 3 : delay * 2 / 3;
                }

                for (InstrumentTrack track : EditActivity.harmonyTracks) {
                    playStep(track, false, j, priority);
                }
                for (InstrumentTrack track : EditActivity.melodyTracks) {
                    playStep(track, false, j, priority);
                }
                for (InstrumentTrack track : EditActivity.drumTracks) {
                    playStep(track, true, j, priority);
                }

                // Sleeps what is left of the step after the time spent dispatching sounds.
                int sleepTime = delay - (int) (System.currentTimeMillis() - stepStart);
                if (sleepTime < 0) {
                    sleepTime = 1;
                }
                android.os.SystemClock.sleep(sleepTime);
                stepStart = System.currentTimeMillis();
            }
        }
        // Stops the harmony and melody streams still sounding, through the engine that played them.
        for (InstrumentTrack track : EditActivity.harmonyTracks) {
            stopStreams(track);
        }
        for (InstrumentTrack track : EditActivity.melodyTracks) {
            stopStreams(track);
        }
    }

    /**
     * Plays one step of a track when its ON toggle is on. With SoundPool each track plays on its
     * own thread, so one slow track does not hold up the others.
     */
    private void playStep(final InstrumentTrack track, final boolean drum, final int step, final int priority) {
        try {
            if (!track.trackRow.on) {
                return;
            }
            if (!MainActivity.useSoundPool) {
                if (drum) track.playDrumHit(step, priority);
                else track.generateSounds(true, step, priority);
            } else {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            if (drum) track.playDrumHit(step, priority);
                            else track.generateSounds(true, step, priority);
                        } catch (Exception e) {
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
        }
    }

    private void stopStreams(InstrumentTrack track) {
        try {
            for (int streamId : track.activeStreamIds) {
                try {
                    if (!MainActivity.useSoundPool) {
                        MainActivity.audioEngine.stop(streamId);
                    } else {
                        track.soundPool.stop(streamId);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }
}
