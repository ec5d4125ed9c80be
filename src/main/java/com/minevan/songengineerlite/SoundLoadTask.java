/*
 * Rebuilds the app's five SoundPools (melody, chords, bass, guitar and drums) and refills the
 * matching note-name-to-sample-id maps held statically in MainActivity. The caller sets the load
 * flags and then executes the task. onPreExecute runs first: it clears MainActivity.soundsLoaded,
 * marks each track being reloaded as not ready and shows a waiting message. doInBackground then
 * builds the selected pools in that fixed order, and each pool's load listener sets its track's
 * ready flag when that pool's last sample finishes. Whichever listener finds all five flags true
 * sets soundsLoaded and puts the finished message on screen.
 */
package com.minevan.songengineerlite;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The String result carries no data, because every path through loadSounds returns null. The
 * Integer progress type is never published by the code here.
 */
class SoundLoadTask extends AsyncTask<Void, Integer, String> {

    /**
     * The activity is the Context for every getIdentifier and SoundPool.load call. The listeners
     * and onPreExecute also use it to show the toast and to set the textAudio view.
     */
    private MainActivity activity;

    /**
     * Load flags choose which tracks are rebuilt. They default to true, so a new task rebuilds all
     * five pools. They are read once in onPreExecute and again in loadSounds, so set them before
     * execute(). Clearing one after onPreExecute has run leaves that track's ready flag false with
     * no listener to set it true, and soundsLoaded then stays false.
     */
    boolean loadMelody = true;
    boolean loadChords = true;
    boolean loadBass = true;
    boolean loadGuitar = true;
    boolean loadDrums = true;

    /**
     * Ready flags start true, so a track that is not reloaded never holds up the all-ready check.
     * onPreExecute sets the flag of every reloaded track false before any pool is built, and the
     * track's load listener sets it true again.
     */
    boolean melodyReady = true;
    /**
     * Each ready flag is written by its own pool's listener and read by the other four listeners.
     * The listener of the track that finishes last is therefore the only one that sees all five
     * flags true.
     */
    boolean chordsReady = true;
    boolean bassReady = true;
    boolean guitarReady = true;
    boolean drumsReady = true;
    /**
     * The constructor only stores the activity. Nothing is built or loaded until the task is
     * executed.
     */
    public SoundLoadTask(MainActivity activity) {
        this.activity = activity;
    }

    // Builds each SoundPool and loads its samples; a failure while setting up a pool stops the remaining pools.
    protected String loadSounds(Void... voids) {
        // The note loads inside the octave loop have their own catch. So this outer catch is
        // reached only by failures in building the pool, registering the listener, clearing the
        // map, or loading the click, click2 and P samples.
        try {
            if (loadMelody) {
                // The flag is cleared again here, even though onPreExecute already did it. This
                // way a track switched on after onPreExecute still starts not ready before its
                // listener can run.
                melodyReady = false;
                // Both branches give the melody one stream, so only one melody sample sounds at a
                // time. When useLegacySoundPool is set, this pool is still made with
                // SoundPool.Builder, without audio attributes.
                if (MainActivity.useLegacySoundPool) {
                    MainActivity.vocalSoundPool = new SoundPool.Builder().setMaxStreams(1).build();
                } else {
                    // At or above MainActivity.minAudioAttributesSdk, the pool is tagged as music
                    // for media use, so it follows the media volume. The legacy constructors used
                    // for the other tracks give the same result through STREAM_MUSIC.
                    if (Build.VERSION.SDK_INT >= MainActivity.minAudioAttributesSdk) {
                        AudioAttributes streamattr = new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .build();
                        MainActivity.vocalSoundPool = new SoundPool.Builder().setAudioAttributes(streamattr).setMaxStreams(1).build();
                    } else {
                        MainActivity.vocalSoundPool = new SoundPool.Builder().setMaxStreams(1).build();
                    }
                }
                // The listener is registered before the first load call, so the completion of the
                // last sample cannot arrive before there is a listener to receive it.
                MainActivity.vocalSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        // Only the completion of sample id 39, the last of its 39 samples, marks
                        // the melody ready. The status argument is not read, so that completion
                        // counts whatever its status.
                        if (sampleId == 39) {
                            // The flag is set before the check so that if another track's last
                            // sample finishes after this one, that track's listener sees the
                            // melody as ready.
                            melodyReady = true;
                            // Only the other four flags are checked, because melodyReady was just
                            // set. With several tracks reloading, only the listener of the track
                            // that finishes last passes this test.
                            if (guitarReady && bassReady && chordsReady && drumsReady) {
                                // This is the only kind of place where soundsLoaded becomes true
                                // again after onPreExecute cleared it. All five listeners carry
                                // the same assignment.
                                MainActivity.soundsLoaded = true;
                                Toast.makeText(activity, activity.localizedResources.getString(R.string.sounds_ready), Toast.LENGTH_SHORT).show();
                                TextView textaudio = activity.findViewById(R.id.textAudio);
                                textaudio.setText("© Example Apps");
                            }
                        }
                    }
                });
                // The map is cleared before refilling. A note whose load throws this time is then
                // absent from the map, rather than keeping an id from the replaced pool, since
                // sample ids are only meaningful in the pool that issued them.
                MainActivity.melodySounds.clear();
                // click and click2 are loaded only into the melody pool. Together with P they come
                // before the notes, so the 36 notes bring the count to 39.
                MainActivity.melodySounds.put("click", MainActivity.vocalSoundPool.load(activity, R.raw.click, 1));
                MainActivity.melodySounds.put("click2", MainActivity.vocalSoundPool.load(activity, R.raw.click2, 1));
                MainActivity.melodySounds.put("P",MainActivity.vocalSoundPool.load(activity, R.raw.zzphonetic,1));
                // The loop runs for octaves 6, 5 and 4: three passes of 12 notes give 36 samples.
                // It ends once octave reaches 3.
                int octave = 6;
                for (; octave > 3; octave--) {
                    // If any lookup or load in an octave throws, the rest of that octave's notes
                    // are skipped and their keys stay out of the map. The loop then continues with
                    // the next lower octave.
                    try {
                        // A resource name is the lowercase note letter (s marks a sharp), then the
                        // octave, an underscore and melodyInstrument. For example, octave 6 with
                        // an instrument value of 2 looks up cs6_2 for C# and stores it under key
                        // C#6. getIdentifier returns 0 when no raw resource has that name, and
                        // that 0 is what gets passed to load.
                        MainActivity.melodySounds.put("C" + String.valueOf(octave), MainActivity.vocalSoundPool.load(activity, (activity.getResources().getIdentifier("c" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.melodyInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.melodySounds.put("C#" + String.valueOf(octave), MainActivity.vocalSoundPool.load(activity, (activity.getResources().getIdentifier("cs" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.melodyInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.melodySounds.put("D" + String.valueOf(octave), MainActivity.vocalSoundPool.load(activity, (activity.getResources().getIdentifier("d" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.melodyInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.melodySounds.put("D#" + String.valueOf(octave), MainActivity.vocalSoundPool.load(activity, (activity.getResources().getIdentifier("ds" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.melodyInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.melodySounds.put("E" + String.valueOf(octave), MainActivity.vocalSoundPool.load(activity, (activity.getResources().getIdentifier("e" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.melodyInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.melodySounds.put("F" + String.valueOf(octave), MainActivity.vocalSoundPool.load(activity, (activity.getResources().getIdentifier("f" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.melodyInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.melodySounds.put("F#" + String.valueOf(octave), MainActivity.vocalSoundPool.load(activity, (activity.getResources().getIdentifier("fs" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.melodyInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.melodySounds.put("G" + String.valueOf(octave), MainActivity.vocalSoundPool.load(activity, (activity.getResources().getIdentifier("g" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.melodyInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.melodySounds.put("G#" + String.valueOf(octave), MainActivity.vocalSoundPool.load(activity, (activity.getResources().getIdentifier("gs" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.melodyInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.melodySounds.put("A" + String.valueOf(octave), MainActivity.vocalSoundPool.load(activity, (activity.getResources().getIdentifier("a" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.melodyInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.melodySounds.put("A#" + String.valueOf(octave), MainActivity.vocalSoundPool.load(activity, (activity.getResources().getIdentifier("as" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.melodyInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.melodySounds.put("B" + String.valueOf(octave), MainActivity.vocalSoundPool.load(activity, (activity.getResources().getIdentifier("b" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.melodyInstrument), "raw", activity.getPackageName())), 1));
                    } catch (Exception e) {

                    }
                }
            }
        } catch (Exception e) {
            // An exception while setting up this pool ends the whole task here. Later pools are
            // not rebuilt, and their ready flags stay false.
            return null;
        }

        // This block is reached only if the melody block ended without its outer catch returning.
        try {
            if (loadChords) {
                chordsReady = false;
                if (MainActivity.useLegacySoundPool) {
                    // The legacy constructor takes the maximum streams, the stream type and a
                    // sample-rate quality value. Four streams let up to four chord samples sound
                    // together, which is what a chord needs.
                    MainActivity.harmonySoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
                } else {
                    if (Build.VERSION.SDK_INT >= MainActivity.minAudioAttributesSdk) {
                        AudioAttributes streamattr = new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .build();
                        MainActivity.harmonySoundPool = new SoundPool.Builder().setAudioAttributes(streamattr).setMaxStreams(4).build();
                    } else {
                        MainActivity.harmonySoundPool = new SoundPool.Builder().setMaxStreams(4).build();
                    }
                }
                MainActivity.harmonySoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        // Chords become ready only when sample id 25, the last of 25, completes,
                        // not on a per-note count.
                        if (sampleId == 25) {
                            chordsReady = true;
                            // This follows the same rule as the melody listener, with chordsReady
                            // being the flag just set.
                            if (melodyReady && guitarReady && bassReady && drumsReady) {
                                MainActivity.soundsLoaded = true;
                                Toast.makeText(activity, activity.localizedResources.getString(R.string.sounds_ready), Toast.LENGTH_SHORT).show();
                                TextView textaudio = activity.findViewById(R.id.textAudio);
                                textaudio.setText("© Example Apps");

                            }
                        }
                    }
                });
                // The map is cleared for the same reason as the melody map: stale ids from the
                // replaced pool must not survive.
                MainActivity.chordSounds.clear();
                // Chords load only P ahead of the notes, so 1 sample plus 24 notes gives the 25
                // the listener waits for.
                MainActivity.chordSounds.put("P", MainActivity.harmonySoundPool.load(activity, R.raw.zzphonetic, 1));
                // The loop covers octaves 4 and 3 only and ends when octave reaches 2.
                int octave = 4;
                for (; octave > 2; octave--) {
                    try {
                        // Chord notes take chordInstrument in the resource name. Changing that
                        // value before a reload picks a different set of raw files under the same
                        // keys.
                        MainActivity.chordSounds.put("C" + String.valueOf(octave), MainActivity.harmonySoundPool.load(activity, (activity.getResources().getIdentifier("c" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.chordInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.chordSounds.put("C#" + String.valueOf(octave), MainActivity.harmonySoundPool.load(activity, (activity.getResources().getIdentifier("cs" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.chordInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.chordSounds.put("D" + String.valueOf(octave), MainActivity.harmonySoundPool.load(activity, (activity.getResources().getIdentifier("d" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.chordInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.chordSounds.put("D#" + String.valueOf(octave), MainActivity.harmonySoundPool.load(activity, (activity.getResources().getIdentifier("ds" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.chordInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.chordSounds.put("E" + String.valueOf(octave), MainActivity.harmonySoundPool.load(activity, (activity.getResources().getIdentifier("e" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.chordInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.chordSounds.put("F" + String.valueOf(octave), MainActivity.harmonySoundPool.load(activity, (activity.getResources().getIdentifier("f" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.chordInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.chordSounds.put("F#" + String.valueOf(octave), MainActivity.harmonySoundPool.load(activity, (activity.getResources().getIdentifier("fs" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.chordInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.chordSounds.put("G" + String.valueOf(octave), MainActivity.harmonySoundPool.load(activity, (activity.getResources().getIdentifier("g" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.chordInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.chordSounds.put("G#" + String.valueOf(octave), MainActivity.harmonySoundPool.load(activity, (activity.getResources().getIdentifier("gs" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.chordInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.chordSounds.put("A" + String.valueOf(octave), MainActivity.harmonySoundPool.load(activity, (activity.getResources().getIdentifier("a" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.chordInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.chordSounds.put("A#" + String.valueOf(octave), MainActivity.harmonySoundPool.load(activity, (activity.getResources().getIdentifier("as" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.chordInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.chordSounds.put("B" + String.valueOf(octave), MainActivity.harmonySoundPool.load(activity, (activity.getResources().getIdentifier("b" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.chordInstrument), "raw", activity.getPackageName())), 1));
                    } catch (Exception e) {

                    }
                }
            }
        } catch (Exception e) {
            // As with the melody, this stops bass, guitar and drums from being rebuilt.
            return null;
        }

        try {
            // Bass is rebuilt only when the chord block also finished without returning early.
            if (loadBass) {
                bassReady = false;
                if (MainActivity.useLegacySoundPool) {
                    // One stream means bass notes sound one at a time, the same as in the builder
                    // branches below.
                    MainActivity.bassSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
                } else {
                    if (Build.VERSION.SDK_INT >= MainActivity.minAudioAttributesSdk) {
                        AudioAttributes streamattr = new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .build();
                        MainActivity.bassSoundPool = new SoundPool.Builder().setAudioAttributes(streamattr).setMaxStreams(1).build();
                    } else {
                        MainActivity.bassSoundPool = new SoundPool.Builder().setMaxStreams(1).build();
                    }
                }
                MainActivity.bassSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        // Bass readiness also waits only on its last sample, id 37.
                        if (sampleId == 37) {
                            bassReady = true;
                            if (melodyReady && guitarReady && chordsReady && drumsReady) {
                                MainActivity.soundsLoaded = true;
                                Toast.makeText(activity, activity.localizedResources.getString(R.string.sounds_ready), Toast.LENGTH_SHORT).show();
                                TextView textaudio = activity.findViewById(R.id.textAudio);
                                textaudio.setText("© Example Apps");
                            }
                        }
                    }
                });
                // Clearing first again keeps only the ids that come from the new bass pool.
                MainActivity.bassSounds.clear();
                MainActivity.bassSounds.put("P",MainActivity.bassSoundPool.load(activity, R.raw.zzphonetic,1));
                // The loop covers octaves 3, 2 and 1, because the condition octave > 0 stops it
                // before 0. With P that makes 1 + 36 = 37 samples, the id the bass listener
                // checks.
                int octave = 3;
                for (; octave > 0; octave--) {
                    try {
                        // The lowest names looked up end in octave 1, as in b1_ followed by
                        // bassInstrument.
                        MainActivity.bassSounds.put("C" + String.valueOf(octave), MainActivity.bassSoundPool.load(activity, (activity.getResources().getIdentifier("c" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.bassInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.bassSounds.put("C#" + String.valueOf(octave), MainActivity.bassSoundPool.load(activity, (activity.getResources().getIdentifier("cs" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.bassInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.bassSounds.put("D" + String.valueOf(octave), MainActivity.bassSoundPool.load(activity, (activity.getResources().getIdentifier("d" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.bassInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.bassSounds.put("D#" + String.valueOf(octave), MainActivity.bassSoundPool.load(activity, (activity.getResources().getIdentifier("ds" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.bassInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.bassSounds.put("E" + String.valueOf(octave), MainActivity.bassSoundPool.load(activity, (activity.getResources().getIdentifier("e" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.bassInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.bassSounds.put("F" + String.valueOf(octave), MainActivity.bassSoundPool.load(activity, (activity.getResources().getIdentifier("f" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.bassInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.bassSounds.put("F#" + String.valueOf(octave), MainActivity.bassSoundPool.load(activity, (activity.getResources().getIdentifier("fs" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.bassInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.bassSounds.put("G" + String.valueOf(octave), MainActivity.bassSoundPool.load(activity, (activity.getResources().getIdentifier("g" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.bassInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.bassSounds.put("G#" + String.valueOf(octave), MainActivity.bassSoundPool.load(activity, (activity.getResources().getIdentifier("gs" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.bassInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.bassSounds.put("A" + String.valueOf(octave), MainActivity.bassSoundPool.load(activity, (activity.getResources().getIdentifier("a" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.bassInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.bassSounds.put("A#" + String.valueOf(octave), MainActivity.bassSoundPool.load(activity, (activity.getResources().getIdentifier("as" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.bassInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.bassSounds.put("B" + String.valueOf(octave), MainActivity.bassSoundPool.load(activity, (activity.getResources().getIdentifier("b" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.bassInstrument), "raw", activity.getPackageName())), 1));
                    } catch (Exception e) {

                    }
                }
            }
        } catch (Exception e) {
            // An exception here leaves guitar and drums untouched.
            return null;
        }

        // Guitar is rebuilt only if melody, chords and bass did not hit their outer catches.
        try {
            // Guitar: three streams, octaves 5 down to 2.
            if (loadGuitar) {
                // Cleared here for the same reason as the other tracks' flags before their pools
                // are replaced.
                guitarReady = false;
                if (MainActivity.useLegacySoundPool) {
                    // Three streams allow up to three guitar samples at once.
                    MainActivity.guitarSoundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
                } else {
                    if (Build.VERSION.SDK_INT >= MainActivity.minAudioAttributesSdk) {
                        AudioAttributes streamattr = new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .build();
                        MainActivity.guitarSoundPool = new SoundPool.Builder().setAudioAttributes(streamattr).setMaxStreams(3).build();
                    } else {
                        MainActivity.guitarSoundPool = new SoundPool.Builder().setMaxStreams(3).build();
                    }
                }
                // Registered before any guitar load, as with the other pools.
                MainActivity.guitarSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        // Guitar readiness waits only on its last sample, id 49.
                        if (sampleId == 49) {
                            guitarReady = true;
                            // Guitar's listener checks the other four flags, the same as the other
                            // listeners.
                            if (melodyReady && bassReady && chordsReady && drumsReady) {
                                MainActivity.soundsLoaded = true;
                                Toast.makeText(activity, activity.localizedResources.getString(R.string.sounds_ready), Toast.LENGTH_SHORT).show();
                                TextView textaudio = activity.findViewById(R.id.textAudio);
                                textaudio.setText("© Example Apps");
                            }
                        }
                    }
                });
                MainActivity.guitarSounds.clear();
                // P plus four octaves of 12 notes gives the 49 the guitar listener waits for.
                MainActivity.guitarSounds.put("P",MainActivity.guitarSoundPool.load(activity, R.raw.zzphonetic,1));
                // Octaves 5, 4, 3 and 2, named with guitarPoolInstrument.
                int octave = 5;
                // The condition octave > 1 ends the loop after octave 2.
                for (; octave > 1; octave--) {
                    try {
                        // Keys follow the same pattern as in the other maps, so a key such as C4
                        // exists in the melody, chord and guitar maps. Each of those ids plays
                        // only in its own pool.
                        MainActivity.guitarSounds.put("C" + String.valueOf(octave), MainActivity.guitarSoundPool.load(activity, (activity.getResources().getIdentifier("c" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.guitarPoolInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.guitarSounds.put("C#" + String.valueOf(octave), MainActivity.guitarSoundPool.load(activity, (activity.getResources().getIdentifier("cs" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.guitarPoolInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.guitarSounds.put("D" + String.valueOf(octave), MainActivity.guitarSoundPool.load(activity, (activity.getResources().getIdentifier("d" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.guitarPoolInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.guitarSounds.put("D#" + String.valueOf(octave), MainActivity.guitarSoundPool.load(activity, (activity.getResources().getIdentifier("ds" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.guitarPoolInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.guitarSounds.put("E" + String.valueOf(octave), MainActivity.guitarSoundPool.load(activity, (activity.getResources().getIdentifier("e" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.guitarPoolInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.guitarSounds.put("F" + String.valueOf(octave), MainActivity.guitarSoundPool.load(activity, (activity.getResources().getIdentifier("f" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.guitarPoolInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.guitarSounds.put("F#" + String.valueOf(octave), MainActivity.guitarSoundPool.load(activity, (activity.getResources().getIdentifier("fs" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.guitarPoolInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.guitarSounds.put("G" + String.valueOf(octave), MainActivity.guitarSoundPool.load(activity, (activity.getResources().getIdentifier("g" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.guitarPoolInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.guitarSounds.put("G#" + String.valueOf(octave), MainActivity.guitarSoundPool.load(activity, (activity.getResources().getIdentifier("gs" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.guitarPoolInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.guitarSounds.put("A" + String.valueOf(octave), MainActivity.guitarSoundPool.load(activity, (activity.getResources().getIdentifier("a" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.guitarPoolInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.guitarSounds.put("A#" + String.valueOf(octave), MainActivity.guitarSoundPool.load(activity, (activity.getResources().getIdentifier("as" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.guitarPoolInstrument), "raw", activity.getPackageName())), 1));
                        MainActivity.guitarSounds.put("B" + String.valueOf(octave), MainActivity.guitarSoundPool.load(activity, (activity.getResources().getIdentifier("b" + String.valueOf(octave) + "_" + String.valueOf(MainActivity.guitarPoolInstrument), "raw", activity.getPackageName())), 1));
                    } catch (Exception e) {

                    }
                }
            }
        } catch (Exception e) {
            // If this return is reached, the drum pool and drumSounds keep their previous contents
            // and guitarReady stays false, so soundsLoaded is not set in this run.
            return null;
        }

        try {
            if (loadDrums) {
                // If drums are reloaded, this flag stays false until sample 12 finishes. When that
                // is the last track to finish, its listener is the one that announces the result.
                drumsReady = false;
                if (MainActivity.useLegacySoundPool) {
                    // Four streams let up to four drum hits overlap.
                    MainActivity.drumSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
                } else {
                    if (Build.VERSION.SDK_INT >= MainActivity.minAudioAttributesSdk) {
                        AudioAttributes streamattr = new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .build();
                        MainActivity.drumSoundPool = new SoundPool.Builder().setAudioAttributes(streamattr).setMaxStreams(4).build();
                    } else {
                        MainActivity.drumSoundPool = new SoundPool.Builder().setMaxStreams(4).build();
                    }
                }
                MainActivity.drumSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        // Drums become ready only when sample id 12, the last of 12, completes.
                        if (sampleId == 12) {
                            drumsReady = true;
                            // The drum listener checks the remaining four flags, as the other
                            // listeners do.
                            if (melodyReady && bassReady && guitarReady && chordsReady) {
                                MainActivity.soundsLoaded = true;
                                Toast.makeText(activity, activity.localizedResources.getString(R.string.sounds_ready), Toast.LENGTH_SHORT).show();
                                TextView textaudio = activity.findViewById(R.id.textAudio);
                                textaudio.setText("© Example Apps");
                            }
                        }
                    }
                });
                // Cleared so that only ids from the new drum pool remain.
                MainActivity.drumSounds.clear();
                // Drums have no octave loop: P plus 11 named hits gives the 12 the listener
                // checks.
                MainActivity.drumSounds.put("P",MainActivity.drumSoundPool.load(activity, R.raw.zzphonetic,1));
                // Drum names carry no instrument suffix, so the same raw files are used whatever
                // instrument values are set. These loads have no inner catch, so one throwing call
                // skips every drum load after it, and drumsReady then stays false.
                MainActivity.drumSounds.put("kick", MainActivity.drumSoundPool.load(activity, (activity.getResources().getIdentifier("kick", "raw", activity.getPackageName())), 1));
                MainActivity.drumSounds.put("snare", MainActivity.drumSoundPool.load(activity, (activity.getResources().getIdentifier("snare", "raw", activity.getPackageName())), 1));
                MainActivity.drumSounds.put("hats", MainActivity.drumSoundPool.load(activity, (activity.getResources().getIdentifier("hats", "raw", activity.getPackageName())), 1));
                MainActivity.drumSounds.put("cymbal", MainActivity.drumSoundPool.load(activity, (activity.getResources().getIdentifier("cymbal", "raw", activity.getPackageName())), 1));
                MainActivity.drumSounds.put("lowtom", MainActivity.drumSoundPool.load(activity, (activity.getResources().getIdentifier("lowtom", "raw", activity.getPackageName())), 1));
                MainActivity.drumSounds.put("midtom", MainActivity.drumSoundPool.load(activity, (activity.getResources().getIdentifier("midtom", "raw", activity.getPackageName())), 1));
                MainActivity.drumSounds.put("hightom", MainActivity.drumSoundPool.load(activity, (activity.getResources().getIdentifier("hightom", "raw", activity.getPackageName())), 1));
                MainActivity.drumSounds.put("hihatsopen", MainActivity.drumSoundPool.load(activity, (activity.getResources().getIdentifier("hihatsopen", "raw", activity.getPackageName())), 1));
                MainActivity.drumSounds.put("hihatspedal", MainActivity.drumSoundPool.load(activity, (activity.getResources().getIdentifier("hihatspedal", "raw", activity.getPackageName())), 1));
                MainActivity.drumSounds.put("handclap", MainActivity.drumSoundPool.load(activity, (activity.getResources().getIdentifier("handclap", "raw", activity.getPackageName())), 1));
                MainActivity.drumSounds.put("ride", MainActivity.drumSoundPool.load(activity, (activity.getResources().getIdentifier("ride", "raw", activity.getPackageName())), 1));
            }
        } catch (Exception e) {

        }
        // Reached after the drum block whether it finished or threw. Like every other exit from
        // this method, it returns null.
        return null;
    }

    @Override
    protected String doInBackground(Void... voids) {
        // This runs on AsyncTask's worker thread, so creating the pools and issuing every
        // SoundPool.load call happens off the UI thread.
        return loadSounds(voids);
    }

    @Override
    protected void onPostExecute(String result) {
        // onPostExecute runs as soon as loadSounds returns. The pools may still be decoding
        // samples at that point, so readiness is reported by the load listeners, not by this
        // callback.
        onLoadResult(result);
    }

    /**
     * This is an empty hook a subclass may override. It receives null on every path.
     */
    protected void onLoadResult(String result) {

    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before loadSounds. It is cleared first so soundsLoaded turns true
        // again only when some listener finds all five tracks ready.
        MainActivity.soundsLoaded = false;
        // So no listener of an early track sees a later track's flag still true.
        melodyReady = !loadMelody;
        chordsReady = !loadChords;
        bassReady = !loadBass;
        guitarReady = !loadGuitar;
        drumsReady = !loadDrums;
        // The waiting text stays until a listener replaces it. If every load flag is false, no
        // pool is built and no listener runs, so both this text and the false soundsLoaded remain.
        TextView textaudio = activity.findViewById(R.id.textAudio);
        textaudio.setText(activity.localizedResources.getString(R.string.loading_wait));
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Forwards to onProgress. loadSounds never calls publishProgress, so this runs only if a
        // subclass publishes progress itself.
        onProgress(values);
    }
    /**
     * This is an empty hook, the progress counterpart of onLoadResult.
     */
    protected void onProgress(Integer... values) {

    }
}
