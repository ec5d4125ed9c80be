package com.minevan.songengineerlite;

import android.content.Context;
import android.media.SoundPool;
import android.os.Build;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.xmlpull.v1.XmlSerializer;

public class InstrumentTrack {

    /**
     * Shared by every track: each constructor overwrites it with MainActivity.humanizeAmount.
     */
    static int humanizeAmount = 2;

    /**
     * Rebuilt by the guitar methods from this track's text; pullLevelsFromLane and
     * pushLevelsToLane exchange step levels with phrase, and updatePatternText copies its accents
     * into the rows.
     */
    StepSequence patternPrimary;
    TrackRow trackRow;
    /**
     * Time since the last non-rest step, in bars: generateSounds adds 1/stepsPerBar per call and
     * releases sounding notes once a run of rests reaches noteDuration.
     */
    double noteTimer;

    String instrumentName = "";
    /**
     * Passed to every GrooveSettings this track creates; refreshed from MainActivity.difficulty by
     * the constructor and by generatePart.
     */
    String difficulty = "ADVANCED";
    /**
     * Written by updateTexts as "x" for an active step and a space otherwise, one mark per step.
     */
    String hitMask = "";
    /**
     * Number of steps. The constructor creates this many Bars, and setMelodyText, setMelodyTexts,
     * setHarmonyText, clearHarmony and clearAll loop this far, so the texts they read need at
     * least this many tokens.
     */
    int noteCount = 16;
    /**
     * Steps in one bar of this part. Repeats copy from beatLength steps back (a whole bar) or
     * beatLength/2 (half a bar), and many windows use beatLength/4 or beatLength/8; with 16 these
     * are 16, 8, 4 and 2.
     */
    int beatLength = 8;
    String scaleName = "C-Major";
    String scaleRoot = "C";
    String scaleMode = "Major";

    // Text content for the various views
    String melodyText = "";
    /**
     * Second token per step (Bar.altToken), used by the guitar paths and saved as melody2 by
     * toXml.
     */
    String melodyTextAlt = "";
    /**
     * Chord per step, "-" where no chord starts; setHarmonyText rederives chordChange and resolved
     * from it.
     */
    String harmonyText = "";
    /**
     * One decimal number per step for applyDrumsText, or "-" per step after clearPlayedFlags.
     */
    String drumsText = "";
    String lyricsText = "";
    String wordsText = "";
    String lyricsLines = "";

    // Live note objects
    ArrayList<Bar> notes = new ArrayList<>();

    /**
     * With transposeEnabled, transposeToChord moves a result by one octave toward
     * lowNote..highNote; applySettings sets all three for bass, guitar and vocal tracks from
     * MainActivity.
     */
    boolean transposeEnabled = false;
    int lowNote = 0;
    int highNote = 1000;
    int centerNote = 72;
    /**
     * Per-step picks from pickNotes: "1" picked, "-" not picked, "P" a pause.
     */
    String rhythmText = "";
    String sectionName = "";
    /**
     * Passed to pickNotes, where 1/density and 2/density are the gap thresholds; the constructor
     * halves it above tempo 140.
     */
    int density = 8;
    /**
     * Shape of a vocal part in pickNotes: 3 stops after the half, 2 after three quarters, 1 after
     * a random cut past the half. -1 applies none of these.
     */
    int variant = -1;
    /**
     * Repeat flags rolled by applySettings; pickNotes, generateRhythm, rebuildText, regenerateBars
     * and the phrase-repeat passes read them to copy earlier steps.
     */
    boolean twoHalves = false;
    boolean repeatBars = false;
    boolean hasFill = false;
    boolean repeatSecondHalf = false;
    boolean repeatEveryBar = false;
    boolean repeatHalfBar = false;
    boolean hasEnding = false;
    boolean accented = false;
    /**
     * Only ever set true, by applySettings for vocals; pickNotes then shapes each bar rather than
     * the whole part.
     */
    boolean vocalBarRepeat = false;
    boolean modified = false;
    String lastRhythm = "";
    String lastHarmony = "";
    String lastMelody = "";
    String lastDrums = "";
    /**
     * Number of final steps kept for the ending: pickNotes alternates them on and off, and the
     * select methods turn them into "P".
     */
    int tailRests = 0;
    /**
     * The phrase this track belongs to; it supplies the other tracks, step counts, hits and the
     * harmony track, and must be set before generation.
     */
    Phrase phrase = null;

    /**
     * Percentage chances by beatType (typeChanceN) and beatClass (classChanceN), compared against
     * randomInt(0, 100) in applyRhythmRange. chanceStrong is never read.
     */
    int chanceStrong = 100;
    int typeChance4 = 100;
    int typeChance2 = 100;
    int typeChance0 = 0;
    int typeChance1 = 0;
    int classChance4 = 100;
    int classChance2 = 100;
    int classChance0 = 0;

    int minLevel = 1;
    int maxLevel = 1;

    // Phrase.placeNote's chances for this drum, by beat accent (first number) and sub accent (second)
    int hitChance4x4 = 0;
    int hitChance4x2 = 0;
    int hitChance4x1 = 0;
    int hitChance4x0 = 0;
    int hitChance1x4 = 0;
    int hitChance1x2 = 0;
    int hitChance1x1 = 0;
    int hitChance1x0 = 0;
    int hitChance2x4 = 0;
    int hitChance2x2 = 0;
    int hitChance2x1 = 0;
    int hitChance2x0 = 0;
    int hitChance0x4 = 0;
    int hitChance0x2 = 0;
    int hitChance0x1 = 0;
    int hitChance0x0 = 0;

    int velocityHigh = 100;
    int velocityMid = 50;
    int velocityLow = 24;
    int velocityAccent = 40;
    int velocityGhost = 95;
    int velocityFill = 55;
    int velocityRest = 25;
    int velocityRoll = 44;
    int velocityPeak = 88;
    int velocityTail = 58;
    int velocityDrop = 29;
    int velocityLift = 36;
    int velocityMax = 96;
    int velocityMin = 51;
    int velocityStep = 28;
    int velocityBase = 41;

    /**
     * One editor row per step, filled by buildView; many methods index it with the step index, so
     * it must match notes in size.
     */
    ArrayList<PartRowView> rowViews = new ArrayList<>();
    /**
     * Stays "harmony" until applySettings finds a drum, bass, guitar or vocal name, which set
     * "drums" or "melody"; rows also use the kind "system".
     */
    String partKind = "harmony";
    String sourceMelodyText = "";
    /**
     * Set for vocals; toXml writes the lyrics and words, and copyPart copies them, only while it
     * is on.
     */
    boolean hasLyrics = false;
    /**
     * Repeat settings from applySettings: usePhraseRepeat enables the copy pass, repeatChance
     * gates the three repeat flags, useAdvanced lets chooseVariant roll, and rhythmDensity tunes
     * pickNotes.
     */
    boolean usePhraseRepeat = true;
    /**
     * Set by the constructor for a guitar in a Bridge or Section4 section; it selects the bridge
     * guitar settings and turns off the guitarFollowsVocal thinning in pickNotes.
     */
    boolean altMode = false;
    int repeatChance = 50;
    boolean useAdvanced = true;
    int rhythmDensity = 50;
    /**
     * groupSize selects the beat-type rule in assignStrengths, one for even groups and one for
     * odd; divisor splits the group span in the odd rule.
     */
    int groupSize = 4;
    int divisor = 4;

    /**
     * Space-separated per-step values, written by assignStrengths or by updatePatternText.
     */
    String beatTypeText = "";
    String beatClassText = "";
    String groupText = "";
    String levelText = "";

    /**
     * Counts pickNotes retries; retrying stops at 100, and callers reset it only when
     * MainActivity.resetRetries is set, so otherwise earlier retries count toward the limit.
     */
    int retryCount = 0;
    /**
     * 1 to 4; generatePart sets the picker range for its anchor notes from it. Types 1 and 2 place
     * the first note in the lower half and the middle note above it, 3 and 4 the reverse.
     */
    int phraseType = 0;
    /**
     * MIDI numbers of the anchor notes generatePart places at the start, quarter, middle and three
     * quarters of the phrase.
     */
    int firstNote = 0;
    int secondNote = 0;
    int thirdNote = 0;
    int fourthNote = 0;

    /**
     * Comma-separated lists tested with String.contains against the whole list text, so any
     * substring of the list matches, such as "tom" or "ride".
     */
    String crashNames = "chinesecymbal, crash, crash2";
    String rideNames = "ride, openhats, closedhats, pedalhihat, tambourine, cowbell, ride2, maracas, mutetriangle, opentriangle, highwoodblock, lowwoodblock, claves, cabasa, lowagogo, highagogo";
    String tomNames = "tom1, tom2, tom3, tom4, floortom, tom5, tom6, hibongo, lowbongo, mutehiconga, openhiconga, lowconga, mutecuica, opencuica, lowtimbale, hightimbale";

    // Beat layer configuration
    int startBeat = 0;
    int stepBeats = 1;
    int offsetBeats = 0;
    int rhythmSpacing = 1;
    int maxStrength = 10;
    int strengthMin = 30;
    int strengthStep = 10;
    int strengthLimit = 100;
    int strengthMax = 30;
    int strengthAdd = 10;
    /**
     * hitsCount and mutedCount hold how many steps the last addRandomHits and muteRandomHits calls
     * switched.
     */
    int hitsCount = 0;
    int mutedCount = 0;
    int tiedCount = 0;

    /**
     * Row check flags as "1" or "0" per row, written by buildCheckState.
     */
    String checkedText = "";

    /**
     * Sample output chosen by the last instrument branch of generateSounds or by setDrumSound;
     * soundIds maps sample names to loaded ids.
     */
    SoundPool soundPool = null;
    HashMap soundIds = null;
    /**
     * Streams and MIDI note names still sounding from the last generateSounds step; the next
     * sounding step or a long enough rest stops them first.
     */
    ArrayList<Integer> activeStreamIds = new ArrayList<>();
    ArrayList<String> activeNoteNames = new ArrayList<>();
    /**
     * Bars a rest must last before generateSounds releases held notes: 1.0 by default, 4.0 for the
     * harmony track.
     */
    double noteDuration = 1.0;
    /**
     * Volumes in percent; volumeLeft and volumeRight are clamped to 0..100 and scaled by
     * MainActivity.masterVolume when played.
     */
    int volumeBase = 100;
    int volumeLeft = 100;
    int volumeRight = 100;
    int midiChannel = 1;
    /**
     * lastStreamId is the id from the latest play; currentStreamId keeps the last one that was not
     * -1 and is stopped before the next drum hit.
     */
    int lastStreamId = -1;
    int currentStreamId = -1;
    /**
     * Drum sample last sent over MIDI by startNote, released before the next one goes out.
     */
    String lastPlayed = "";
    /**
     * Drum sample name from setDrumSound, used as the soundIds key and for the MIDI note table.
     */
    String soundName = "";
    int auxValue = 0;
    String lastPlayback = "";

    /**
     * patternSecondary is built from melodyText and feeds buildNoteLinks; harmonyPattern is built
     * from harmonyText; picker is the GrooveSettings used by generatePart, renderPattern and the
     * non-guitar select methods.
     */
    StepSequence patternSecondary;
    Measure harmonyPattern;
    GrooveSettings picker;

    /**
     * Preview for the audioEngine path only: nothing happens while MainActivity.useSoundPool is
     * set. Drums, bass, vocal and guitar each stop and replay one fixed sample, harmony stops and
     * plays three (C3, E3, G3) together, and other instruments play nothing. A negative id skips
     * playback, and any failure, such as a missing map key, is swallowed.
     */
    void triggerNote() {
        try {
            if (!MainActivity.useSoundPool) {
                int soundId;
                if (partKind.equals("drums")) {
                    soundId = MainActivity.drumSoundIds.get(soundName);
                    if (soundId < 0) {
                        return;
                    }
                    MainActivity.audioEngine.stop(soundId);
                } else {
                    if (instrumentName.equals("harmony")) {
                        int rootId = MainActivity.harmonySoundIds.get("C3");
                        int thirdId = MainActivity.harmonySoundIds.get("E3");
                        int fifthId = MainActivity.harmonySoundIds.get("G3");
                        if (rootId >= 0) {
                            MainActivity.audioEngine.stop(rootId);
                            MainActivity.audioEngine.stop(thirdId);
                            MainActivity.audioEngine.stop(fifthId);
                            MainActivity.audioEngine.play(rootId);
                            MainActivity.audioEngine.play(thirdId);
                            MainActivity.audioEngine.play(fifthId);
                        }
                        return;
                    }
                    if (instrumentName.equals("bass")) {
                        soundId = MainActivity.bassSoundIds.get("A1");
                        if (soundId < 0) {
                            return;
                        }
                        MainActivity.audioEngine.stop(soundId);
                    } else if (instrumentName.equals("vocal")) {
                        soundId = MainActivity.vocalSoundIds.get("A4");
                        if (soundId < 0) {
                            return;
                        }
                        MainActivity.audioEngine.stop(soundId);
                    } else {
                        if (!instrumentName.equals("guitar")) {
                            return;
                        }
                        soundId = MainActivity.guitarSoundIds.get("A2");
                        if (soundId < 0) {
                            return;
                        }
                        MainActivity.audioEngine.stop(soundId);
                    }
                }
                MainActivity.audioEngine.play(soundId);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Plays drum step row as stored in notes (Bar.active) and returns currentStreamId, or -1 when
     * the step is off or anything throws. The drum branch first sets volumeBase from drumsVolume ×
     * drumsMix / 100 and, for the ten named drums, a left/right balance; names outside the list
     * keep volumeLeft and volumeRight from earlier calls. Example: snareVolume 90 and drumsMix 80
     * give 72 left and 62 right.
     */
    int startNote(int row, int priority) {
        midiChannel = MainActivity.drumChannel;
        if (partKind.equals("drums")) {
            volumeBase = (int) ((double) MainActivity.drumsVolume * MainActivity.drumsMix / 100.0);
            // per-instrument left/right balance
            if (instrumentName.equals("kick")) {
                int level = (int) ((double) MainActivity.kickVolume * MainActivity.drumsMix / 100.0);
                volumeBase = level;
                volumeLeft = level;
                volumeRight = level;
            } else if (instrumentName.equals("snare")) {
                int level = (int) ((double) MainActivity.snareVolume * MainActivity.drumsMix / 100.0);
                volumeBase = level;
                volumeLeft = level;
                volumeRight = level - 10;
            } else if (instrumentName.equals("closedhats")) {
                int level = (int) ((double) MainActivity.closedHatsVolume * MainActivity.drumsMix / 100.0);
                volumeBase = level;
                volumeLeft = level - 20;
                volumeRight = level;
            } else if (instrumentName.equals("crash")) {
                int level = (int) ((double) MainActivity.crashVolume * MainActivity.drumsMix / 100.0);
                volumeBase = level;
                volumeLeft = level;
                volumeRight = level - 20;
            } else if (instrumentName.equals("openhats")) {
                int level = (int) ((double) MainActivity.openHatsVolume * MainActivity.drumsMix / 100.0);
                volumeBase = level;
                volumeLeft = level - 10;
                volumeRight = level;
            } else if (instrumentName.equals("ride")) {
                int level = (int) ((double) MainActivity.rideVolume * MainActivity.drumsMix / 100.0);
                volumeBase = level;
                volumeLeft = level;
                volumeRight = level - 20;
            } else if (instrumentName.equals("pedalhihat")) {
                int level = (int) ((double) MainActivity.pedalHihatVolume * MainActivity.drumsMix / 100.0);
                volumeBase = level;
                volumeLeft = level - 20;
                volumeRight = level;
            } else if (instrumentName.equals("handclap")) {
                int level = (int) ((double) MainActivity.handclapVolume * MainActivity.drumsMix / 100.0);
                volumeBase = level;
                volumeLeft = level;
                volumeRight = level;
            } else if (instrumentName.equals("tom1")) {
                int level = (int) ((double) MainActivity.tom1Volume * MainActivity.drumsMix / 100.0);
                volumeBase = level;
                volumeLeft = level - 20;
                volumeRight = level;
            } else if (instrumentName.equals("tom2")) {
                int level = (int) ((double) MainActivity.tom2Volume * MainActivity.drumsMix / 100.0);
                volumeBase = level;
                volumeLeft = level;
                volumeRight = level - 20;
            }
            // Clamping runs after the offsets: a level of 15 with the -20 offset ends at 0, not
            // -5.
            if (volumeLeft < 0) {
                volumeLeft = 0;
            }
            if (volumeRight < 0) {
                volumeRight = 0;
            }
            if (volumeLeft > 100) {
                volumeLeft = 100;
            }
            if (volumeRight > 100) {
                volumeRight = 100;
            }
        }
        try {
            if (notes.get(row).active) {
                boolean midiEnabled = MainActivity.midiEnabled;
                // This reduces to midiEnabled && muteAppOnMidiOut. In that case only MIDI is sent;
                // otherwise only the sample plays.
                if (midiEnabled && (!midiEnabled || MainActivity.muteAppOnMidiOut)) {
                    try {
                        if (MainActivity.midiEnabled) {
                            // Only the previously sent drum note is released before the new
                            // note-on, and lastPlayed remembers the new one for the next release.
                            sendDrumRelease(lastPlayed, midiChannel);
                            sendDrumNote(soundName, midiChannel);
                            lastPlayed = soundName;
                        }
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        // The previous hit of this drum is stopped first, so a new hit cuts off
                        // the last one; on SoundPool this happens only below
                        // MainActivity.stopSdkLimit.
                        if (!MainActivity.useSoundPool) {
                            int streamId = currentStreamId;
                            if (streamId >= 0) {
                                MainActivity.audioEngine.stop(streamId);
                            }
                        } else if (Build.VERSION.SDK_INT < MainActivity.stopSdkLimit) {
                            soundPool.stop(currentStreamId);
                        }
                    } catch (Exception e) {
                    }
                    // soundIds must already map soundName, as setDrumSound or generateSounds
                    // arrange; a missing key throws and the method returns -1.
                    int soundId = (Integer) soundIds.get(soundName);
                    if (!MainActivity.useSoundPool) {
                        MainActivity.audioEngine.play(soundId);
                        // The result of audioEngine.play is not used; the sound id itself is kept
                        // as the id to stop later.
                        lastStreamId = soundId;
                    } else {
                        // Left and right gains are fractions of masterVolume: volumeLeft 72 with
                        // masterVolume 0.5 gives 0.36. Loop 0 plays once and rate 1.0 is normal
                        // speed.
                        lastStreamId = soundPool.play(soundId, volumeLeft / 100.0F * MainActivity.masterVolume,
                                volumeRight / 100.0F * MainActivity.masterVolume, priority, 0, 1.0F);
                    }
                    if (lastStreamId != -1) {
                        currentStreamId = lastStreamId;
                    }
                }
                return currentStreamId;
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Maps a drum sample name to a note number: kick, snare, hats and cymbal come from
     * MainActivity settings, the other names from fixed numbers. A name outside the table gives 0,
     * and nothing is sent because the note must exceed 1. The velocity is the MIDI maximum, 127.
     */
    void sendDrumNote(String sound, int channel) {
        try {
            int note;
            if (sound.equals("kick")) {
                note = MainActivity.kickNote;
            } else if (sound.equals("snare")) {
                note = MainActivity.snareNote;
            } else if (sound.equals("hats")) {
                note = MainActivity.hatsNote;
            } else if (sound.equals("cymbal")) {
                note = MainActivity.cymbalNote;
            } else if (sound.equals("lowtom")) {
                note = 45;
            } else if (sound.equals("midtom") || sound.equals("hightom")) {
                note = 47;
            } else if (sound.equals("hihatsopen")) {
                note = 46;
            } else if (sound.equals("hihatspedal")) {
                note = 44;
            } else if (sound.equals("handclap")) {
                note = 39;
            } else if (sound.equals("ride")) {
                note = 51;
            } else {
                note = 0;
            }
            if (note > 1) {
                // drums always go out on MIDI channel 10
                MainActivity.midiOutput.sendNoteOn(9, note, 127);
            } else {
                sound.equals("P");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Plays one step of a pitched or drum track and returns the ids it started. It first picks the
     * pool, sample map, balance, MIDI channel and priority for the instrument, then reads the step
     * token from the editor row (fromRows) or from melodyText. A rest keeps earlier notes sounding
     * until noteTimer reaches noteDuration; a note or chord stops what is sounding and starts its
     * samples and MIDI notes; "P" stops everything. It returns null if token handling throws.
     */
    public ArrayList generateSounds(boolean fromRows, int row, int priority) {
        if (instrumentName.equals("harmony")) {
            soundPool = MainActivity.harmonySoundPool;
            soundIds = MainActivity.harmonySoundIds;
            // Example: harmonyVolume 80 and harmonyMix 50 give 40, played 30 left and 40 right.
            int level = (int) ((double) MainActivity.harmonyVolume * MainActivity.harmonyMix / 100.0);
            volumeBase = level;
            volumeLeft = level - 10;
            volumeRight = level;
            midiChannel = MainActivity.harmonyChannel;
            // Each instrument branch overrides the caller's priority; a track matching no branch
            // keeps it.
            priority = 5;
        } else if (instrumentName.equals("vocal")) {
            soundPool = MainActivity.vocalSoundPool;
            soundIds = MainActivity.vocalSoundIds;
            int level = (int) ((double) MainActivity.vocalVolume * MainActivity.vocalMix / 100.0);
            volumeBase = level;
            volumeLeft = level - 10;
            volumeRight = level;
            midiChannel = MainActivity.vocalChannel;
            priority = 100;
        } else if (instrumentName.contains("guitar")) {
            soundPool = MainActivity.guitarSoundPool;
            soundIds = MainActivity.guitarSoundIds;
            volumeBase = (int) ((double) MainActivity.guitarVolume * MainActivity.guitarMix / 100.0);
            midiChannel = MainActivity.guitarChannel;
            // phrase must be set before a guitar plays. Bridge and Section4 sections play 10 louder,
            // capped at 100.
            if (phrase.name.contains("Bridge") || phrase.name.contains("Section4")) {
                volumeBase = volumeBase + 10;
                if (volumeBase > 100) {
                    volumeBase = 100;
                }
            }
            volumeLeft = volumeBase;
            // Guitar leans left by 20: a volumeBase of 90 gives 90 left and 70 right.
            volumeRight = volumeLeft - 20;
            priority = 50;
        } else if (instrumentName.equals("bass")) {
            soundPool = MainActivity.bassSoundPool;
            soundIds = MainActivity.bassSoundIds;
            int level = (int) ((double) MainActivity.bassVolume * MainActivity.bassMix / 100.0);
            volumeBase = level;
            volumeLeft = level;
            volumeRight = level;
            midiChannel = MainActivity.bassChannel;
            priority = 20;
        } else if (partKind.equals("drums")) {
            soundPool = MainActivity.drumSoundPool;
            soundIds = MainActivity.drumSoundIds;
            int level = (int) ((double) MainActivity.drumsVolume * MainActivity.drumsMix / 100.0);
            volumeBase = level;
            volumeLeft = level;
            volumeRight = level;
            midiChannel = MainActivity.drumChannel;
            if (instrumentName.equals("kick")) {
                int drumLevel = (int) ((double) MainActivity.kickVolume * MainActivity.drumsMix / 100.0);
                volumeBase = drumLevel;
                volumeLeft = drumLevel;
                volumeRight = drumLevel;
            } else if (instrumentName.equals("snare")) {
                int drumLevel = (int) ((double) MainActivity.snareVolume * MainActivity.drumsMix / 100.0);
                volumeBase = drumLevel;
                volumeLeft = drumLevel;
                volumeRight = drumLevel - 10;
            } else if (instrumentName.equals("closedhats")) {
                int drumLevel = (int) ((double) MainActivity.closedHatsVolume * MainActivity.drumsMix / 100.0);
                volumeBase = drumLevel;
                volumeLeft = drumLevel - 20;
                volumeRight = drumLevel;
            } else if (instrumentName.equals("crash")) {
                int drumLevel = (int) ((double) MainActivity.crashVolume * MainActivity.drumsMix / 100.0);
                volumeBase = drumLevel;
                volumeLeft = drumLevel;
                volumeRight = drumLevel - 20;
            } else if (instrumentName.equals("openhats")) {
                int drumLevel = (int) ((double) MainActivity.openHatsVolume * MainActivity.drumsMix / 100.0);
                volumeBase = drumLevel;
                volumeLeft = drumLevel - 10;
                volumeRight = drumLevel;
            } else if (instrumentName.equals("ride")) {
                int drumLevel = (int) ((double) MainActivity.rideVolume * MainActivity.drumsMix / 100.0);
                volumeBase = drumLevel;
                volumeLeft = drumLevel;
                volumeRight = drumLevel - 20;
            } else if (instrumentName.equals("pedalhihat")) {
                int drumLevel = (int) ((double) MainActivity.pedalHihatVolume * MainActivity.drumsMix / 100.0);
                volumeBase = drumLevel;
                volumeLeft = drumLevel - 20;
                volumeRight = drumLevel;
            } else if (instrumentName.equals("handclap")) {
                int drumLevel = (int) ((double) MainActivity.handclapVolume * MainActivity.drumsMix / 100.0);
                volumeBase = drumLevel;
                volumeLeft = drumLevel;
                volumeRight = drumLevel;
            } else if (instrumentName.equals("tom1")) {
                int drumLevel = (int) ((double) MainActivity.tom1Volume * MainActivity.drumsMix / 100.0);
                volumeBase = drumLevel;
                volumeLeft = drumLevel - 20;
                volumeRight = drumLevel;
            } else if (instrumentName.equals("tom2")) {
                int drumLevel = (int) ((double) MainActivity.tom2Volume * MainActivity.drumsMix / 100.0);
                volumeBase = drumLevel;
                volumeLeft = drumLevel;
                volumeRight = drumLevel - 20;
            }
            priority = 2;
        }
        // The clamps apply to every branch, including the guitar's right side: a volumeBase of 15
        // gives -5, stored as 0.
        if (volumeLeft < 0) {
            volumeLeft = 0;
        }
        if (volumeRight < 0) {
            volumeRight = 0;
        }
        if (volumeLeft > 100) {
            volumeLeft = 100;
        }
        if (volumeRight > 100) {
            volumeRight = 100;
        }
        ArrayList<Integer> streamIds = new ArrayList<>();
        ArrayList<String> noteNames = new ArrayList<>();
        // Harmony steps turn a chord into "*" plus the chord so later code can tell chords from
        // single notes, while "-" and "P" pass through. Tracks that are neither melody nor
        // harmony, such as drums, always get "-".
        boolean isMelody = partKind.equals("melody");
        String token;
        if (fromRows) {
            if (isMelody) {
                token = rowViews.get(row).selectedMelody;
            } else if (!partKind.equals("harmony")) {
                token = "-";
            } else if (rowViews.get(row).selectedHarmony.equals("-") || rowViews.get(row).selectedHarmony.equals("P")) {
                if (rowViews.get(row).selectedHarmony.equals("-") || !rowViews.get(row).selectedHarmony.equals("P")) {
                    token = "-";
                } else {
                    token = "P";
                }
            } else {
                token = "*" + rowViews.get(row).selectedHarmony;
            }
        } else if (isMelody) {
            // This read is outside the try, so a row beyond the tokens of melodyText throws to the
            // caller. Harmony tracks also read melodyText, which rebuildText and regenerateBars
            // fill with the sounding chord per step.
            token = melodyText.split(" ")[row].trim();
            try {
                melodyTextAlt.split(" ")[row].trim();
            } catch (Exception e) {
            }
        } else if (!partKind.equals("harmony")) {
            token = "-";
        } else if (melodyText.split(" ")[row].trim().equals("-") || melodyText.split(" ")[row].trim().equals("P")) {
            if (melodyText.split(" ")[row].trim().equals("-") || !melodyText.split(" ")[row].trim().equals("P")) {
                token = "-";
            } else {
                token = "P";
            }
        } else {
            token = "*" + melodyText.split(" ")[row].trim();
        }
        try {
            // Example: with stepsPerBar 16 and noteDuration 1.0, a held note survives 15 rest
            // steps and is released on the 16th, when noteTimer reaches exactly 1.0; harmony, at
            // 4.0, is released on the 64th.
            noteTimer += 1.0 / MainActivity.stepsPerBar;
            if (token.equals("-") && noteTimer < noteDuration) {
                return streamIds;
            }
            if (token.equals("-") && noteTimer >= noteDuration) {
                noteTimer = 0.0;
                try {
                    // Stops every stream from the last sounding step; on SoundPool this path stops
                    // them whatever stopSdkLimit is.
                    for (int streamId : activeStreamIds) {
                        if (!MainActivity.useSoundPool) {
                            if (streamId >= 0) {
                                MainActivity.audioEngine.stop(streamId);
                            }
                            continue;
                        }
                        try {
                            soundPool.stop(streamId);
                        } catch (Exception e) {
                        }
                    }
                    activeStreamIds.clear();
                } catch (Exception e) {
                }
                try {
                    if (MainActivity.midiEnabled) {
                        for (String name : activeNoteNames) {
                            try {
                                sendNoteRelease(name, midiChannel);
                            } catch (Exception e) {
                            }
                        }
                        activeNoteNames.clear();
                    }
                    return streamIds;
                } catch (Exception e) {
                    return streamIds;
                }
            }
            // A note, chord or pause: the timer restarts and the previous step's streams and MIDI
            // notes are ended before anything new starts.
            noteTimer = 0.0;
            try {
                for (int streamId : activeStreamIds) {
                    try {
                        if (!MainActivity.useSoundPool) {
                            if (streamId >= 0) {
                                MainActivity.audioEngine.stop(streamId);
                            }
                            continue;
                        }
                        // On SoundPool, streams are stopped here only below stopSdkLimit; at or
                        // above it they are not stopped.
                        if (Build.VERSION.SDK_INT < MainActivity.stopSdkLimit) {
                            soundPool.stop(streamId);
                        }
                    } catch (Exception e) {
                    }
                }
                activeStreamIds.clear();
            } catch (Exception e) {
            }
            try {
                if (MainActivity.midiEnabled) {
                    for (String name : activeNoteNames) {
                        try {
                            sendNoteRelease(name, midiChannel);
                        } catch (Exception e) {
                        }
                    }
                    activeNoteNames.clear();
                }
            } catch (Exception e) {
            }
            if (token.equals("-")) {
                return streamIds;
            }
            // "P" skips both branches below and reaches the pause code after the try.
            if (!token.equals("P")) {
                noteTimer = 0.0;
                // A token without "*" is a single note; soundIds must map it, and a missing key
                // throws to the outer catch, which returns null.
                if (!token.contains("*")) {
                    boolean midiEnabled = MainActivity.midiEnabled;
                    // The sample plays unless MIDI is on together with muteAppOnMidiOut. MIDI notes
                    // go out whenever MIDI is on.
                    if (!midiEnabled || midiEnabled && !MainActivity.muteAppOnMidiOut) {
                        int streamId = (Integer) soundIds.get(token);
                        if (!MainActivity.useSoundPool) {
                            MainActivity.audioEngine.play(streamId);
                        } else {
                            streamId = soundPool.play(streamId, MainActivity.masterVolume * (volumeLeft / 100.0F),
                                    volumeRight / 100.0F * MainActivity.masterVolume, priority, 0, 1.0F);
                        }
                        if (streamId != -1) {
                            streamIds.add(Integer.valueOf(streamId));
                        }
                    }
                    if (MainActivity.midiEnabled) {
                        sendNote(token, midiChannel);
                        noteNames.add(token);
                    }
                    // Replacing the lists rather than adding to them makes this step's notes the
                    // ones the next step stops.
                    activeStreamIds = streamIds;
                    activeNoteNames = noteNames;
                    return streamIds;
                }
                // Voice count for the chord: a guitar chord naming C or D, with or without a
                // sharp, gets 3 and other guitar chords 2; a harmony track gets 3 and any other
                // track 2. Example: guitar "*G" gives 2, guitar "*Dm" gives 3.
                int voices = (instrumentName.contains("guitar")
                        ? !token.contains("C") && !token.contains("C#") && !token.contains("D") && !token.contains("D#")
                        : !instrumentName.contains("harmony")) ? 2 : 3;
                // The "*" marker is removed before the name goes to Chord. A chord note that fails
                // only skips that note, and the others still play.
                for (String note : new Chord(token.replace("*", ""), 1, voices).noteSymbols) {
                    try {
                        boolean midiEnabled = MainActivity.midiEnabled;
                        if (!midiEnabled || midiEnabled && !MainActivity.muteAppOnMidiOut) {
                            int streamId = (Integer) soundIds.get(note);
                            if (!MainActivity.useSoundPool) {
                                MainActivity.audioEngine.play(streamId);
                            } else {
                                streamId = soundPool.play(streamId, volumeLeft / 100.0F * MainActivity.masterVolume,
                                        MainActivity.masterVolume * (volumeRight / 100.0F), priority, 0, 1.0F);
                            }
                            if (streamId != -1) {
                                streamIds.add(Integer.valueOf(streamId));
                            }
                        }
                        if (MainActivity.midiEnabled) {
                            sendNote(note, midiChannel);
                            noteNames.add(note);
                        }
                    } catch (Exception e) {
                    }
                }
                activeStreamIds = streamIds;
                activeNoteNames = noteNames;
                return streamIds;
            }
            noteTimer = 0.0;
        } catch (Exception e) {
            return null;
        }
        // pause: stop everything that is still sounding
        try {
            for (int streamId : activeStreamIds) {
                if (!MainActivity.useSoundPool) {
                    if (streamId >= 0) {
                        MainActivity.audioEngine.stop(streamId);
                    }
                    continue;
                }
                try {
                    soundPool.stop(streamId);
                } catch (Exception e) {
                }
            }
            activeStreamIds.clear();
        } catch (Exception e) {
        }
        try {
            if (MainActivity.midiEnabled) {
                for (String name : activeNoteNames) {
                    try {
                        sendNoteRelease(name, midiChannel);
                    } catch (Exception e) {
                    }
                }
                activeNoteNames.clear();
            }
        } catch (Exception e) {
        }
        return streamIds;
    }

    /**
     * Converts a note name with song.noteToMidi and sends a full-velocity note-on on the given
     * channel; values of 1 or less send nothing, and errors are swallowed.
     */
    void sendNote(String note, int channel) {
        try {
            int value = MainActivity.song.noteToMidi(note);
            if (value > 1) {
                MainActivity.midiOutput.sendNoteOn(channel, value, 127);
            } else {
                note.equals("P");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Like startNote, except the step counts as on when its editor row is checked, so rowViews
     * needs this row. Both outputs can fire: the sample plays unless MIDI is on with
     * muteAppOnMidiOut, and the MIDI note goes out whenever MIDI is on.
     */
    int playDrumHit(int row, int priority) {
        if (partKind.equals("drums")) {
            volumeBase = (int) ((double) MainActivity.drumsVolume * MainActivity.drumsMix / 100.0);
            if (instrumentName.equals("kick")) {
                int level = (int) ((double) MainActivity.kickVolume * MainActivity.drumsMix / 100.0);
                volumeBase = level;
                volumeLeft = level;
                volumeRight = level;
            } else if (instrumentName.equals("snare")) {
                int level = (int) ((double) MainActivity.snareVolume * MainActivity.drumsMix / 100.0);
                volumeBase = level;
                volumeLeft = level;
                volumeRight = level - 10;
            } else if (instrumentName.equals("closedhats")) {
                int level = (int) ((double) MainActivity.closedHatsVolume * MainActivity.drumsMix / 100.0);
                volumeBase = level;
                volumeLeft = level - 20;
                volumeRight = level;
            } else if (instrumentName.equals("crash")) {
                int level = (int) ((double) MainActivity.crashVolume * MainActivity.drumsMix / 100.0);
                volumeBase = level;
                volumeLeft = level;
                volumeRight = level - 20;
            } else if (instrumentName.equals("openhats")) {
                int level = (int) ((double) MainActivity.openHatsVolume * MainActivity.drumsMix / 100.0);
                volumeBase = level;
                volumeLeft = level - 10;
                volumeRight = level;
            } else if (instrumentName.equals("ride")) {
                int level = (int) ((double) MainActivity.rideVolume * MainActivity.drumsMix / 100.0);
                volumeBase = level;
                volumeLeft = level;
                volumeRight = level - 20;
            } else if (instrumentName.equals("pedalhihat")) {
                int level = (int) ((double) MainActivity.pedalHihatVolume * MainActivity.drumsMix / 100.0);
                volumeBase = level;
                volumeLeft = level - 20;
                volumeRight = level;
            } else if (instrumentName.equals("handclap")) {
                int level = (int) ((double) MainActivity.handclapVolume * MainActivity.drumsMix / 100.0);
                volumeBase = level;
                volumeLeft = level;
                volumeRight = level;
            } else if (instrumentName.equals("tom1")) {
                int level = (int) ((double) MainActivity.tom1Volume * MainActivity.drumsMix / 100.0);
                volumeBase = level;
                volumeLeft = level - 20;
                volumeRight = level;
            } else if (instrumentName.equals("tom2")) {
                int level = (int) ((double) MainActivity.tom2Volume * MainActivity.drumsMix / 100.0);
                volumeBase = level;
                volumeLeft = level;
                volumeRight = level - 20;
            }
            if (volumeLeft < 0) {
                volumeLeft = 0;
            }
            if (volumeRight < 0) {
                volumeRight = 0;
            }
            if (volumeLeft > 100) {
                volumeLeft = 100;
            }
            if (volumeRight > 100) {
                volumeRight = 100;
            }
        }
        try {
            if (rowViews.get(row).checked) {
                boolean midiEnabled = MainActivity.midiEnabled;
                if (!midiEnabled || midiEnabled && !MainActivity.muteAppOnMidiOut) {
                    try {
                        if (!MainActivity.useSoundPool) {
                            int streamId = currentStreamId;
                            if (streamId >= 0) {
                                MainActivity.audioEngine.stop(streamId);
                            }
                        } else if (Build.VERSION.SDK_INT < MainActivity.stopSdkLimit) {
                            soundPool.stop(currentStreamId);
                        }
                    } catch (Exception e) {
                    }
                    int soundId = (Integer) soundIds.get(soundName);
                    if (!MainActivity.useSoundPool) {
                        MainActivity.audioEngine.play(soundId);
                        lastStreamId = soundId;
                    } else {
                        lastStreamId = soundPool.play(soundId, volumeLeft / 100.0F * MainActivity.masterVolume,
                                volumeRight / 100.0F * MainActivity.masterVolume, priority, 0, 1.0F);
                    }
                    if (lastStreamId != -1) {
                        currentStreamId = lastStreamId;
                    }
                }
                if (MainActivity.midiEnabled) {
                    sendDrumNote(soundName, midiChannel);
                }
                return currentStreamId;
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * For a guitar step, may replace its note with a power chord. It first stores the step length
     * from patternPrimary and clears the variants and alternate texts (melodyTextAlt is rebuilt
     * later by updateTexts). Failures after that reset leave the step as it is.
     */
    void addPowerChordVariants(int index, GrooveSettings groove) {
        try {
            melodyTextAlt = "";
            notes.get(index).stepLength = patternPrimary.stepAt(index).duration;
            notes.get(index).variants.clear();
            notes.get(index).altText = "-";
            notes.get(index).altToken = "-";
            // A step qualifies when it lasts more than beatLength/8 steps (2 at 16), repeats the
            // token before or after it, or follows a token holding "*" and its first letter, such
            // as "*A5" before "A3"; its note must also be the root of the chord in force.
            if (notes.get(index).stepLength > beatLength / 8
                    || index > 0 && notes.get(index).token.equals(notes.get(index - 1).token)
                    || notes.get(index - 1).token.contains("*" + notes.get(index).token.substring(0, 1))
                    || index < notes.size() - 1 && notes.get(index).token.equals(notes.get(index + 1).token)) {
                Note note = new Note(notes.get(index).token);
                if (new Chord(notes.get(index).resolved).root.equals(note.pitchClass)) {
                    notes.get(index).resolved.contains("m");
                    // offer a power chord when the fifth is in the scale
                    for (Note scaleNote : (ArrayList<Note>) groove.scale.notes) {
                        if (note.noteAtOffset(7).name.equals(scaleNote.name)) {
                            // When note.noteAtOffset(7) matches a scale note by name, the chord in
                            // force without "m", plus "5", becomes a variant: resolved "Am" gives
                            // "*A5".
                            notes.get(index).variants.add("*" + notes.get(index).resolved.replace("m", "") + "5");
                        }
                    }
                    if (notes.get(index).variants.size() > 0) {
                        // randomInt is inclusive at both ends, so 1..size minus one indexes every
                        // variant.
                        int pick = randomInt(1, notes.get(index).variants.size());
                        notes.get(index).token = (String) notes.get(index).variants.get(pick - 1);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Decodes drumsText, one decimal number per step, into the ten drum tracks of phrase. Bit 0
     * (value 1) is kick, bit 1 snare, and so on up to bit 9 (value 512) for tom2. Example: 5 is
     * binary 101, which turns on kick and closed hats. It only switches steps on, never off. A
     * non-number such as the "-" written by clearPlayedFlags throws and ends the whole loop at that
     * step.
     */
    void applyDrumsText() {
        int i = 0;
        try {
            for (; i < notes.size(); i++) {
                String bits = Integer.toBinaryString(Integer.parseInt(drumsText.split(" ")[i]));
                // Left-pads to at least 14 digits and keeps the last 10, so the string is always
                // 10 long and bits above the tenth are dropped. Example: 512 gives "1000000000",
                // which turns on only tom2, and 1024 turns on nothing.
                String padded = ("00000000000000" + bits).substring(("00000000000000" + bits).length() - 10);
                if (padded.substring(9, 10).equals("1")) {
                    phrase.kickTrack.notes.get(i).active = true;
                }
                if (padded.substring(8, 9).equals("1")) {
                    phrase.snareTrack.notes.get(i).active = true;
                }
                if (padded.substring(7, 8).equals("1")) {
                    phrase.closedHatsTrack.notes.get(i).active = true;
                }
                if (padded.substring(6, 7).equals("1")) {
                    phrase.crashTrack.notes.get(i).active = true;
                }
                if (padded.substring(5, 6).equals("1")) {
                    phrase.openHatsTrack.notes.get(i).active = true;
                }
                if (padded.substring(4, 5).equals("1")) {
                    phrase.rideTrack.notes.get(i).active = true;
                }
                if (padded.substring(3, 4).equals("1")) {
                    phrase.pedalHihatTrack.notes.get(i).active = true;
                }
                if (padded.substring(2, 3).equals("1")) {
                    phrase.handclapTrack.notes.get(i).active = true;
                }
                if (padded.substring(1, 2).equals("1")) {
                    phrase.tom1Track.notes.get(i).active = true;
                }
                if (padded.substring(0, 1).equals("1")) {
                    phrase.tom2Track.notes.get(i).active = true;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the harmony rhythm. Steps with a chord in harmonyText keep it, and other steps get
     * the last chord or a rest by beat-strength odds. Results go to this track and to
     * phrase.harmonyTrack, so phrase must be set.
     */
    void rebuildText() {
        generateRhythm();
        melodyText = "";
        String tokens = "";
        String fill = "";
        for (int i = 0; i < notes.size(); i++) {
            if (!notes.get(i).active && !notes.get(i).chordChange) {
                melodyText = melodyText + notes.get(i).token + " ";
                tokens = tokens + notes.get(i).token + " ";
                fill = fill + notes.get(i).text + " ";
            } else {
                melodyText = melodyText + notes.get(i).token + " ";
                tokens = tokens + notes.get(i).token + " ";
                fill = fill + "* ";
            }
        }
        melodyText = melodyText.trim();
        tokens.trim();
        fill.trim();
        melodyText = "";
        phrase.harmonyTrack.rhythmText = "";
        String lastChord = "-";
        for (int i = 0; i < notes.size(); i++) {
            try {
                // chordChange is only ever set true here. Steps marked by generateRhythm stay marked
                // even where harmonyText has "-".
                notes.get(i).text = harmonyText.split(" ")[i];
                if (!notes.get(i).text.equals("-")) {
                    lastChord = notes.get(i).text;
                    notes.get(i).chordChange = true;
                }
            } catch (Exception e) {
            }
            try {
                if (notes.get(i).chordChange) {
                    if (!lastChord.equals("-")) {
                        notes.get(i).text = lastChord;
                    }
                    melodyText = melodyText + notes.get(i).text + " ";
                    phrase.harmonyTrack.rhythmText = phrase.harmonyTrack.rhythmText + "1 ";
                } else {
                    // Chance by beat type and class: 15 covers class 0 under types 4, 2 and 0, and
                    // -1 covers unlisted classes and types, which never sound since the roll is at
                    // least 0. Example: type 4 with class 4 gives 73, so 74 of the 101 rolls from
                    // 0 to 100 keep the chord.
                    int chance = 15;
                    switch (notes.get(i).beatType) {
                        case 4:
                            if (notes.get(i).beatClass == 4) {
                                chance = 73;
                            } else if (notes.get(i).beatClass == 2) {
                                chance = 39;
                            } else if (notes.get(i).beatClass == 1) {
                                chance = 9;
                            } else if (notes.get(i).beatClass != 0) {
                                chance = -1;
                            }
                            break;
                        case 2:
                            if (notes.get(i).beatClass == 4) {
                                chance = 61;
                            } else if (notes.get(i).beatClass == 2) {
                                chance = 44;
                            } else if (notes.get(i).beatClass == 1) {
                                chance = 10;
                            } else if (notes.get(i).beatClass != 0) {
                                chance = -1;
                            }
                            break;
                        case 1:
                            if (notes.get(i).beatClass == 4) {
                                chance = 52;
                            } else if (notes.get(i).beatClass == 2) {
                                chance = 51;
                            } else if (notes.get(i).beatClass == 1) {
                                chance = 10;
                            } else if (notes.get(i).beatClass == 0) {
                                chance = 17;
                            } else {
                                chance = -1;
                            }
                            break;
                        case 0:
                            if (notes.get(i).beatClass == 4) {
                                chance = 57;
                            } else if (notes.get(i).beatClass == 2) {
                                chance = 52;
                            } else if (notes.get(i).beatClass == 1) {
                                chance = 11;
                            } else if (notes.get(i).beatClass != 0) {
                                chance = -1;
                            }
                            break;
                        default:
                            chance = -1;
                    }
                    // Step 0 sounds on every roll, since each roll from 0 to 100 is at most 100.
                    if (i == 0) {
                        chance = 100;
                    }
                    try {
                        // With repeatBars every step from the second bar on copies the chordChange
                        // of the step a bar earlier; with twoHalves the second half copies the
                        // first. 101 always sounds, while 0 still sounds on a roll of 0, one time
                        // in 101.
                        if (repeatBars) {
                            if (i >= beatLength) {
                                if (!notes.get(i - beatLength).chordChange) {
                                    chance = 0;
                                } else {
                                    chance = 101;
                                }
                            }
                        } else if (twoHalves && i >= notes.size() / 2) {
                            if (!notes.get(i - notes.size() / 2).chordChange) {
                                chance = 0;
                            } else {
                                chance = 101;
                            }
                        }
                    } catch (Exception e) {
                    }
                    if (randomInt(0, 100) <= chance) {
                        melodyText = melodyText + lastChord + " ";
                        phrase.harmonyTrack.rhythmText = phrase.harmonyTrack.rhythmText + "1 ";
                    } else {
                        melodyText = melodyText + "- ";
                        phrase.harmonyTrack.rhythmText = phrase.harmonyTrack.rhythmText + "- ";
                    }
                }
            } catch (Exception e) {
            }
        }
        harmonyText = harmonyText.trim();
        melodyText = melodyText.trim();
        rhythmText = rhythmText.trim();
        phrase.harmonyTrack.melodyText = melodyText.trim();
        setMelodyText(melodyText.trim());
    }

    /**
     * Harmony, system and melody rows load options keyed by the harmony track's root, "-" and
     * scale mode, such as "A-Minor", so phrase.harmonyTrack must be set.
     */
    void refreshRows() {
        try {
            for (PartRowView row : rowViews) {
                row.updateStripes();
                if (partKind.equals("harmony") || partKind.equals("system")) {
                    row.loadOptions(phrase.harmonyTrack.scaleRoot + "-" + phrase.harmonyTrack.scaleMode);
                }
                if (partKind.equals("melody")) {
                    row.loadOptions(phrase.harmonyTrack.scaleRoot + "-" + phrase.harmonyTrack.scaleMode);
                }
                if (partKind.equals("drums")) {
                    row.enabledCheckBox.setChecked(row.checked);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies each step's token, chord and row text into its editor row and selects the matching
     * item; harmony rows show the token, and drum rows take the active flag as checked. There is
     * no catch, so rowViews must hold at least as many rows as notes.
     */
    void loadRowsFromNotes() {
        int i = 0;
        for (Bar bar : notes) {
            PartRowView row = rowViews.get(i);
            row.selectedMelody = bar.token;
            row.selectedHarmony = bar.text;
            row.rowText = bar.rowText;
            if (partKind.equals("melody")) {
                row.selectMelodyItem();
            }
            if (partKind.equals("harmony")) {
                row.selectedHarmony = bar.token;
                row.selectHarmonyItem();
            }
            if (partKind.equals("drums")) {
                row.checked = bar.active;
            }
            i++;
        }
    }

    /**
     * Ticks each drum row's checkbox from its step's active flag; rows of other part kinds are
     * left alone.
     */
    void syncCheckboxes() {
        int i = 0;
        for (Bar bar : notes) {
            PartRowView row = rowViews.get(i);
            if (partKind.equals("drums")) {
                row.enabledCheckBox.setChecked(bar.active);
            }
            i++;
        }
    }

    /**
     * Example: rows checked, unchecked, checked give "1 0 1".
     */
    void buildCheckState() {
        try {
            checkedText = "";
            for (PartRowView row : rowViews) {
                checkedText = checkedText + (row.checked ? "1 " : "0 ");
            }
            checkedText = checkedText.trim();
        } catch (Exception e) {
        }
    }

    /**
     * Turns off steps whose position lies in from..to and where position + offset is a multiple of
     * step, each when a 0..100 roll is at most chance (chance + 1 times in 101); mutedCount counts
     * them. A step of 0 throws on the first step in range, leaving mutedCount at 0.
     */
    void muteRandomHits(int from, int to, int offset, int step, int chance) {
        try {
            mutedCount = 0;
            for (Bar bar : notes) {
                int index = bar.position;
                if (index >= from && index <= to && (index + offset) % step == 0 && randomInt(0, 100) <= chance) {
                    bar.active = false;
                    mutedCount++;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Removes this track's linked notes from the phrase-wide list by name, so an equal note at the
     * same step from another track is removed too.
     */
    void clearNoteLinks() {
        for (int i = 0; i < notes.size(); i++) {
            try {
                for (Note note : (ArrayList<Note>) notes.get(i).linkedNotes) {
                    // Iterating a copy lets the loop remove from the shared list without a
                    // ConcurrentModificationException.
                    for (Note other : new ArrayList<Note>(((Bar) phrase.hits.get(i)).linkedNotes)) {
                        if (note.name.equals(other.name)) {
                            ((Bar) phrase.hits.get(i)).linkedNotes.remove(other);
                        }
                    }
                }
                notes.get(i).linkedNotes.clear();
                notes.get(i).note = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sets the beat grid per drum from MainActivity.stepsPerBar: start step, spacing in steps and
     * strength limits. Example at 16 steps per bar: kick every 8 from 0, snare every 8 from 4,
     * hats, crash and ride every 2, toms every 4 from 2, and other names every 4 from 0.
     */
    void computeBeatParams() {
        try {
            String name = this.instrumentName;
            startBeat = 0;
            stepBeats = MainActivity.stepsPerBar / 4;
            offsetBeats = 0;
            rhythmSpacing = 1;
            maxStrength = 10;
            strengthLimit = 100;
            // kick: beats 1 and 3
            if (name.equals("kick")) {
                startBeat = 0;
                stepBeats = MainActivity.stepsPerBar / 2;
                offsetBeats = 0;
                rhythmSpacing = 1;
                maxStrength = 100;
                strengthLimit = 100;
            }
            // snare: beats 2 and 4
            if (name.equals("snare")) {
                int perBar = MainActivity.stepsPerBar;
                // At fewer than 4 steps per bar the quarter rounds to 0, so the snare starts on
                // step 1 instead.
                if ((startBeat = perBar / 4) == 0) {
                    startBeat = 1;
                }
                stepBeats = perBar / 2;
                offsetBeats = 0;
                rhythmSpacing = 1;
                maxStrength = 100;
                strengthLimit = 100;
            }
            if (name.equals("closedhats")) {
                stepBeats = MainActivity.stepsPerBar / 8;
                startBeat = 0;
                rhythmSpacing = 1;
                offsetBeats = 0;
                maxStrength = 100;
                strengthLimit = 100;
            }
            if (name.equals("crash")) {
                stepBeats = MainActivity.stepsPerBar / 8;
                startBeat = 0;
                rhythmSpacing = 1;
                offsetBeats = 0;
                maxStrength = 10;
                strengthLimit = 50;
            }
            if (name.equals("ride")) {
                stepBeats = MainActivity.stepsPerBar / 8;
                startBeat = 0;
                rhythmSpacing = 1;
                offsetBeats = 0;
                maxStrength = 10;
                strengthLimit = 50;
            }
            if (name.startsWith("tom")) {
                int perBar = MainActivity.stepsPerBar;
                stepBeats = perBar / 4;
                startBeat = perBar / 8;
                rhythmSpacing = 1;
                offsetBeats = 0;
                maxStrength = 10;
                strengthLimit = 100;
            }
            if (rhythmSpacing < 1) {
                rhythmSpacing = 1;
            }
            // Spacing is at least 2 steps: at 8 steps per bar the hats would get 1 and are raised
            // to 2.
            if (stepBeats < 2) {
                stepBeats = 2;
            }
        } catch (Exception e) {
            startBeat = 0;
            stepBeats = 2;
            offsetBeats = 0;
            rhythmSpacing = 1;
        }
    }

    /**
     * Turns on steps in from..to where position + offset is a multiple of step. Classes above 1
     * pass at chance, class 1 at chance/3, and class 0 only on beat types above 0 at chance/5;
     * other classes never pass. Example with chance 100: class 1 uses 33, so 34 of 101 rolls pass.
     * It never turns a step off, and hitsCount counts the steps it switched on.
     */
    void addRandomHits(int from, int to, int offset, int step, int chance) {
        try {
            hitsCount = 0;
            for (Bar bar : notes) {
                int index = bar.position;
                if (index >= from && index <= to && (index + offset) % step == 0) {
                    int beatClass = bar.beatClass;
                    if (beatClass > 1) {
                        if (randomInt(0, 100) > chance) {
                            continue;
                        }
                        bar.active = true;
                    } else if (beatClass == 1) {
                        if (randomInt(0, 100) > chance / 3) {
                            continue;
                        }
                        bar.active = true;
                    } else {
                        if (beatClass != 0 || bar.beatType <= 0 || randomInt(0, 100) > chance / 5) {
                            continue;
                        }
                        bar.active = true;
                    }
                    hitsCount++;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stores the progression, one token per step, and derives per step: text, chordChange (a chord
     * starts here) and resolved (the chord in force, carried forward, or "-" before the first
     * chord). harmony must hold at least noteCount tokens, because the loop is outside the try.
     */
    void setHarmonyText(String harmony) {
        try {
            // an empty progression starts with the first chord of the scale
            if (harmony.replace("-", "").trim().equals("")) {
                // The first token is replaced by the scale's first chord, since substring(2) skips
                // the leading "- ". Example: "- - - -" becomes that chord followed by " - - -". An
                // empty string throws in substring and is kept unchanged.
                harmony = (String) new ScaleChords().buildScaleChords(scaleRoot, scaleMode).get(0) + " " + harmony.substring(2);
            }
        } catch (Exception e) {
        }
        this.harmonyText = harmony;
        harmonyPattern = new Measure(harmony.trim(), this.beatLength);
        String lastChord = "-";
        for (int i = 0; i < noteCount; i++) {
            notes.get(i).text = harmony.split(" ")[i];
            if (!harmony.split(" ")[i].equals("-")) {
                lastChord = harmony.split(" ")[i];
                notes.get(i).chordChange = true;
            } else {
                notes.get(i).chordChange = false;
            }
            notes.get(i).resolved = lastChord;
        }
    }

    /**
     * Copies per-instrument settings from MainActivity and re-rolls the random form flags. It runs
     * in the constructor and again from generatePart, generateGuitar and regenerateBars, so each
     * call can change the form. Names matching none of vocal, guitar or bass keep their earlier
     * repeat settings; the name also sets partKind, the MIDI channel and the note range.
     */
    void applySettings() {
        if (instrumentName.contains("vocal")) {
            useAdvanced = MainActivity.vocalAdvanced;
            usePhraseRepeat = MainActivity.vocalRepeatPhrases;
            repeatChance = MainActivity.vocalRepeatChance;
            rhythmDensity = MainActivity.vocalRhythmDensity;
            midiChannel = MainActivity.vocalChannel;
        } else if (!instrumentName.contains("bass")) {
            if (instrumentName.contains("guitar")) {
                midiChannel = MainActivity.guitarChannel;
                if (!altMode) {
                    useAdvanced = MainActivity.guitarAdvanced;
                    usePhraseRepeat = MainActivity.guitarRepeatPhrases;
                    repeatChance = MainActivity.guitarRepeatChance;
                    rhythmDensity = MainActivity.guitarRhythmDensity;
                } else {
                    useAdvanced = MainActivity.bridgeGuitarAdvanced;
                    usePhraseRepeat = MainActivity.bridgeGuitarRepeatPhrases;
                    repeatChance = MainActivity.bridgeGuitarRepeatChance;
                    rhythmDensity = MainActivity.bridgeGuitarRhythmDensity;
                }
            }
        } else {
            useAdvanced = MainActivity.bassAdvanced;
            usePhraseRepeat = MainActivity.bassRepeatPhrases;
            repeatChance = MainActivity.bassRepeatChance;
            rhythmDensity = MainActivity.bassRhythmDensity;
            midiChannel = MainActivity.bassChannel;
        }
        // Example: 64 steps with beatLength 16 gives 64/32 = 2, so twoHalves is on; 32 steps gives
        // 1, so it is off.
        if (noteCount / (this.beatLength * 2) >= 2) {
            twoHalves = true;
        } else {
            twoHalves = false;
        }
        // Each roll of 0..100 passes when below the chance, so a chance of 30 passes 30 times in
        // 101. repeatRoll and fillRoll are kept for the harmony override below.
        int repeatRoll = randomInt(0, 100);
        if (repeatRoll < MainActivity.repeatBarsChance) {
            repeatBars = true;
            if (instrumentName.contains("vocal") && randomInt(0, 100) < MainActivity.repeatBarsChance) {
                vocalBarRepeat = true;
            }
        } else {
            repeatBars = false;
        }
        int fillRoll = randomInt(0, 100);
        if (fillRoll < MainActivity.halfBarRepeatChance) {
            hasFill = true;
        } else {
            hasFill = false;
        }
        // The harmony track takes a four-bar noteDuration and the harmony channel, and
        // repeatBars and hasFill are reset against 70 and 5. The instrument name tells it, as
        // partKind still holds its default "harmony" for every track on the constructor's call.
        if (instrumentName.equals("harmony")) {
            midiChannel = MainActivity.harmonyChannel;
            noteDuration = 4.0;
            if (repeatRoll < 70) {
                repeatBars = true;
            } else {
                repeatBars = false;
            }
            if (fillRoll < 5) {
                hasFill = true;
            } else {
                hasFill = false;
            }
        }
        // Each of the three repeat kinds needs its own roll under repeatChance as well as its base
        // flag or length test, so a repeatChance of 0 turns all three off.
        if (randomInt(0, 100) < repeatChance && noteCount / (this.beatLength * 2) >= 2) {
            repeatSecondHalf = true;
        } else {
            repeatSecondHalf = false;
        }
        if (randomInt(0, 100) < repeatChance && repeatBars) {
            repeatEveryBar = true;
        } else {
            repeatEveryBar = false;
        }
        if (randomInt(0, 100) < repeatChance && hasFill) {
            repeatHalfBar = true;
        } else {
            repeatHalfBar = false;
        }
        // Matched with contains, so any name holding one of these ten, such as "ride2", becomes a
        // drum.
        if (instrumentName.contains("kick") || instrumentName.contains("snare") || instrumentName.contains("closedhats")
                || instrumentName.contains("crash") || instrumentName.contains("openhats") || instrumentName.contains("ride")
                || instrumentName.contains("pedalhihat") || instrumentName.contains("handclap")
                || instrumentName.contains("tom1") || instrumentName.contains("tom2")) {
            partKind = "drums";
            midiChannel = MainActivity.drumChannel;
            setDrumSound();
        }
        if (instrumentName.contains("bass")) {
            transposeEnabled = true;
            partKind = "melody";
            lowNote = MainActivity.bassLowNote;
            highNote = MainActivity.bassHighNote;
            // Midpoint by integer division: 40 and 65 give 52.
            centerNote = (lowNote + highNote) / 2;
            chooseVariant();
            if (randomInt(0, 100) <= MainActivity.bassAccentChance) {
                accented = true;
            } else {
                accented = false;
            }
        }
        if (instrumentName.contains("guitar")) {
            transposeEnabled = true;
            partKind = "melody";
            lowNote = MainActivity.guitarLowNote;
            highNote = MainActivity.guitarHighNote;
            centerNote = (lowNote + highNote) / 2;
            // Only exact-case "Bridge" or "Section4" switch the range here; the constructor's
            // altMode test also accepts other cases.
            if (sectionName.contains("Bridge") || sectionName.contains("Section4")) {
                lowNote = MainActivity.bridgeGuitarLowNote;
                highNote = MainActivity.bridgeGuitarHighNote;
                centerNote = (lowNote + highNote) / 2;
            }
            chooseVariant();
            if (randomInt(0, 100) <= MainActivity.guitarAccentChance) {
                accented = true;
            } else {
                accented = false;
            }
        }
        if (instrumentName.contains("vocal")) {
            transposeEnabled = true;
            partKind = "melody";
            hasLyrics = true;
            lowNote = MainActivity.vocalLowNote;
            highNote = MainActivity.vocalHighNote;
            centerNote = (lowNote + highNote) / 2;
            // phraseType starts at 1, and chooseVariant may re-roll it when useAdvanced is set.
            phraseType = 1;
            chooseVariant();
            // variant becomes 3 when the roll is at most vocalFullPhraseChance, otherwise 2 for 80
            // of 101 rolls, otherwise 1.
            if (randomInt(0, 100) <= MainActivity.vocalFullPhraseChance) {
                variant = 3;
            } else if (randomInt(0, 100) < 80) {
                variant = 2;
            } else {
                variant = 1;
            }
            if (randomInt(0, 100) <= MainActivity.vocalAccentChance) {
                accented = true;
            } else {
                accented = false;
            }
            // Example: variant 2 with 32 steps does not keep the ending; it falls through, and
            // hasEnding goes back to false with tailRests 0. Variant 2 with more than 32 steps
            // keeps 4 tail steps, variant 3 keeps 4 and variant 1 keeps 2.
            if (randomInt(0, 100) <= MainActivity.vocalEndingChance) {
                hasEnding = true;
                tailRests = 4;
                int currentVariant = variant;
                if (currentVariant == 3) {
                    tailRests = 4;
                    return;
                }
                if (currentVariant != 2) {
                    if (currentVariant == 1) {
                        tailRests = 2;
                    }
                    return;
                }
                if (noteCount > 32) {
                    tailRests = 4;
                    return;
                }
            }
            hasEnding = false;
            tailRests = 0;
        }
    }

    /**
     * Token i goes to Bar i; melody needs at least noteCount tokens split by single spaces, or the
     * array read throws to the caller after melodyText is already stored.
     */
    void setMelodyText(String melody) {
        melodyText = melody;
        for (int i = 0; i < noteCount; i++) {
            notes.get(i).token = melody.split(" ")[i];
        }
    }

    /**
     * As setMelodyText for both texts; a short melodyAlt throws after the earlier steps' tokens
     * are already stored.
     */
    void setMelodyTexts(String melody, String melodyAlt) {
        melodyText = melody;
        melodyTextAlt = melodyAlt;
        for (int i = 0; i < noteCount; i++) {
            notes.get(i).token = melody.split(" ")[i];
            notes.get(i).altToken = melodyAlt.split(" ")[i];
        }
    }

    /**
     * Percentage chances for applyRhythmRange. Exact names are tested first, then substrings
     * ("ride", "crash", "cowbell"), then the name lists, which match against the whole list text.
     * A name such as "ride2" is therefore caught by the looser "ride" test.
     */
    void computeProbabilities() {
        if (instrumentName.equals("kick")) {
            chanceStrong = 100;
            typeChance4 = 100;
            typeChance2 = 50;
            typeChance0 = 5;
            typeChance1 = 5;
            classChance4 = 100;
            classChance2 = 30;
            classChance0 = 10;
        } else if (instrumentName.equals("snare")) {
            chanceStrong = 0;
            typeChance4 = 0;
            typeChance2 = 0;
            typeChance0 = 100;
            typeChance1 = 100;
            classChance4 = 100;
            classChance2 = 50;
            classChance0 = 10;
            // With only 4 steps per bar, the snare classChance0 rises from 10 to 50.
            if (MainActivity.stepsPerBar == 4) {
                classChance0 = 50;
            }
        } else if (instrumentName.equals("closedhats")) {
            chanceStrong = 100;
            typeChance4 = 100;
            typeChance2 = 100;
            typeChance0 = 100;
            typeChance1 = 100;
            classChance4 = 100;
            classChance2 = 80;
            classChance0 = 0;
        } else if (instrumentName.equals("openhats")) {
            chanceStrong = 100;
            typeChance4 = 100;
            typeChance2 = 100;
            typeChance0 = 5;
            typeChance1 = 5;
            classChance4 = 100;
            classChance2 = 30;
            classChance0 = 10;
        } else if (instrumentName.contains("ride")) {
            chanceStrong = 100;
            typeChance4 = 100;
            typeChance2 = 100;
            typeChance0 = 100;
            typeChance1 = 100;
            classChance4 = 100;
            classChance2 = 80;
            classChance0 = 0;
        } else if (instrumentName.contains("crash")) {
            chanceStrong = 30;
            typeChance4 = 30;
            typeChance2 = 15;
            typeChance0 = 0;
            typeChance1 = 0;
            classChance4 = 100;
            classChance2 = 0;
            classChance0 = 0;
        } else if (instrumentName.contains("cowbell")) {
            chanceStrong = 0;
            typeChance4 = 0;
            typeChance2 = 0;
            typeChance0 = 100;
            typeChance1 = 100;
            classChance4 = 0;
            classChance2 = 70;
            classChance0 = 50;
        } else if (instrumentName.equals("handclap")) {
            chanceStrong = 0;
            typeChance4 = 0;
            typeChance2 = 0;
            typeChance0 = 100;
            typeChance1 = 100;
            classChance4 = 100;
            classChance2 = 50;
            classChance0 = 10;
            if (MainActivity.stepsPerBar == 4) {
                classChance0 = 50;
            }
        } else if (instrumentName.equals("sidestick")) {
            chanceStrong = 0;
            typeChance4 = 0;
            typeChance2 = 0;
            typeChance0 = 100;
            typeChance1 = 100;
            classChance4 = 100;
            classChance2 = 50;
            classChance0 = 10;
            if (MainActivity.stepsPerBar == 4) {
                classChance0 = 50;
            }
        } else if (tomNames.contains(instrumentName)) {
            chanceStrong = 0;
            typeChance4 = 0;
            typeChance2 = 0;
            typeChance0 = 5;
            typeChance1 = 5;
            classChance4 = 0;
            classChance2 = 5;
            classChance0 = 5;
        } else if (crashNames.contains(instrumentName)) {
            chanceStrong = 30;
            typeChance4 = 30;
            typeChance2 = 15;
            typeChance0 = 0;
            typeChance1 = 0;
            classChance4 = 100;
            classChance2 = 0;
            classChance0 = 0;
        } else if (rideNames.contains(instrumentName)) {
            chanceStrong = 100;
            typeChance4 = 100;
            typeChance2 = 100;
            typeChance0 = 100;
            typeChance1 = 100;
            classChance4 = 100;
            classChance2 = 80;
            classChance0 = 0;
        } else {
            chanceStrong = 0;
            typeChance4 = 0;
            typeChance2 = 0;
            typeChance0 = 5;
            typeChance1 = 5;
            classChance4 = 0;
            classChance2 = 10;
            classChance0 = 10;
        }
    }

    /**
     * Hit chances per drum name. Kick and crash fall through to the end and take hitChance0x1 and
     * hitChance0x0 from last (15 for kick, 1 for crash). Every other branch returns early with its
     * own values, and unlisted names end with all zeros.
     */
    void computeHitChances() {
        String name = this.instrumentName;
        int last = 15;
        if (name.equals("kick")) {
            hitChance4x4 = 100;
            hitChance4x2 = 25;
            hitChance4x1 = 15;
            hitChance4x0 = 25;
            hitChance1x4 = 25;
            hitChance1x2 = 25;
            hitChance1x1 = 8;
            hitChance1x0 = 30;
            hitChance2x4 = 95;
            hitChance2x2 = 30;
            hitChance2x1 = 15;
            hitChance2x0 = 15;
            hitChance0x4 = 30;
            hitChance0x2 = 15;
        } else {
            if (name.equals("snare")) {
                hitChance4x4 = 10;
                hitChance4x2 = 10;
                hitChance4x1 = 12;
                hitChance4x0 = 10;
                hitChance1x4 = 80;
                hitChance1x2 = 12;
                hitChance1x1 = 12;
                hitChance1x0 = 24;
                hitChance2x4 = 25;
                hitChance2x2 = 10;
                hitChance2x1 = 20;
                hitChance2x0 = 15;
                hitChance0x4 = 70;
                hitChance0x2 = 11;
                hitChance0x1 = 15;
                hitChance0x0 = 25;
                return;
            }
            if (name.equals("closedhats")) {
                hitChance4x4 = 33;
                hitChance4x2 = 25;
                hitChance4x1 = 6;
                hitChance4x0 = 10;
                hitChance1x4 = 30;
                hitChance1x2 = 25;
                hitChance1x1 = 7;
                hitChance1x0 = 12;
                hitChance2x4 = 40;
                hitChance2x2 = 28;
                hitChance2x1 = 5;
                hitChance2x0 = 15;
                hitChance0x4 = 33;
                hitChance0x2 = 20;
                hitChance0x1 = 8;
                hitChance0x0 = 16;
                return;
            }
            if (name.equals("openhats")) {
                hitChance4x4 = 15;
                hitChance4x2 = 8;
                hitChance4x1 = 12;
                hitChance4x0 = 3;
                hitChance1x4 = 11;
                hitChance1x2 = 8;
                hitChance1x1 = 2;
                hitChance1x0 = 2;
                hitChance2x4 = 12;
                hitChance2x2 = 10;
                hitChance2x1 = 0;
                hitChance2x0 = 4;
                hitChance0x4 = 10;
                hitChance0x2 = 8;
                hitChance0x1 = 2;
                hitChance0x0 = 3;
                return;
            }
            if (name.contains("ride")) {
                hitChance4x4 = 25;
                hitChance4x2 = 15;
                hitChance4x1 = 3;
                hitChance4x0 = 10;
                hitChance1x4 = 25;
                hitChance1x2 = 12;
                hitChance1x1 = 8;
                hitChance1x0 = 8;
                hitChance2x4 = 25;
                hitChance2x2 = 16;
                hitChance2x1 = 3;
                hitChance2x0 = 8;
                hitChance0x4 = 22;
                hitChance0x2 = 12;
                hitChance0x1 = 6;
                hitChance0x0 = 10;
                return;
            }
            boolean isCrash = name.contains("crash");
            last = 1;
            // Past this point every non-crash name ends with hitChance0x2, 0x1 and 0x0 at 0 and
            // returns; the nested branches differ only in how many earlier fields they set before
            // falling through. Cowbell keeps 1 at 4x4, 1x2 and 0x4, handclap keeps 1 at 2x4, and
            // sidestick and unmatched names end all zero.
            if (!isCrash) {
                if (name.contains("cowbell")) {
                    hitChance4x4 = 1;
                    hitChance4x2 = 0;
                    hitChance4x1 = 0;
                    hitChance4x0 = 0;
                    hitChance1x4 = 0;
                    hitChance1x2 = 1;
                    hitChance1x1 = 0;
                    hitChance1x0 = 0;
                    hitChance2x4 = 0;
                    hitChance2x2 = 0;
                    hitChance2x1 = 0;
                    hitChance2x0 = 0;
                    hitChance0x4 = 1;
                } else {
                    if (name.equals("handclap")) {
                        hitChance4x4 = 0;
                        hitChance4x2 = 0;
                        hitChance4x1 = 0;
                        hitChance4x0 = 0;
                        hitChance1x4 = 0;
                        hitChance1x2 = 0;
                        hitChance1x1 = 0;
                        hitChance1x0 = 0;
                        hitChance2x4 = 1;
                    } else {
                        if (!name.equals("sidestick")) {
                            // Names found in tomNames, by its substring match, return with their
                            // own values.
                            if (tomNames.contains(name)) {
                                hitChance4x4 = 5;
                                hitChance4x2 = 5;
                                hitChance4x1 = 5;
                                hitChance4x0 = 7;
                                hitChance1x4 = 7;
                                hitChance1x2 = 10;
                                hitChance1x1 = 4;
                                hitChance1x0 = 8;
                                hitChance2x4 = 10;
                                hitChance2x2 = 10;
                                hitChance2x1 = 8;
                                hitChance2x0 = 5;
                                hitChance0x4 = 10;
                                hitChance0x2 = 10;
                                hitChance0x1 = 5;
                                hitChance0x0 = 8;
                                return;
                            }
                            if (!crashNames.contains(name)) {
                                rideNames.contains(name);
                            }
                        }
                        hitChance4x4 = 0;
                        hitChance4x2 = 0;
                        hitChance4x1 = 0;
                        hitChance4x0 = 0;
                        hitChance1x4 = 0;
                        hitChance1x2 = 0;
                        hitChance1x1 = 0;
                        hitChance1x0 = 0;
                        hitChance2x4 = 0;
                    }
                    hitChance2x2 = 0;
                    hitChance2x1 = 0;
                    hitChance2x0 = 0;
                    hitChance0x4 = 0;
                }
                hitChance0x2 = 0;
                hitChance0x1 = 0;
                hitChance0x0 = 0;
                return;
            }
            // Crash values; the tail then sets hitChance0x1 and 0x0 to 1.
            hitChance4x4 = 8;
            hitChance4x2 = 3;
            hitChance4x1 = 0;
            hitChance4x0 = 2;
            hitChance1x4 = 4;
            hitChance1x2 = 3;
            hitChance1x1 = 1;
            hitChance1x0 = 1;
            hitChance2x4 = 5;
            hitChance2x2 = 3;
            hitChance2x1 = 0;
            hitChance2x0 = 1;
            hitChance0x4 = 4;
            hitChance0x2 = 3;
        }
        hitChance0x1 = last;
        hitChance0x0 = last;
    }

    /**
     * Maps the track name to its sample name for drumSoundIds and the MIDI note table; unlisted
     * names, such as kick and snare, are used as they are. Example: "tom1" becomes "midtom", which
     * sendDrumNote maps to note 47.
     */
    void setDrumSound() {
        try {
            soundName = instrumentName;
            if (instrumentName.equals("closedhats")) {
                soundName = "hats";
            } else if (instrumentName.equals("crash")) {
                soundName = "cymbal";
            } else if (instrumentName.equals("openhats")) {
                soundName = "hihatsopen";
            } else if (instrumentName.equals("pedalhihat")) {
                soundName = "hihatspedal";
            } else if (instrumentName.equals("tom1")) {
                soundName = "midtom";
            } else if (instrumentName.equals("tom2")) {
                soundName = "hightom";
            }
            soundPool = MainActivity.drumSoundPool;
            soundIds = MainActivity.drumSoundIds;
        } catch (Exception e) {
        }
    }

    /**
     * Only "kick" and the exact string "pedalhihat " get maxLevel 0 and minLevel 1; every other
     * name, listed or not, gets maxLevel 1 and minLevel 0.
     */
    void computeDrumFlags() {
        String name = this.instrumentName;
        if (!name.equals("kick")) {
            if (name.equals("snare") || name.equals("openhats") || name.equals("closedhats") || name.equals("tom1")
                    || name.equals("tom2") || name.equals("floortom") || name.equals("ride") || name.equals("crash")
                    || name.equals("sidestick ") || name.equals("handclap ")) {
                maxLevel = 1;
                minLevel = 0;
                return;
            }
            if (!name.equals("pedalhihat ")) {
                if (!name.equals("tom3 ") && !name.equals("tom4 ") && !name.equals("tom5 ") && !name.equals("tom6 ")
                        && !name.equals("ridebell ") && !name.equals("chinesecymbal ") && !name.equals("tambourine ")
                        && !name.equals("cowbell ") && !name.equals("vibraslap ") && !name.equals("crash2 ")
                        && !name.equals("ride2 ") && !name.equals("hibongo ") && !name.equals("lowbongo ")
                        && !name.equals("mutehiconga ") && !name.equals("openhiconga ") && !name.equals("lowconga ")
                        && !name.equals("hightimbale ") && !name.equals("lowtimbale ") && !name.equals("highagogo ")
                        && !name.equals("lowagogo ") && !name.equals("cabasa ") && !name.equals("maracas ")
                        && !name.equals("shortwhistle ") && !name.equals("longwhistle ") && !name.equals("shortguiro ")
                        && !name.equals("longguiro ") && !name.equals("claves ") && !name.equals("highwoodblock ")
                        && !name.equals("lowwoodblock ") && !name.equals("mutecuica ") && !name.equals("opencuica ")
                        && !name.equals("mutetriangle ")) {
                    name.equals("opentriangle ");
                }
                maxLevel = 1;
                minLevel = 0;
                return;
            }
        }
        maxLevel = 0;
        minLevel = 1;
    }

    /**
     * Sends note-off on MIDI channel index 9 for each of the eleven drum samples in sendDrumNote's
     * table, then clears activeNoteNames without releasing those notes; samples playing through
     * SoundPool or audioEngine are not stopped here.
     */
    void stopAllNotes() {
        try {
            if (MainActivity.midiEnabled) {
                try {
                    sendDrumRelease("kick", 9);
                    sendDrumRelease("snare", 9);
                    sendDrumRelease("hats", 9);
                    sendDrumRelease("cymbal", 9);
                    sendDrumRelease("lowtom", 9);
                    sendDrumRelease("midtom", 9);
                    sendDrumRelease("hightom", 9);
                    sendDrumRelease("hihatsopen", 9);
                    sendDrumRelease("hihatspedal", 9);
                    sendDrumRelease("handclap", 9);
                    sendDrumRelease("ride", 9);
                } catch (Exception e) {
                }
                activeNoteNames.clear();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Without useAdvanced phraseType is left as it is. Rolls 0..69 give 1 (70 of 101), 70..79 give
     * 2, 80..89 give 3, and 90..100 give 4.
     */
    void chooseVariant() {
        if (useAdvanced) {
            int roll = randomInt(0, 100);
            phraseType = roll < 70 ? 1 : roll < 80 ? 2 : roll < 90 ? 3 : 4;
        }
    }

    /**
     * Sends note-off for each note generateSounds left sounding on this track's channel, then
     * clears the list; with MIDI off nothing is sent and the list is kept.
     */
    void releaseMidiNotes() {
        try {
            if (MainActivity.midiEnabled) {
                for (String name : activeNoteNames) {
                    try {
                        sendNoteRelease(name, midiChannel);
                    } catch (Exception e) {
                    }
                }
                activeNoteNames.clear();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Re-chooses chords for active steps through picker and rebuilds harmonyText. In melodyText,
     * the chord in force goes on steps whose previous token is not "-". phrase must be set for
     * sameScale.
     */
    void renderPattern(boolean isNew) {
        melodyText = "";
        harmonyText = "";
        String tokens = "";
        String fill = "";
        for (int i = 0; i < notes.size(); i++) {
            if (notes.get(i).active) {
                melodyText = melodyText + notes.get(i).token + " ";
                tokens = tokens + notes.get(i).token + " ";
                fill = fill + "* ";
            } else {
                melodyText = melodyText + notes.get(i).token + " ";
                tokens = tokens + notes.get(i).token + " ";
                fill = fill + notes.get(i).text + " ";
            }
            harmonyText = harmonyText + notes.get(i).text + " ";
        }
        melodyText = melodyText.trim();
        String trimmedTokens = tokens.trim();
        harmonyText = harmonyText.trim();
        // picker receives the current tokens, the chords, and "*" on active steps, with an empty
        // rhythm and fresh generation off.
        picker.generate(melodyText, harmonyText, scaleRoot, scaleMode, trimmedTokens, fill.trim(), "", "", this.beatLength, false);
        harmonyText = "";
        melodyText = "";
        String lastChord = "-";
        for (int i = 0; i < notes.size(); i++) {
            try {
                if (notes.get(i).active) {
                    String previous = notes.get(i).text;
                    notes.get(i).chooseChord(picker, isNew, phrase.sameScale);
                    // chooseChord is called up to 11 times in all, stopping as soon as the chord
                    // differs; if it never differs, the same chord is kept.
                    if (previous.equals(notes.get(i).text)) {
                        // retry a few times to get a different chord
                        for (int retry = 0; retry < 10; retry++) {
                            notes.get(i).chooseChord(picker, isNew, phrase.sameScale);
                            if (!previous.equals(notes.get(i).text)) {
                                break;
                            }
                        }
                    }
                    lastChord = notes.get(i).text;
                    notes.get(i).resolved = lastChord;
                    harmonyText = harmonyText + notes.get(i).text + " ";
                    melodyText = melodyText + notes.get(i).text + " ";
                } else if (!notes.get(i).text.equals("-")) {
                    lastChord = notes.get(i).text;
                    notes.get(i).resolved = lastChord;
                    harmonyText = harmonyText + notes.get(i).text + " ";
                    melodyText = melodyText + notes.get(i).text + " ";
                } else {
                    // Unlike setHarmonyText, a step with no chord gets resolved "-" here rather
                    // than the chord carried from earlier.
                    harmonyText = harmonyText + notes.get(i).text + " ";
                    notes.get(i).resolved = "-";
                    try {
                        if (!trimmedTokens.split(" ")[i].equals("-")) {
                            melodyText = melodyText + lastChord + " ";
                        } else {
                            melodyText = melodyText + "- ";
                        }
                    } catch (Exception e) {
                        melodyText = melodyText + "- ";
                    }
                }
            } catch (Exception e) {
            }
        }
        harmonyText = harmonyText.trim();
        melodyText = melodyText.trim();
    }

    /**
     * Same name-to-note table as sendDrumNote, sending note-off with velocity 0; names outside the
     * table send nothing.
     */
    void sendDrumRelease(String sound, int channel) {
        try {
            int note;
            if (sound.equals("kick")) {
                note = MainActivity.kickNote;
            } else if (sound.equals("snare")) {
                note = MainActivity.snareNote;
            } else if (sound.equals("hats")) {
                note = MainActivity.hatsNote;
            } else if (sound.equals("cymbal")) {
                note = MainActivity.cymbalNote;
            } else if (sound.equals("lowtom")) {
                note = 45;
            } else if (sound.equals("midtom") || sound.equals("hightom")) {
                note = 47;
            } else if (sound.equals("hihatsopen")) {
                note = 46;
            } else if (sound.equals("hihatspedal")) {
                note = 44;
            } else if (sound.equals("handclap")) {
                note = 39;
            } else if (sound.equals("ride")) {
                note = 51;
            } else {
                note = 0;
            }
            if (note > 1) {
                MainActivity.midiOutput.sendNoteOff(9, note, 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Ticks melody and harmony rows that hold a note or chord, and unticks those holding "-" or
     * "P"; rows of other part types are skipped.
     */
    void updateCheckboxes() {
        for (PartRowView row : rowViews) {
            if (row.partType.equals("melody")) {
                if (!row.selectedMelody.equals("-") && !row.selectedMelody.equals("P")) {
                    row.enabledCheckBox.setChecked(true);
                    continue;
                }
            } else {
                if (!row.partType.equals("harmony")) {
                    continue;
                }
                if (!row.selectedHarmony.equals("-") && !row.selectedHarmony.equals("P")) {
                    row.enabledCheckBox.setChecked(true);
                    continue;
                }
            }
            row.enabledCheckBox.setChecked(false);
        }
    }

    /**
     * Note-off counterpart of sendNote. It needs the same name and channel to end the note.
     */
    void sendNoteRelease(String note, int channel) {
        try {
            int value = MainActivity.song.noteToMidi(note);
            if (value > 1) {
                MainActivity.midiOutput.sendNoteOff(channel, value, 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each step's active flag is set from its row's checked flag inside the test, and the count is
     * of the steps now on. rowViews must be at least as long as notes.
     */
    int countEnabled() {
        Iterator<Bar> iterator = notes.iterator();
        int count = 0;
        int index = 0;
        while (iterator.hasNext()) {
            if (iterator.next().active = rowViews.get(index).checked) {
                count++;
            }
            index++;
        }
        return count;
    }

    /**
     * Moves a melody note from one chord to another inside the track's scale, returning "-" and
     * "P" unchanged. The shift is the offset between the two chord roots found by
     * offsetInSequence, applied with neighborIn. If neighborIn gives a null name, the shift wraps
     * by one scale length toward zero; then, with transposeEnabled, the result is moved one octave
     * toward lowNote..highNote. On an exception the note as it stood is returned, or "-" if it was
     * null.
     */
    String transposeToChord(String note, String fromChord, String toChord) {
        String fallback = "-";
        try {
            if (!note.equals("-") && !note.equals("P")) {
                Note original = new Note(note);
                Chord source = new Chord(fromChord);
                Chord target = new Chord(toChord);
                source.rootNote.toMidi();
                target.rootNote.toMidi();
                Scale scale = new Scale(scaleRoot, scaleMode);
                int steps = source.rootNote.offsetInSequence(scale, target.rootNote);
                note = original.neighborIn(scale, steps).name;
                if (note == null) {
                    // wrap around the scale when the step runs out of range
                    if (steps < 0) {
                        steps += scale.degrees.size();
                    } else if (steps > 0) {
                        steps -= scale.degrees.size();
                    }
                    note = original.neighborIn(scale, steps).name;
                }
                Note moved = new Note(note);
                // Both tests read the note before any octave change, so at most one octave is
                // applied, even if the result is still outside the range.
                if (transposeEnabled && moved.toMidi() < lowNote) {
                    note = moved.noteAtOffset(12).name;
                }
                if (transposeEnabled && moved.toMidi() > highNote) {
                    note = moved.noteAtOffset(-12).name;
                }
            }
        } catch (Exception e) {
        }
        return note != null ? note : fallback;
    }

    /**
     * Clears editor rows by part type: melody rows are unticked, set to "-" and reselected;
     * harmony rows are unticked and then, like system rows, set to "-" with the harmony item
     * reselected; drum rows are unticked and cleared without reselecting. Other types and all Bars
     * are untouched.
     */
    void resetRows() {
        for (PartRowView row : rowViews) {
            if (row.partType.equals("melody")) {
                row.enabledCheckBox.setChecked(false);
                row.selectedMelody = "-";
                row.selectedHarmony = "-";
                row.selectMelodyItem();
                continue;
            }
            if (row.partType.equals("harmony")) {
                row.enabledCheckBox.setChecked(false);
            } else {
                if (row.partType.equals("drums")) {
                    row.enabledCheckBox.setChecked(false);
                    row.selectedMelody = "-";
                    row.selectedHarmony = "-";
                    continue;
                }
                if (!row.partType.equals("system")) {
                    continue;
                }
            }
            row.selectedMelody = "-";
            row.selectedHarmony = "-";
            row.selectHarmonyItem();
        }
    }

    /**
     * Rebuilds patternSecondary from melodyText and sends its levels to phrase; failures are
     * swallowed and leave the new pattern in place.
     */
    void regeneratePattern() {
        try {
            (patternSecondary = new StepSequence(melodyText, beatLength)).recalculate();
            patternSecondary.pushLevelsToLane(phrase);
        } catch (Exception e) {
        }
    }

    /**
     * Writes "-" for every step and turns that step off on every drum track of the phrase.
     * applyDrumsText cannot read this text back, since "-" is not a number.
     */
    void clearPlayedFlags() {
        try {
            drumsText = "";
            for (int i = 0; i < notes.size(); i++) {
                drumsText = drumsText + "- ";
                // Every track in phrase.tracks needs at least as many steps as this one; a shorter
                // one throws and ends the loop with drumsText unfinished.
                for (int j = 0; j < phrase.tracks.size(); j++) {
                    ((InstrumentTrack) phrase.tracks.get(j)).notes.get(i).active = false;
                }
            }
            drumsText = drumsText.trim();
        } catch (Exception e) {
        }
    }

    /**
     * Melody steps link their pitch and register it in phrase.hits at the same index; rests are
     * not linked. Harmony steps link the first three chord notes locally only, and a chord with
     * fewer than three notes throws and leaves that step partly linked.
     */
    void buildNoteLinks() {
        for (int i = 0; i < notes.size(); i++) {
            try {
                if (partKind.equals("melody")) {
                    notes.get(i).linkedNotes.clear();
                    // patternSecondary must already be built from the current melodyText, since
                    // its step i supplies the held note.
                    notes.get(i).note = new Note(((Note) patternSecondary.steps.get(i)).heldNote);
                    if (!notes.get(i).note.name.equals("-")) {
                        notes.get(i).linkedNotes.add(notes.get(i).note);
                        ((Bar) phrase.hits.get(i)).linkedNotes.add(notes.get(i).note);
                    }
                } else if (partKind.equals("harmony")) {
                    notes.get(i).linkedNotes.clear();
                    Chord chord = new Chord(notes.get(i).resolved);
                    notes.get(i).note = new Note(chord.noteSymbols.get(0));
                    notes.get(i).linkedNotes.add(new Note(chord.noteSymbols.get(0)));
                    notes.get(i).linkedNotes.add(new Note(chord.noteSymbols.get(1)));
                    notes.get(i).linkedNotes.add(new Note(chord.noteSymbols.get(2)));
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Resets every step to "-" and rederives chordChange and resolved the way setHarmonyText does, but
     * without the first-chord fill, so the progression stays empty.
     */
    void clearHarmony() {
        try {
            clearNoteLinks();
            this.harmonyText = "";
            for (int i = 0; i < noteCount; i++) {
                notes.get(i).text = "-";
            }
            // updateTexts rejoins all texts, giving an all-"-" harmonyText that the loop below
            // rederives from.
            updateTexts();
            String harmony = this.harmonyText;
            this.harmonyText = harmony;
            harmonyPattern = new Measure(harmony.trim(), this.beatLength);
            String lastChord = "-";
            for (int i = 0; i < noteCount; i++) {
                notes.get(i).text = harmony.split(" ")[i];
                if (!harmony.split(" ")[i].equals("-")) {
                    lastChord = harmony.split(" ")[i];
                    notes.get(i).chordChange = true;
                } else {
                    notes.get(i).chordChange = false;
                }
                notes.get(i).resolved = lastChord;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rejoins the step chords and stores them here and on phrase.harmonyTrack; an all-rest
     * progression gets the first scale chord in both.
     */
    void rebuildFromCells() {
        harmonyText = "";
        for (int i = 0; i < notes.size(); i++) {
            harmonyText = harmonyText + notes.get(i).text + " ";
        }
        setHarmonyText(harmonyText = harmonyText.trim());
        phrase.harmonyTrack.setHarmonyText(harmonyText);
    }

    /**
     * Notes are unlinked from the phrase first so phrase.hits does not keep this track's pitches.
     */
    void clearAll() {
        clearNoteLinks();
        melodyText = "";
        melodyTextAlt = "";
        for (int i = 0; i < noteCount; i++) {
            notes.get(i).token = "-";
            notes.get(i).altToken = "-";
        }
        updateTexts();
    }

    /**
     * lyricsText joins each row's text with a trailing space, and wordsText gets one space per
     * row.
     */
    void buildLyricsText() {
        lyricsText = "";
        wordsText = "";
        lyricsLines = "";
        for (int i = 0; i < rowViews.size(); i++) {
            try {
                lyricsText = lyricsText + rowViews.get(i).rowText + " ";
                wordsText = wordsText + " ";
                if (rowViews.get(i).selectedMelody.equals("P")) {
                    lyricsLines = lyricsLines + "\n";
                }
                lyricsLines = lyricsLines.replace("\n\n", "\n");
            } catch (Exception e) {
            }
        }
        lyricsLines = lyricsLines.trim();
    }

    /**
     * Generates a melody-type part. It rereads settings, counts the steps the user kept active,
     * and treats the part as fresh when none are. A fresh part gets a new rhythm from pickNotes;
     * up to four anchor notes are then placed in ranges set by phraseType, every remaining chosen
     * step is filled from the strongest level down, and repeat passes may copy earlier bars or
     * halves. It ends by rejoining the texts, rebuilding patternSecondary and relinking notes, so
     * phrase and picker must be set.
     */
    void generatePart() {
        difficulty = MainActivity.difficulty;
        applySettings();
        int bassIndex = 0;
        int activeCount = 0;
        // Active steps are the user's kept notes; with any of them the part is rebuilt around them
        // rather than from a new rhythm.
        for (int j = 0; j < notes.size(); j++) {
            try {
                if (notes.get(j).active) {
                    activeCount++;
                }
                if (!notes.get(j).active && !notes.get(j).token.equals("-")) {
                    notes.get(j).token.equals("P");
                }
            } catch (Exception e) {
            }
        }
        boolean fresh;
        if (activeCount > 0) {
            fresh = false;
        } else {
            fresh = true;
        }
        // guitar outside the bridge is generated from the chords
        if (this.instrumentName.contains("guitar") && (!this.instrumentName.contains("guitar") || !sectionName.contains("Bridge")
                && !sectionName.contains("Section4")
                && !sectionName.toUpperCase().contains("Bridge".toUpperCase())
                && !sectionName.toUpperCase().contains("Section4".toUpperCase()))) {
            generateGuitar();
            return;
        }
        if (fresh) {
            if (MainActivity.resetRetries) {
                retryCount = 0;
            }
            rhythmText = pickNotes(density);
        }
        String fill = "";
        String harmony = "";
        String tokens = "";
        String chords = "";
        for (int j = 0; j < notes.size(); j++) {
            // A step that is neither active nor picked ("1") by the rhythm goes to picker as it
            // is; in a fresh part it first takes the rhythm token, "-" or "P". Chosen steps appear
            // as "*" in tokens.
            if (!notes.get(j).active && (rhythmText.equals("") || !rhythmText.split(" ")[j].equals("1"))) {
                if (fresh) {
                    notes.get(j).token = rhythmText.split(" ")[j];
                    fill = fill + "- ";
                } else {
                    fill = fill + notes.get(j).token + " ";
                }
                tokens = tokens + notes.get(j).token + " ";
                chords = chords + notes.get(j).text + " ";
            } else {
                if (!fresh) {
                    fill = fill + notes.get(j).token + " ";
                } else {
                    fill = fill + "- ";
                }
                tokens = tokens + "* ";
                chords = chords + notes.get(j).text + " ";
            }
            harmony = harmony + notes.get(j).text + " ";
        }
        picker.generate(fill, harmony, scaleRoot, scaleMode, tokens, chords, rhythmText, "", this.beatLength, fresh);
        firstNote = 0;
        secondNote = 0;
        this.thirdNote = 0;
        this.fourthNote = 0;
        chooseVariant();
        picker.resetState();
        // first note of the phrase
        int step = 0;
        // Searches the first beatLength/8 + 1 steps (0..2 at 16) for the first step to fill: an
        // active step, or in a fresh part a picked one.
        while (step <= this.beatLength / 8) {
            picker.resetState();
            if (!notes.get(step).active && (activeCount != 0 || !notes.get(step).pending)) {
                step++;
                continue;
            }
            int type = phraseType;
            if (type == 1 || type == 2) {
                // Types 1 and 2 take the lower half of the range and 3 and 4 the upper: with
                // 40..64 that is 40..52 or 52..64. Other types keep the picker's current range.
                picker.setRange(this.lowNote, this.highNote - (this.highNote - this.lowNote) / 2);
            } else if (type == 3 || type == 4) {
                picker.setRange(this.lowNote + (this.highNote - this.lowNote) / 2, this.highNote);
            }
            notes.get(step).chooseMelodyNote(picker);
            notes.get(step).pending = false;
            // A token giving MIDI 0 sets firstNote to lowNote, so the later ranges still have a
            // bound.
            if ((firstNote = new Note(notes.get(step).token).toMidi()) == 0) {
                firstNote = this.lowNote;
            }
            break;
        }
        picker.resetState();
        // note at the middle of the phrase
        int middle = notes.size() / 2 - this.beatLength / 8;
        while (middle <= notes.size() / 2 + this.beatLength / 8) {
            picker.resetState();
            if (notes.get(middle).level < 4 || activeCount != 0 || !notes.get(middle).pending) {
                middle++;
                continue;
            }
            int type = phraseType;
            if (type == 1 || type == 2) {
                // The middle note moves away from the first: above it for types 1 and 2, below it
                // for 3 and 4.
                picker.setRange(firstNote + 1, this.highNote);
            } else if (type == 3 || type == 4) {
                picker.setRange(this.lowNote, firstNote - 1);
            }
            notes.get(middle).chooseMelodyNote(picker);
            notes.get(middle).pending = false;
            // A 0 result sets thirdNote to highNote.
            if ((this.thirdNote = new Note(notes.get(middle).token).toMidi()) == 0) {
                this.thirdNote = this.highNote;
            }
            break;
        }
        picker.resetState();
        // note at the first quarter
        int quarter = notes.size() / 4 - this.beatLength / 8;
        while (quarter <= notes.size() / 4 + this.beatLength / 8) {
            picker.resetState();
            if (notes.get(quarter).level < 4 || activeCount != 0 || !notes.get(quarter).pending) {
                quarter++;
                continue;
            }
            int type = phraseType;
            if (type == 1 || type == 2) {
                picker.setRange(firstNote, this.thirdNote);
            } else if (type == 3 || type == 4) {
                picker.setRange(this.thirdNote, firstNote);
            }
            notes.get(quarter).chooseMelodyNote(picker);
            notes.get(quarter).pending = false;
            secondNote = new Note(notes.get(quarter).token).toMidi();
            break;
        }
        picker.resetState();
        // note at the third quarter
        int threeQuarters = notes.size() / 2 + notes.size() / 4 - this.beatLength / 8;
        while (threeQuarters <= notes.size() / 2 + notes.size() / 4 + this.beatLength / 8) {
            picker.resetState();
            if (notes.get(threeQuarters).level < 4 || activeCount != 0 || !notes.get(threeQuarters).pending) {
                threeQuarters++;
                continue;
            }
            int type = phraseType;
            if (type == 1) {
                picker.setRange(this.lowNote, this.thirdNote - 1);
            } else if (type != 2) {
                if (type == 3) {
                    picker.setRange(this.lowNote, this.thirdNote);
                } else if (type == 4) {
                    picker.setRange(this.thirdNote, this.highNote);
                }
            } else {
                picker.setRange(this.thirdNote, this.highNote);
            }
            notes.get(threeQuarters).chooseMelodyNote(picker);
            notes.get(threeQuarters).pending = false;
            this.fourthNote = new Note(notes.get(threeQuarters).token).toMidi();
            break;
        }
        picker.resetState();
        // fill the rest, strongest beats first
        for (int level = 8; level > 0; level--) {
            try {
                for (int j = 0; j < notes.size(); j++) {
                    if (notes.get(j).level == level && (notes.get(j).active || activeCount == 0 && notes.get(j).pending)) {
                        notes.get(j).chooseMelodyNote(picker);
                        notes.get(j).pending = false;
                    }
                }
            } catch (Exception e) {
            }
        }
        // Level 0 steps are filled from the end backwards; the loop stops before step 0.
        for (int level = 0; level >= 0; level--) {
            try {
                for (int j = notes.size() - 1; j > 0; j--) {
                    if (notes.get(j).level == level && (notes.get(j).active || activeCount == 0 && notes.get(j).pending)) {
                        notes.get(j).chooseMelodyNote(picker);
                        notes.get(j).pending = false;
                    }
                }
            } catch (Exception e) {
            }
        }
        // Phrase repeats run only for a fresh part with usePhraseRepeat. One kind applies, in this
        // order: half bar (hasFill with repeatHalfBar), whole bar (repeatBars with
        // repeatEveryBar), then second half (twoHalves with repeatSecondHalf). Each step copies
        // the step one unit back, transposing it with transposeToChord when the chord in force
        // differs unless copyExact is set; "P" steps stay. Example at beatLength 16 with whole-bar
        // repeats: step 20 copies step 4.
        if (fresh && usePhraseRepeat) {
            try {
                boolean copyExact;
                // randomInt(0, 99) gives 100 values, so exactRepeatChance reads directly as a
                // percentage.
                if (randomInt(0, 99) < MainActivity.exactRepeatChance) {
                    copyExact = true;
                } else {
                    copyExact = false;
                }
                for (int j = 0; j < notes.size(); j++) {
                    String token;
                    if (hasFill && repeatHalfBar) {
                        if (j < this.beatLength / 2 || notes.get(j).token.equals("P")) {
                            continue;
                        }
                        if (notes.get(j).resolved.equals(notes.get(j - this.beatLength / 2).resolved) || copyExact) {
                            token = notes.get(j - this.beatLength / 2).token;
                        } else {
                            token = transposeToChord(notes.get(j - this.beatLength / 2).token,
                                    notes.get(j - this.beatLength / 2).resolved, notes.get(j).resolved);
                        }
                    } else if (repeatBars && repeatEveryBar) {
                        if (j < this.beatLength || notes.get(j).token.equals("P")) {
                            continue;
                        }
                        if (notes.get(j).resolved.equals(notes.get(j - this.beatLength).resolved) || copyExact) {
                            token = notes.get(j - this.beatLength).token;
                        } else {
                            token = transposeToChord(notes.get(j - this.beatLength).token,
                                    notes.get(j - this.beatLength).resolved, notes.get(j).resolved);
                        }
                    } else {
                        if (!twoHalves || !repeatSecondHalf || j < notes.size() / 2 || j < this.beatLength / 2
                                || notes.get(j).token.equals("P")) {
                            continue;
                        }
                        if (notes.get(j).resolved.equals(notes.get(j - notes.size() / 2).resolved) || copyExact) {
                            token = notes.get(j - notes.size() / 2).token;
                        } else {
                            token = transposeToChord(notes.get(j - notes.size() / 2).token,
                                    notes.get(j - notes.size() / 2).resolved, notes.get(j).resolved);
                        }
                    }
                    notes.get(j).token = token;
                }
                // Repeated steps of level above 2 with stepType 1 or 6 then get a new note from
                // picker.
                for (int j = 0; j < notes.size(); j++) {
                    if ((hasFill && repeatHalfBar && j >= this.beatLength / 2 || repeatBars && repeatEveryBar && j >= this.beatLength
                            || twoHalves && repeatSecondHalf && j >= notes.size() / 2)
                            && notes.get(j).level > 2) {
                        int stepType = notes.get(j).stepType();
                        if (stepType == 1 || stepType == 6) {
                            notes.get(j).chooseMelodyNote(picker);
                        }
                    }
                }
                // Bass also re-chooses repeated steps of level above 4 with a non-zero stepType.
                if (this.instrumentName.equals("bass")) {
                    for (; bassIndex < notes.size(); bassIndex++) {
                        if ((hasFill && repeatHalfBar && bassIndex >= this.beatLength / 2
                                || repeatBars && repeatEveryBar && bassIndex >= this.beatLength
                                || twoHalves && repeatSecondHalf && bassIndex >= notes.size() / 2)
                                && notes.get(bassIndex).level > 4 && notes.get(bassIndex).stepType() != 0) {
                            notes.get(bassIndex).chooseMelodyNote(picker);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        updateTexts();
        (this.patternSecondary = new StepSequence(melodyText, this.beatLength)).recalculate();
        this.patternSecondary.pushLevelsToLane(phrase);
        buildNoteLinks();
    }

    /**
     * Rejoins the step tokens and writes them back through setMelodyText, which needs noteCount
     * tokens.
     */
    void rebuildMelodyText() {
        melodyText = "";
        for (int i = 0; i < notes.size(); i++) {
            melodyText = melodyText + notes.get(i).token + " ";
        }
        setMelodyText(melodyText = melodyText.trim());
    }

    /**
     * The order matters: computeBeatParams sets rhythmSpacing and strengthLimit and
     * assignStrengths sets the beat classes, and addRandomHits reads both. Example for kick:
     * spacing 1 and limit 100, so every in-range step of class above 1 turns on, and then each
     * in-range step is turned off 16 times in 101.
     */
    void applyRange(int from, int to) {
        try {
            computeBeatParams();
            assignStrengths();
            addRandomHits(from, to, 0, this.rhythmSpacing, strengthLimit);
            muteRandomHits(from, to, 0, 1, 15);
        } catch (Exception e) {
        }
    }

    /**
     * Rejoins all four texts from the Bars, so they again hold one token per step.
     */
    void updateTexts() {
        melodyText = "";
        harmonyText = "";
        melodyTextAlt = "";
        hitMask = "";
        for (int i = 0; i < notes.size(); i++) {
            try {
                melodyText = melodyText + notes.get(i).token + " ";
                melodyTextAlt = melodyTextAlt + notes.get(i).altToken + " ";
                harmonyText = harmonyText + notes.get(i).text + " ";
                hitMask = hitMask + (notes.get(i).active ? "x" : " ") + " ";
            } catch (Exception e) {
            }
        }
        melodyText = melodyText.trim();
        melodyTextAlt = melodyTextAlt.trim();
        harmonyText = harmonyText.trim();
        hitMask = hitMask.trim();
    }

    /**
     * Sets active on steps in from..to with two rolls (see below). When the range spans more than
     * stepsPerBar, steps from index beatLength on instead copy the step a bar earlier. Example
     * with stepsPerBar 16, beatLength 16 and range 0..31: steps 16..31 copy steps 0..15.
     */
    void applyRhythmRange(int from, int to) {
        boolean repeat;
        if (to - from > MainActivity.stepsPerBar) {
            repeat = true;
        } else {
            repeat = false;
        }
        assignStrengths();
        int index = 0;
        for (Bar bar : notes) {
            int position = bar.position;
            if (position >= from && position <= to) {
                int roll = randomInt(0, 100);
                if (repeat && (!repeat || index >= this.beatLength)) {
                    // later bars copy the first bar
                    bar.active = notes.get(index - this.beatLength).active;
                } else {
                    int beatType = bar.beatType;
                    // Two rolls decide each step. The beat type must pass its chance (types 0, 1,
                    // 2 and 4; any other type is off), then the beat class must pass classChance0,
                    // classChance2 or classChance4 (classes 0, 2 and 4; others are off). Both use "<
                    // chance", so 100 passes 100 times in 101.
                    if (beatType == 0 && roll < typeChance0 || beatType == 1 && roll < typeChance1
                            || beatType == 2 && roll < typeChance2 || beatType == 4 && roll < typeChance4) {
                        int classRoll = randomInt(0, 100);
                        int beatClass = bar.beatClass;
                        if (beatClass == 0 && classRoll < classChance0 || beatClass == 2 && classRoll < classChance2
                                || beatClass == 4 && classRoll < classChance4) {
                            bar.active = true;
                        } else {
                            bar.active = false;
                        }
                    } else {
                        bar.active = false;
                    }
                }
            }
            index++;
        }
    }

    /**
     * Returns a value in min..max inclusive, swapping reversed bounds. Example: randomInt(0, 100)
     * has 101 values, and randomInt(1, -2) draws from -2..1. If max - min + 1 overflows, nextInt
     * throws and min is returned.
     */
    int randomInt(int min, int max) {
        if (min > max) {
            int swap = max;
            max = min;
            min = swap;
        }
        try {
            Random random = new Random();
            max++;
            min += random.nextInt(max - min);
        } catch (Exception e) {
        }
        return min;
    }

    /**
     * Builds a new track from the same constructor arguments, then copies the texts, lyrics, drum
     * text, phrase and active flags. The constructor rolls new random settings, so the repeat flags
     * can differ from the source.
     */
    InstrumentTrack copyPart() {
        InstrumentTrack copy = new InstrumentTrack(instrumentName, sectionName, noteCount, this.beatLength, scaleRoot, scaleMode,
                density, variant);
        try {
            copy.setMelodyText(melodyText);
            copy.setHarmonyText(harmonyText);
            if (hasLyrics) {
                try {
                    copy.lyricsText = lyricsText;
                    copy.wordsText = wordsText;
                    copy.lyricsLines = lyricsLines;
                } catch (Exception e) {
                }
            }
            copy.drumsText = drumsText;
        } catch (Exception e) {
        }
        try {
            copy.phrase = phrase;
            if (instrumentName.contains("guitar")) {
                copy.setMelodyTexts(melodyText, melodyTextAlt);
            }
            for (int i = 0; i < notes.size(); i++) {
                copy.notes.get(i).active = notes.get(i).active;
                if (hasLyrics) {
                    copy.notes.get(i).rowText = notes.get(i).rowText;
                }
            }
        } catch (Exception e) {
        }
        return copy;
    }

    /**
     * Sets beatType and beatClass for each step from MainActivity's beat and sub accents, then
     * writes the four texts. With an even groupSize and beatLength above 4, each bar splits into
     * quarters: at 16, steps 0-3 take beatAccent1, 4-7 beatAccent2, 8-11 beatAccent3 and 12-15
     * beatAccent4. Classes follow i % 4 at 16 or more (subAccent1..4), alternate subAccent1 and
     * subAccent3 at 8, are subAccent1 at 4 or less, and stay unchanged at other lengths.
     */
    void assignStrengths() {
        int strongType = MainActivity.beatAccent1;
        int secondType = MainActivity.beatAccent2;
        int thirdType = MainActivity.beatAccent3;
        int weakType = MainActivity.beatAccent4;
        int downClass = MainActivity.subAccent1;
        int secondClass = MainActivity.subAccent2;
        int offClass = MainActivity.subAccent3;
        int lastClass = MainActivity.subAccent4;
        for (int i = 0; i < notes.size(); i++) {
            try {
                int group = groupSize;
                if (group % 2 == 0) {
                    int length = this.beatLength;
                    if (length > 4) {
                        if (i % length < length / 4) {
                            notes.get(i).beatType = strongType;
                        } else if (i % length >= length * 2 / 4) {
                            if (i % length < length * 3 / 4) {
                                notes.get(i).beatType = thirdType;
                            } else if (i % length < length * 4 / 4) {
                                notes.get(i).beatType = weakType;
                            }
                        } else {
                            notes.get(i).beatType = secondType;
                        }
                    } else if (length != 4) {
                        if (length == 2) {
                            if (i % length != 0) {
                                notes.get(i).beatType = thirdType;
                            } else {
                                notes.get(i).beatType = strongType;
                            }
                        } else if (length == 1) {
                            notes.get(i).beatType = strongType;
                        }
                    } else if (i % length != 0) {
                        if (i % length == 1) {
                            notes.get(i).beatType = secondType;
                        } else if (i % length != 2) {
                            notes.get(i).beatType = weakType;
                        } else {
                            notes.get(i).beatType = thirdType;
                        }
                    } else {
                        notes.get(i).beatType = strongType;
                    }
                } else {
                    // Odd groups: each cycle of span/divisor steps starts with beatLength/divisor
                    // strong steps. Example: group 3, beatLength 8 and divisor 4 give cycles of 6
                    // with steps 0-1 strong and 2-5 weak.
                    int length = this.beatLength;
                    int parts = divisor;
                    int span = group * length;
                    if (length > parts) {
                        if (i % (span / parts) >= length / parts) {
                            notes.get(i).beatType = weakType;
                        } else {
                            notes.get(i).beatType = strongType;
                        }
                    } else if (i % (span / parts) != 0) {
                        notes.get(i).beatType = weakType;
                    } else {
                        notes.get(i).beatType = strongType;
                    }
                }
                int length = this.beatLength;
                if (length >= 16) {
                    if (i % 4 != 0) {
                        if (i % 4 != 2) {
                            if (i % 4 == 1) {
                                notes.get(i).beatClass = secondClass;
                                continue;
                            }
                            notes.get(i).beatClass = lastClass;
                            continue;
                        }
                        notes.get(i).beatClass = offClass;
                        continue;
                    }
                } else if (length != 8) {
                    if (length > 4) {
                        continue;
                    }
                } else {
                    if (i % 2 != 0) {
                        notes.get(i).beatClass = offClass;
                        continue;
                    }
                }
                notes.get(i).beatClass = downClass;
            } catch (Exception e) {
            }
        }
        beatTypeText = "";
        beatClassText = "";
        groupText = "";
        levelText = "";
        for (int i = 0; i < notes.size(); i++) {
            beatTypeText = beatTypeText + String.valueOf(notes.get(i).beatType) + " ";
            beatClassText = beatClassText + String.valueOf(notes.get(i).beatClass) + " ";
            groupText = groupText + String.valueOf(notes.get(i).group) + " ";
            levelText = levelText + String.valueOf(notes.get(i).level) + " ";
        }
    }

    /**
     * Draws a new rhythm and picks a chord only on steps where it changes; all other steps become
     * "-". This replaces picker with a new GrooveSettings and writes the rhythm to
     * phrase.harmonyTrack.rhythmText.
     */
    void generateSimple(boolean isNew, boolean sameScale) {
        generateRhythm();
        melodyText = "";
        harmonyText = "";
        picker = new GrooveSettings(this, this.difficulty);
        int i = 0;
        String tokens = "";
        String fill = "";
        for (int j = 0; j < notes.size(); j++) {
            if (!notes.get(j).active && !notes.get(j).chordChange) {
                melodyText = melodyText + notes.get(j).token + " ";
                tokens = tokens + notes.get(j).token + " ";
                fill = fill + notes.get(j).text + " ";
            } else {
                melodyText = melodyText + notes.get(j).token + " ";
                tokens = tokens + notes.get(j).token + " ";
                fill = fill + "* ";
            }
            harmonyText = harmonyText + notes.get(j).text + " ";
        }
        melodyText = melodyText.trim();
        harmonyText = harmonyText.trim();
        picker.generate(melodyText, harmonyText, scaleRoot, scaleMode, tokens.trim(), fill.trim(), "", "", this.beatLength, false);
        harmonyText = "";
        melodyText = "";
        phrase.harmonyTrack.rhythmText = "";
        for (; i < notes.size(); i++) {
            try {
                if (notes.get(i).chordChange) {
                    notes.get(i).chooseChord(picker, isNew, sameScale);
                    harmonyText = harmonyText + notes.get(i).text + " ";
                    phrase.harmonyTrack.rhythmText = phrase.harmonyTrack.rhythmText + "1 ";
                } else {
                    harmonyText = harmonyText + "- ";
                    phrase.harmonyTrack.rhythmText = phrase.harmonyTrack.rhythmText + "- ";
                }
            } catch (Exception e) {
            }
        }
        harmonyText = harmonyText.trim();
        rhythmText = rhythmText.trim();
    }

    /**
     * When patternSecondary exists, copies each step's beat accent, sub accent, level and span
     * level from patternPrimary into the rows. Afterwards the four texts hold those, in place of the
     * values assignStrengths writes.
     */
    void updatePatternText() {
        int i = 0;
        if (this.patternSecondary != null) {
            for (int j = 0; j < rowViews.size(); j++) {
                try {
                    rowViews.get(j).beatAccent = ((Note) this.patternPrimary.steps.get(j)).beatAccent;
                    rowViews.get(j).subAccent = ((Note) this.patternPrimary.steps.get(j)).subAccent;
                    rowViews.get(j).level = ((Note) this.patternPrimary.steps.get(j)).level;
                    rowViews.get(j).spanLevel = ((Note) this.patternPrimary.steps.get(j)).spanLevel;
                } catch (Exception e) {
                }
            }
        }
        beatTypeText = "";
        beatClassText = "";
        groupText = "";
        levelText = "";
        for (; i < rowViews.size(); i++) {
            beatTypeText = beatTypeText + String.valueOf(rowViews.get(i).beatAccent) + " ";
            beatClassText = beatClassText + String.valueOf(rowViews.get(i).subAccent) + " ";
            groupText = groupText + String.valueOf(rowViews.get(i).level) + " ";
            levelText = levelText + String.valueOf(rowViews.get(i).spanLevel) + " ";
        }
    }

    /**
     * Marks the steps where the chord changes (chordChange) and returns them as "1"/"-" tokens, each
     * followed by a space. Step 0 always changes.
     */
    String generateRhythm() {
        assignStrengths();
        notes.get(0).chordChange = true;
        String rhythm = "1 ";
        for (int i = 1; i < notes.size(); i++) {
            notes.get(i).chordChange = false;
            try {
                int length = this.beatLength;
                int chance;
                // Chances from MainActivity.chordChangeRate: every second bar adds 50, each bar
                // uses the rate, half bars subtract 60 and quarter bars 90, clamped at 0, and
                // other steps get 0. Example: rate 40 at beatLength 16 gives 90 at step 32, 40 at
                // step 16, and 0 at steps 8 and 4. The roll runs 1..100, so 0 never changes and
                // 101 always does.
                if (i % (length * 2) == 0) {
                    chance = MainActivity.chordChangeRate + 50;
                } else if (i % length == 0) {
                    chance = MainActivity.chordChangeRate;
                } else if (i % (length / 2) == 0) {
                    chance = MainActivity.chordChangeRate - 60;
                    if (chance < 0) {
                        chance = 0;
                    }
                } else if (i % (length / 4) == 0) {
                    chance = MainActivity.chordChangeRate - 90;
                    if (chance < 0) {
                        chance = 0;
                    }
                } else {
                    chance = 0;
                }
                // Repeats copy the chord change of the step one bar, or half the part, earlier.
                if (repeatBars) {
                    if (i >= length) {
                        if (!notes.get(i - length).chordChange) {
                            chance = 0;
                        } else {
                            chance = 101;
                        }
                    }
                } else if (twoHalves && i >= notes.size() / 2) {
                    if (!notes.get(i - notes.size() / 2).chordChange) {
                        chance = 0;
                    } else {
                        chance = 101;
                    }
                }
                if (randomInt(1, 100) <= chance) {
                    notes.get(i).chordChange = true;
                    rhythm = rhythm + "1 ";
                } else {
                    notes.get(i).chordChange = false;
                    rhythm = rhythm + "- ";
                }
            } catch (Exception e) {
            }
        }
        return rhythm;
    }

    /**
     * Spreads this track's chords over the steps as a strum rhythm, writing melodyText and
     * phrase.harmonyTrack.rhythmText. A step with a chord always sounds it; an empty step repeats
     * the last chord or rests.
     */
    void regenerateBars() {
        melodyText = "";
        phrase.harmonyTrack.rhythmText = "";
        // applySettings re-rolls hasFill, repeatBars and the other flags before they are used
        // below.
        applySettings();
        int activeCount = 0;
        for (int i = 0; i < notes.size(); i++) {
            if (notes.get(i).active) {
                activeCount++;
            }
        }
        String lastChord = "-";
        for (int i = 0; i < notes.size(); i++) {
            try {
                String rhythm;
                if (!notes.get(i).text.equals("-")) {
                    lastChord = notes.get(i).text;
                    melodyText = melodyText + notes.get(i).text + " ";
                    rhythm = phrase.harmonyTrack.rhythmText + "1 ";
                } else {
                    int chance = 15;
                    switch (notes.get(i).beatType) {
                        case 4:
                            if (notes.get(i).beatClass == 4) {
                                chance = 73;
                            } else if (notes.get(i).beatClass == 2) {
                                chance = 39;
                            } else if (notes.get(i).beatClass == 1) {
                                chance = 9;
                            } else if (notes.get(i).beatClass != 0) {
                                chance = -1;
                            }
                            break;
                        case 2:
                            if (notes.get(i).beatClass == 4) {
                                chance = 61;
                            } else if (notes.get(i).beatClass == 2) {
                                chance = 44;
                            } else if (notes.get(i).beatClass == 1) {
                                chance = 10;
                            } else if (notes.get(i).beatClass != 0) {
                                chance = -1;
                            }
                            break;
                        case 1:
                            if (notes.get(i).beatClass == 4) {
                                chance = 52;
                            } else if (notes.get(i).beatClass == 2) {
                                chance = 51;
                            } else if (notes.get(i).beatClass == 1) {
                                chance = 10;
                            } else if (notes.get(i).beatClass == 0) {
                                chance = 17;
                            } else {
                                chance = -1;
                            }
                            break;
                        case 0:
                            if (notes.get(i).beatClass == 4) {
                                chance = 57;
                            } else if (notes.get(i).beatClass == 2) {
                                chance = 52;
                            } else if (notes.get(i).beatClass == 1) {
                                chance = 11;
                            } else if (notes.get(i).beatClass != 0) {
                                chance = -1;
                            }
                            break;
                        default:
                            chance = -1;
                    }
                    // repeated starts at 101, so the step the repeat copies from decides: an
                    // earlier "-" gives 0 and anything else 101. Steps inside the first unit keep
                    // their own chance; without hasFill or repeatBars the unit is half the part.
                    int repeated = 101;
                    if (i == 0) {
                        chance = 101;
                    }
                    // roll is randomInt(0, 100) + 50 - chordRestBias, then -30 where
                    // phrase.stepCounts is 4 or more and +30 otherwise. A chord sounds when roll <
                    // chance. Example: with bias 50 on a busy step, roll is -30..70, so a chance
                    // of 73 always sounds.
                    int roll = randomInt(0, 100) + 50 - MainActivity.chordRestBias;
                    if (((Integer) phrase.stepCounts.get(i)).intValue() >= 4) {
                        roll -= 30;
                    } else {
                        roll += 30;
                    }
                    try {
                        // melodyText holds one token per earlier step, so index i - n is the step
                        // n back.
                        String[] tokens = melodyText.split(" ");
                        if (hasFill) {
                            int length = this.beatLength;
                            if (i < length / 2) {
                                repeated = chance;
                            } else if (tokens[i - length / 2].equals("-")) {
                                repeated = 0;
                            }
                        } else if (repeatBars) {
                            int length = this.beatLength;
                            if (i < length) {
                                repeated = chance;
                            } else if (tokens[i - length].equals("-")) {
                                repeated = 0;
                            }
                        } else if (i < notes.size() / 2) {
                            repeated = chance;
                        } else if (tokens[i - notes.size() / 2].equals("-")) {
                            repeated = 0;
                        }
                        chance = repeated;
                    } catch (Exception e) {
                    }
                    // With no active steps the roll decides; with any, active steps sound the last
                    // chord and the others keep their token, and both write "1" to the rhythm.
                    if (activeCount == 0) {
                        // With chordRestBias 50 on a quiet step the roll runs 30..130, so even a
                        // chance of 101 sounds only for rolls below it, 71 times in 101.
                        if (roll >= chance) {
                            melodyText = melodyText + "- ";
                            rhythm = phrase.harmonyTrack.rhythmText + "- ";
                        } else {
                            melodyText = melodyText + lastChord + " ";
                            rhythm = phrase.harmonyTrack.rhythmText + "1 ";
                        }
                    } else {
                        if (notes.get(i).active) {
                            melodyText = melodyText + lastChord + " ";
                            rhythm = phrase.harmonyTrack.rhythmText + "1 ";
                        } else {
                            melodyText = melodyText + notes.get(i).token + " ";
                            rhythm = phrase.harmonyTrack.rhythmText + "1 ";
                        }
                    }
                }
                phrase.harmonyTrack.rhythmText = rhythm;
            } catch (Exception e) {
            }
        }
        melodyText = melodyText.trim();
        InstrumentTrack harmonyTrack = phrase.harmonyTrack;
        harmonyTrack.melodyText = melodyText;
        harmonyTrack.rhythmText = harmonyTrack.rhythmText.trim();
        // setHarmonyText rederives resolved and chordChange from harmonyText, which must hold
        // noteCount tokens.
        setHarmonyText(harmonyText);
        setMelodyText(melodyText.trim());
    }

    /**
     * Draws which steps of a fresh part get notes, marking them pending and returning "1", "-" or
     * "P" per step. Each step starts from a chance by beat type and class, then density pressure,
     * guitar-follows-vocal, fullness, phrase step counts, song accents, the ends of the part and
     * the repeat flags adjust it in turn, and the variant shapes and the ending override it. A
     * type or class missing from the table keeps the previous step's chance (1 before any). Too
     * few picks make it call itself again.
     */
    String pickNotes(int density) {
        // cut is used by variant 1; randomInt swaps reversed bounds, so with 16 steps and
        // tailRests 4 it draws from 1..2, and with 8 steps from -2..1.
        int cut = randomInt(1, notes.size() / 2 - tailRests - 2);
        assignStrengths();
        double pressure = 0.0;
        int chance = 1;
        String generated = "";
        int selected = 0;
        for (int step = 0; step < notes.size(); step++) {
            notes.get(step).pending = false;
            try {
                switch (notes.get(step).beatType) {
                    case 4:
                        if (notes.get(step).beatClass == 4) {
                            chance = 73;
                        } else if (notes.get(step).beatClass == 2) {
                            chance = 39;
                        } else if (notes.get(step).beatClass == 1) {
                            chance = 9;
                        } else if (notes.get(step).beatClass == 0) {
                            chance = 15;
                        }
                        break;
                    case 2:
                        if (notes.get(step).beatClass == 4) {
                            chance = 61;
                        } else if (notes.get(step).beatClass == 2) {
                            chance = 44;
                        } else if (notes.get(step).beatClass == 1) {
                            chance = 10;
                        } else if (notes.get(step).beatClass == 0) {
                            chance = 15;
                        }
                        break;
                    case 1:
                        if (notes.get(step).beatClass == 4) {
                            chance = 52;
                        } else if (notes.get(step).beatClass == 2) {
                            chance = 51;
                        } else if (notes.get(step).beatClass == 1) {
                            chance = 10;
                        } else if (notes.get(step).beatClass == 0) {
                            chance = 17;
                        }
                        break;
                    case 0:
                        if (notes.get(step).beatClass == 4) {
                            chance = 57;
                        } else if (notes.get(step).beatClass == 2) {
                            chance = 52;
                        } else if (notes.get(step).beatClass == 1) {
                            chance = 11;
                        } else if (notes.get(step).beatClass == 0) {
                            chance = 15;
                        }
                        break;
                }
                // keep the note density near the requested value
                // Integer division applies to both factors. With rhythmDensity 50 the divisor is
                // 50/20+1 = 3 and the multiplier is 50/50+1 = 2. pressure is compared with
                // 1/density and 2/density: at density 8, a gap above 0.25 of a bar doubles the
                // chance.
                if (rhythmDensity < 100) {
                    if (step > this.beatLength / 4 && pressure < 1.0 / density) {
                        chance = (int) ((double) chance / ((100 - rhythmDensity) / 20 + 1));
                    }
                    if (pressure > 1.0 / density * 2.0) {
                        chance = (int) ((double) chance * ((100 - rhythmDensity) / 50 + 1));
                    }
                }
                try {
                    // A non-bridge guitar set to follow the vocal is thinned where the vocal
                    // sings: the first half for vocal variants 3 and 1, the first three quarters
                    // for variant 2. Example: 60 becomes 40.
                    if (instrumentName.contains("guitar") && !altMode && MainActivity.guitarFollowsVocal) {
                        int vocalVariant = phrase.vocalTrack.variant;
                        if (vocalVariant == 3 ? step < notes.size() / 2
                                : vocalVariant == 2 ? step < notes.size() / 2 + notes.size() / 4
                                : vocalVariant == 1 && step < notes.size() / 2) {
                            chance = (int) (chance / 1.5);
                        }
                    }
                } catch (Exception e) {
                }
                // 800/beatLength times the share of steps picked so far: at beatLength 8, picking
                // over 70% lowers the chance by 10; at 16 or more the value cannot pass 50, so
                // this never applies.
                if ((double) (800 / this.beatLength) * selected / (step + 1) > 70.0) {
                    chance -= 10;
                }
                // The phrase's step count for this position shifts the chance: 4 or more adds 10, 1
                // to 3 subtracts 10, and 0 leaves it unchanged. stepCounts needs an entry for
                // every step.
                if (((Integer) phrase.stepCounts.get(step)).intValue() >= 4) {
                    chance += 10;
                } else if (((Integer) phrase.stepCounts.get(step)).intValue() > 0) {
                    chance -= 10;
                }
                try {
                    if (MainActivity.useSongAccents) {
                        if (((Integer) MainActivity.song.velocities.get(step)).intValue() >= 4) {
                            chance += 10;
                        } else if (((Integer) MainActivity.song.velocities.get(step)).intValue() > 0) {
                            chance -= 10;
                        }
                    }
                } catch (Exception e) {
                }
                // Step 0 starts at 100, or 98 for a vocal; accented tracks start at 0 instead, so
                // step 0 stays empty unless a later rule raises its chance.
                int firstChance = step == 0 ? !instrumentName.equals("vocal") ? 100 : 98 : chance;
                if (accented && step == 0) {
                    firstChance = 0;
                }
                chance = firstChance;
                // Near the end: without humanize the last half bar gets +10 and the last quarter
                // bar favours weak classes (+10 below class 2, -10 otherwise); humanize reverses
                // the quarter-bar rule and skips the half-bar boost.
                if (!phrase.humanize) {
                    if (step > notes.size() - this.beatLength / 2) {
                        chance += 10;
                    }
                }
                if (phrase.humanize) {
                    if (step > notes.size() - this.beatLength / 4) {
                        if (notes.get(step).beatClass >= 2) {
                            chance += 10;
                        } else {
                            chance -= 10;
                        }
                    }
                } else if (step > notes.size() - this.beatLength / 4) {
                    if (notes.get(step).beatClass < 2) {
                        chance += 10;
                    } else {
                        chance -= 10;
                    }
                }
                // Until a step is picked, the chance rises by 15 per step index: at step 3 it
                // rises by 45.
                if (selected == 0 && step > 0) {
                    chance += step * 15;
                }
                // Repeats copy picks from the step one unit back: 101 forces a pick and 0 forbids
                // one. Half-bar and bar repeats start only after something is picked.
                try {
                    if (hasFill) {
                        if (step >= this.beatLength / 2 && selected > 0) {
                            if (!notes.get(step - this.beatLength / 2).pending) {
                                chance = 0;
                            } else {
                                chance = 101;
                            }
                        }
                    } else if (repeatBars) {
                        if (step >= this.beatLength && selected > 0) {
                            if (!notes.get(step - this.beatLength).pending) {
                                chance = 0;
                            } else {
                                chance = 101;
                            }
                        }
                    } else if (twoHalves && step >= notes.size() / 2) {
                        if (!notes.get(step - notes.size() / 2).pending) {
                            chance = 0;
                        } else {
                            chance = 101;
                        }
                    }
                } catch (Exception e) {
                }
                // low bound of the roll; -1 marks a pause
                int low;
                // Vocal shapes. Example with 32 steps and beatLength 16: variant 3 forces step 16
                // on, leaves 17-19 empty and writes "P" from 20; variant 2 does the same from step
                // 24; variant 1 forces no step and stops after 16 + cut.
                if (!vocalBarRepeat) {
                    low = 1;
                    if (variant == 3) {
                        int half = notes.size() / 2;
                        if (step == half) {
                            chance = 101;
                        } else if (step > half) {
                            if (step >= half + this.beatLength / 4) {
                                low = -1;
                            }
                            chance = 0;
                        }
                    } else if (variant == 2) {
                        int point = notes.size() / 2 + notes.size() / 4;
                        if (step == point) {
                            chance = 101;
                        } else if (step > point) {
                            if (step >= point + this.beatLength / 4) {
                                low = -1;
                            }
                            chance = 0;
                        }
                    } else if (variant == 1) {
                        int point = notes.size() / 2 + cut;
                        if (step > point) {
                            if (step >= point + this.beatLength / 4) {
                                low = -1;
                            }
                            chance = 0;
                        }
                    }
                } else {
                    // With vocalBarRepeat each bar repeats the shape: variant 3 forces the
                    // half-bar step (8 at 16) and empties the rest of the bar, and variants 1 and
                    // 2 do the same at three quarters (12). No pauses are written.
                    try {
                        if (repeatBars) {
                            int length = this.beatLength;
                            int half = length / 2;
                            int currentVariant = variant;
                            if (currentVariant == 3) {
                                if (step % length >= half) {
                                    if (step % length == half) {
                                        chance = 101;
                                    } else {
                                        chance = 0;
                                    }
                                }
                            } else if (currentVariant == 2 || currentVariant == 1) {
                                if (step % length >= half / 2 + half) {
                                    if (step % length == half / 2 + half) {
                                        chance = 101;
                                    } else {
                                        chance = 0;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    low = 1;
                }
                // Ending: among the last tailRests steps, even steps sound and odd steps rest.
                // Example: 32 steps and tailRests 4 give steps 28 and 30 on and 29 and 31 off.
                if (hasEnding && step > notes.size() - 1 - tailRests) {
                    low = 1;
                    chance = step % 2 == 0 ? 101 : 0;
                }
                if (low >= 0) {
                    // The roll runs 1..100: 101 always picks, 0 or less never does, and 50 picks
                    // 50 times in 100.
                    if (randomInt(low, 100) <= chance) {
                        notes.get(step).pending = true;
                        generated = generated + "1 ";
                        selected++;
                    } else {
                        notes.get(step).pending = false;
                        generated = generated + "- ";
                    }
                } else {
                    notes.get(step).pending = false;
                    generated = generated + "P ";
                }
            } catch (Exception e) {
                generated = "";
            }
            // pressure counts bars since the last pick: a pick resets it to one step,
            // 1/beatLength, and every other step adds one step.
            try {
                if (notes.get(step).pending) {
                    pressure = 1.0 / this.beatLength;
                } else {
                    pressure = 1.0 / this.beatLength + pressure;
                }
            } catch (Exception e) {
            }
        }
        int minNotes = MainActivity.minNotes;
        int perBar = MainActivity.stepsPerBar;
        // Retries while fewer than min(minNotes, stepsPerBar) steps are picked, until retryCount
        // reaches 100; the last try is returned as it is. Example: minNotes 20 with 16 steps per
        // bar needs 16 picks.
        return selected < (minNotes > perBar ? perBar : minNotes) && ++retryCount < 100 ? pickNotes(density) : generated;
    }

    /**
     * Edit-part screen: step rows go into bottomLayout and the track header into topLayout.
     */
    void buildView(EditPartActivity activity) {
        buildView(activity, activity.bottomLayout, activity.topLayout);
    }

    /**
     * Main edit screen: step rows go into notesLayout and the track header into menuLayout.
     */
    void buildView(EditActivity activity) {
        buildView(activity, activity.notesLayout, activity.menuLayout);
    }

    /**
     * Builds the editor for this track: a horizontal strip of one PartRowView per step, seeded
     * from the Bars, plus a TrackRow header. rowViews is cleared and refilled, so rows from an
     * earlier build are dropped; refreshRows then loads the scale options, which needs phrase. An
     * exception stops the build where it is.
     */
    private void buildView(Context activity, LinearLayout bottomLayout, LinearLayout topLayout) {
        try {
            trackRow = new TrackRow(activity, 0, this);
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    partKind.equals("drums") ? 50 : partKind.equals("harmony") ? 60 : partKind.equals("system") ? 55 : 70,
                    activity.getResources().getDisplayMetrics());
            LinearLayout layout = new LinearLayout(activity);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER);
            bottomLayout.addView(layout);
            rowViews.clear();
            for (Bar bar : notes) {
                PartRowView row = new PartRowView(activity, bar.position, this, partKind);
                row.selectedMelody = bar.token;
                row.selectedHarmony = bar.text;
                row.rowText = bar.rowText;
                row.bar = bar;
                row.lengthSteps = bar.stepLength;
                if (hasLyrics) {
                    lyricsLines.equals("");
                }
                if (partKind.equals("harmony")) {
                    row.selectedMelody = row.selectedHarmony = bar.token;
                }
                if (partKind.equals("drums")) {
                    row.checked = bar.active;
                }
                rowViews.add(row);
            }
            for (PartRowView row : rowViews) {
                layout.addView(row);
            }
            LinearLayout trackLayout = new LinearLayout(activity);
            trackLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            trackLayout.setOrientation(LinearLayout.VERTICAL);
            trackLayout.setGravity(Gravity.CENTER);
            topLayout.addView(trackLayout);
            trackLayout.addView(trackRow);
            refreshRows();
        } catch (Exception e) {
        }
    }

    /**
     * Serializes the part as one instrument element with name, notetype (beatLength), numnotes,
     * scaleroot and scaletype attributes and melody and melody2 children; harmony tracks add
     * harmony and drums, and lyric tracks add lyrics and words. No startDocument call is made, so
     * the output has no XML declaration. On any error it returns an empty string.
     */
    String toXml() {
        String xml = "";
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag("", "instrument");
            serializer.attribute("", "name", instrumentName);
            serializer.attribute("", "notetype", String.valueOf(beatLength));
            serializer.attribute("", "numnotes", String.valueOf(noteCount));
            serializer.attribute("", "scaleroot", scaleRoot);
            serializer.attribute("", "scaletype", scaleMode);
            serializer.startTag("", "melody");
            serializer.text(melodyText);
            serializer.endTag("", "melody");
            serializer.startTag("", "melody2");
            serializer.text(melodyTextAlt);
            serializer.endTag("", "melody2");
            if (partKind.equals("harmony")) {
                serializer.startTag("", "harmony");
                serializer.text(harmonyText);
                serializer.endTag("", "harmony");
                serializer.startTag("", "drums");
                serializer.text(drumsText);
                serializer.endTag("", "drums");
            }
            if (hasLyrics) {
                serializer.startTag("", "lyrics");
                serializer.text(lyricsText);
                serializer.endTag("", "lyrics");
                serializer.startTag("", "words");
                serializer.text(wordsText);
                serializer.endTag("", "words");
            }
            serializer.endTag("", "instrument");
            serializer.flush();
            xml = writer.toString();
        } catch (Exception e) {
        }
        return xml;
    }

    /**
     * Drops references and releases every step and row. Afterwards phrase and picker are null, so
     * generation and playback calls cannot run on this track.
     */
    void releaseResources() {
        picker = null;
        patternSecondary = null;
        patternPrimary = null;
        harmonyPattern = null;
        phrase = null;
        for (Bar bar : notes) {
            bar.release();
        }
        for (PartRowView row : rowViews) {
            row.release();
        }
    }

    /**
     * Guitar counterpart of generatePart. Notes follow the chords through a fresh GrooveSettings
     * with forceRebuild; then power chord variants are applied and both patterns are rebuilt from
     * the final melodyText.
     */
    public void generateGuitar() {
        applySettings();
        int i = 0;
        int activeCount = 0;
        int otherCount = 0;
        for (int j = 0; j < notes.size(); j++) {
            try {
                if (notes.get(j).active) {
                    activeCount++;
                }
                if (!notes.get(j).active && !notes.get(j).token.equals("-") && !notes.get(j).token.equals("P")) {
                    otherCount++;
                }
            } catch (Exception e) {
            }
        }
        String rhythm;
        boolean fresh;
        if (activeCount == 0) {
            if (MainActivity.resetRetries) {
                retryCount = 0;
            }
            rhythm = pickNotes(density);
            fresh = true;
        } else {
            fresh = false;
            rhythm = "";
        }
        // With user notes active and no other notes present, pending mirrors active so only the
        // kept steps are refilled.
        if (activeCount != 0 && otherCount == 0) {
            for (int j = 0; j < notes.size(); j++) {
                if (notes.get(j).active) {
                    notes.get(j).pending = true;
                } else {
                    notes.get(j).pending = false;
                }
            }
        }
        GrooveSettings groove = new GrooveSettings(this, difficulty);
        groove.forceRebuild = true;
        sourceMelodyText = "";
        this.harmonyText = "";
        String chord = "";
        // resolved carries the last chord forward; before the first chord it is the empty string,
        // not "-".
        for (int j = 0; j < notes.size(); j++) {
            if (!notes.get(j).text.equals("") && !notes.get(j).text.equals("-")) {
                chord = notes.get(j).text;
            }
            notes.get(j).resolved = chord;
        }
        String fill = "";
        String chords = "";
        for (int j = 0; j < notes.size(); j++) {
            if (!notes.get(j).active && (rhythm.equals("") || !rhythm.split(" ")[j].equals("1"))) {
                sourceMelodyText = sourceMelodyText + notes.get(j).token + " ";
                if (activeCount == 0) {
                    fill = fill + "- ";
                } else {
                    fill = fill + notes.get(j).token + " ";
                }
                chords = chords + notes.get(j).text + " ";
            } else {
                sourceMelodyText = sourceMelodyText + notes.get(j).token + " ";
                fill = fill + "* ";
                chords = chords + notes.get(j).text + " ";
            }
            this.harmonyText = this.harmonyText + notes.get(j).text + " ";
        }
        groove.generate(sourceMelodyText, this.harmonyText, scaleRoot, scaleMode, fill, chords, rhythm, "", this.beatLength, fresh);
        (this.patternPrimary = new StepSequence(sourceMelodyText, this.beatLength)).recalculate();
        // Levels come from the phrase before any note is chosen, and updatePatternText copies them
        // into the rows.
        this.patternPrimary.pullLevelsFromLane(phrase);
        updatePatternText();
        if (notes.get(0).active || activeCount == 0 && notes.get(0).pending) {
            notes.get(0).chooseMelodyNote(groove);
            notes.get(0).pending = false;
        }
        for (int level = 8; level > 0; level--) {
            try {
                for (int j = 1; j < notes.size(); j++) {
                    if (notes.get(j).level == level) {
                        // A fresh part clears unpicked steps to "-"; with active steps, unpicked
                        // ones keep their token.
                        if (!notes.get(j).active && (activeCount != 0 || !notes.get(j).pending)) {
                            if (activeCount == 0) {
                                notes.get(j).token = "-";
                            }
                        } else {
                            notes.get(j).chooseMelodyNote(groove);
                        }
                        notes.get(j).pending = false;
                    }
                }
            } catch (Exception e) {
            }
        }
        for (int level = 0; level >= 0; level--) {
            try {
                for (int j = notes.size() - 1; j > 0; j--) {
                    if (notes.get(j).level == level) {
                        if (!notes.get(j).active && (activeCount != 0 || !notes.get(j).pending)) {
                            if (activeCount == 0) {
                                notes.get(j).token = "-";
                            }
                        } else {
                            notes.get(j).chooseMelodyNote(groove);
                        }
                        notes.get(j).pending = false;
                    }
                }
            } catch (Exception e) {
            }
        }
        if (fresh && usePhraseRepeat) {
            try {
                boolean copyExact;
                if (randomInt(0, 99) < MainActivity.exactRepeatChance) {
                    copyExact = true;
                } else {
                    copyExact = false;
                }
                for (int j = 0; j < notes.size(); j++) {
                    String token;
                    if (hasFill && repeatHalfBar) {
                        if (j < this.beatLength / 2 || notes.get(j).token.equals("P")) {
                            continue;
                        }
                        if (notes.get(j).resolved.equals(notes.get(j - this.beatLength / 2).resolved) || copyExact) {
                            token = notes.get(j - this.beatLength / 2).token;
                        } else {
                            token = transposeToChord(notes.get(j - this.beatLength / 2).token,
                                    notes.get(j - this.beatLength / 2).resolved, notes.get(j).resolved);
                        }
                    } else if (repeatBars && repeatEveryBar) {
                        if (j < this.beatLength || notes.get(j).token.equals("P")) {
                            continue;
                        }
                        if (!notes.get(j).resolved.equals(notes.get(j - this.beatLength).resolved) && !copyExact) {
                            token = transposeToChord(notes.get(j - this.beatLength).token,
                                    notes.get(j - this.beatLength).resolved, notes.get(j).resolved);
                        } else {
                            token = notes.get(j - this.beatLength).token;
                        }
                    } else {
                        if (!twoHalves || !repeatSecondHalf || j < notes.size() / 2 || j < this.beatLength / 2
                                || notes.get(j).token.equals("P")) {
                            continue;
                        }
                        if (notes.get(j).resolved.equals(notes.get(j - notes.size() / 2).resolved) || copyExact) {
                            token = notes.get(j - notes.size() / 2).token;
                        } else {
                            token = transposeToChord(notes.get(j - notes.size() / 2).token,
                                    notes.get(j - notes.size() / 2).resolved, notes.get(j).resolved);
                        }
                    }
                    notes.get(j).token = token;
                }
                for (int j = 0; j < notes.size(); j++) {
                    if ((hasFill && repeatHalfBar && j >= this.beatLength / 2 || repeatBars && repeatEveryBar && j >= this.beatLength
                            || twoHalves && repeatSecondHalf && j >= notes.size() / 2)
                            && notes.get(j).level > 2) {
                        int stepType = notes.get(j).stepType();
                        if (stepType == 1 || stepType == 6) {
                            notes.get(j).chooseMelodyNote(groove);
                        }
                    }
                }
                // This level-above-4 pass runs for every guitar part, unlike generatePart's, which
                // runs only for bass.
                for (int j = 0; j < notes.size(); j++) {
                    if ((hasFill && repeatHalfBar && j >= this.beatLength / 2 || repeatBars && repeatEveryBar && j >= this.beatLength
                            || twoHalves && repeatSecondHalf && j >= notes.size() / 2)
                            && notes.get(j).level > 4 && notes.get(j).stepType() != 0) {
                        notes.get(j).chooseMelodyNote(groove);
                    }
                }
            } catch (Exception e) {
            }
        }
        // Every sounding step, repeated ones included, may become a power chord.
        try {
            for (; i < notes.size(); i++) {
                if (!notes.get(i).token.equals("P") && !notes.get(i).token.equals("-")) {
                    addPowerChordVariants(i, groove);
                }
            }
        } catch (Exception e) {
        }
        // patternPrimary now pushes the final levels to phrase, and patternSecondary is built with
        // stepsPerBar rather than beatLength.
        updateTexts();
        (this.patternPrimary = new StepSequence(melodyText, this.beatLength)).pushLevelsToLane(phrase);
        (this.patternSecondary = new StepSequence(melodyText, MainActivity.stepsPerBar)).recalculate();
        buildNoteLinks();
    }

    /**
     * Activates up to count note steps before the tail and refills them: one time in 6 from the
     * start (unless onlyFromEnd), otherwise from the end backwards. picker then regenerates with
     * fresh set, filling step 0 and every active or pending step by level from 8 to 0, each level
     * from the end back.
     */
    void selectDenseNotes(int count, boolean withEnding, boolean onlyFromEnd) {
        if (withEnding) {
            // Example: 32 steps with tailRests 4 turn steps 28-31 into pauses that are off.
            for (int j = notes.size() - 1; j > notes.size() - 1 - tailRests; j--) {
                notes.get(j).active = false;
                notes.get(j).token = "P";
            }
        }
        if (randomInt(0, 5) == 0 && !onlyFromEnd) {
            int found = 0;
            for (int j = 0; j < notes.size() - 1 - tailRests; j++) {
                if (!notes.get(j).token.equals("-") && !notes.get(j).token.equals("P")) {
                    notes.get(j).active = true;
                    if (++found >= count) {
                        break;
                    }
                }
            }
        } else {
            int j = notes.size() - 1 - tailRests;
            int found = 0;
            for (; j >= 0; j--) {
                if (!notes.get(j).token.equals("-") && !notes.get(j).token.equals("P")) {
                    notes.get(j).active = true;
                    if (++found >= count) {
                        break;
                    }
                }
            }
        }
        String melody = "";
        String harmony = "";
        String tokens = "";
        String chords = "";
        for (int j = 0; j < notes.size(); j++) {
            if (!notes.get(j).active) {
                melody = melody + notes.get(j).token + " ";
                tokens = tokens + notes.get(j).token + " ";
                chords = chords + notes.get(j).text + " ";
            } else {
                melody = melody + notes.get(j).token + " ";
                tokens = tokens + "* ";
                chords = chords + notes.get(j).text + " ";
            }
            harmony = harmony + notes.get(j).text + " ";
        }
        picker.generate(melody, harmony, scaleRoot, scaleMode, tokens, chords, "", "", this.beatLength, true);
        if (notes.get(0).active || notes.get(0).pending) {
            notes.get(0).chooseMelodyNote(picker);
            notes.get(0).pending = false;
        }
        for (int level = 8; level >= 0; level--) {
            try {
                for (int j = notes.size() - 1; j > 0; j--) {
                    if (notes.get(j).level == level && (notes.get(j).active || notes.get(j).pending)) {
                        notes.get(j).chooseMelodyNote(picker);
                        notes.get(j).pending = false;
                    }
                }
            } catch (Exception e) {
            }
        }
        updateTexts();
    }

    /**
     * Activates every note step from start to the last step before the tail, then regenerates
     * those steps through picker, level by level from the start.
     */
    void selectAfter(int start, boolean withEnding) {
        if (withEnding) {
            for (int j = notes.size() - 1; j > notes.size() - 1 - tailRests; j--) {
                notes.get(j).active = false;
                notes.get(j).token = "P";
            }
        }
        for (; start <= notes.size() - 1 - tailRests; start++) {
            if (!notes.get(start).token.equals("-") && !notes.get(start).token.equals("P")) {
                notes.get(start).active = true;
            }
        }
        String melody = "";
        String harmony = "";
        String tokens = "";
        String chords = "";
        for (int j = 0; j < notes.size(); j++) {
            if (!notes.get(j).active) {
                melody = melody + notes.get(j).token + " ";
                tokens = tokens + notes.get(j).token + " ";
                chords = chords + notes.get(j).text + " ";
            } else {
                melody = melody + notes.get(j).token + " ";
                tokens = tokens + "* ";
                chords = chords + notes.get(j).text + " ";
            }
            harmony = harmony + notes.get(j).text + " ";
        }
        picker.generate(melody, harmony, scaleRoot, scaleMode, tokens, chords, "", "", this.beatLength, true);
        if (notes.get(0).active || notes.get(0).pending) {
            notes.get(0).chooseMelodyNote(picker);
            notes.get(0).pending = false;
        }
        for (int level = 8; level >= 0; level--) {
            int j = 0;
            try {
                for (; j < notes.size(); j++) {
                    if (notes.get(j).level == level && (notes.get(j).active || notes.get(j).pending)) {
                        notes.get(j).chooseMelodyNote(picker);
                        notes.get(j).pending = false;
                    }
                }
            } catch (Exception e) {
            }
        }
        updateTexts();
    }

    /**
     * Walks back from the last step before the tail until count steps have changed, stopping
     * before step 0. A note step becomes a rest one time in beatLength/2 + 1 (1 in 9 at 16) while
     * fewer than count - 1 changes are made, otherwise it turns active; once hasPair is set, a
     * rest step turns active one time in beatLength/4 + 1. The changed steps are then refilled
     * through picker.
     */
    void selectSparse(int count, boolean withEnding) {
        if (withEnding) {
            for (int j = notes.size() - 1; j > notes.size() - 1 - tailRests; j--) {
                notes.get(j).active = false;
                notes.get(j).token = "P";
            }
        }
        int index = notes.size() - 1 - tailRests;
        boolean hasPair = false;
        int changed = 0;
        for (; index >= 1; index--) {
            if (index > 2 && !notes.get(index).token.equals("P")) {
                int previous = index - 1;
                if (!notes.get(previous).token.equals("P") && !notes.get(previous).token.equals("-") && !hasPair) {
                    hasPair = true;
                }
            }
            if (!notes.get(index).token.equals("-") && !notes.get(index).token.equals("P")) {
                if (randomInt(0, this.beatLength / 2) == 0 && index > 0 && changed < count - 1) {
                    notes.get(index).token = "-";
                    notes.get(index).active = false;
                } else {
                    notes.get(index).active = true;
                }
                if (++changed >= count) {
                    break;
                }
            } else if (hasPair && randomInt(0, this.beatLength / 4) == 0) {
                notes.get(index).active = true;
                if (++changed >= count) {
                    break;
                }
            }
        }
        String melody = "";
        String harmony = "";
        String tokens = "";
        String chords = "";
        for (int j = 0; j < notes.size(); j++) {
            if (!notes.get(j).active) {
                melody = melody + notes.get(j).token + " ";
                tokens = tokens + notes.get(j).token + " ";
                chords = chords + notes.get(j).text + " ";
            } else {
                melody = melody + notes.get(j).token + " ";
                tokens = tokens + "* ";
                chords = chords + notes.get(j).text + " ";
            }
            harmony = harmony + notes.get(j).text + " ";
        }
        picker.generate(melody, harmony, scaleRoot, scaleMode, tokens, chords, "", "", this.beatLength, true);
        if (notes.get(0).active || notes.get(0).pending) {
            notes.get(0).chooseMelodyNote(picker);
            notes.get(0).pending = false;
        }
        for (int level = 8; level >= 0; level--) {
            try {
                for (int j = notes.size() - 1; j > 0; j--) {
                    if (notes.get(j).level == level && (notes.get(j).active || notes.get(j).pending)) {
                        notes.get(j).chooseMelodyNote(picker);
                        notes.get(j).pending = false;
                    }
                }
            } catch (Exception e) {
            }
        }
        updateTexts();
    }

    /**
     * From start to the step before the tail: note steps become rests one time in beatLength/2 + 1
     * (never step 0) and otherwise turn active, "-" steps turn active one time in beatLength/4 +
     * 1, and "P" steps are skipped. Active steps are then refilled through picker from the start,
     * level by level.
     */
    void selectEvery(int start, boolean withEnding) {
        if (withEnding) {
            for (int j = notes.size() - 1; j > notes.size() - 1 - tailRests; j--) {
                notes.get(j).active = false;
                notes.get(j).token = "P";
            }
        }
        for (; start <= notes.size() - 1 - tailRests; start++) {
            if (!notes.get(start).token.equals("-") && !notes.get(start).token.equals("P")) {
                if (randomInt(0, this.beatLength / 2) == 0 && start > 0) {
                    notes.get(start).token = "-";
                    notes.get(start).active = false;
                    continue;
                }
            } else if (notes.get(start).token.equals("P") || randomInt(0, this.beatLength / 4) != 0) {
                continue;
            }
            notes.get(start).active = true;
        }
        String melody = "";
        String harmony = "";
        String tokens = "";
        String chords = "";
        for (int j = 0; j < notes.size(); j++) {
            if (!notes.get(j).active) {
                melody = melody + notes.get(j).token + " ";
                tokens = tokens + notes.get(j).token + " ";
                chords = chords + notes.get(j).text + " ";
            } else {
                melody = melody + notes.get(j).token + " ";
                tokens = tokens + "* ";
                chords = chords + notes.get(j).text + " ";
            }
            harmony = harmony + notes.get(j).text + " ";
        }
        picker.generate(melody, harmony, scaleRoot, scaleMode, tokens, chords, "", "", this.beatLength, true);
        if (notes.get(0).active || notes.get(0).pending) {
            notes.get(0).chooseMelodyNote(picker);
            notes.get(0).pending = false;
        }
        for (int level = 8; level >= 0; level--) {
            int j = 0;
            try {
                for (; j < notes.size(); j++) {
                    if (notes.get(j).level == level && (notes.get(j).active || notes.get(j).pending)) {
                        notes.get(j).chooseMelodyNote(picker);
                        notes.get(j).pending = false;
                    }
                }
            } catch (Exception e) {
            }
        }
        updateTexts();
    }

    /**
     * Guitar form of selectDenseNotes: it always works back from the end, resets every
     * altToken, and reapplies power chord variants and both patterns.
     */
    void selectFromEnd(int count, boolean withEnding) {
        int index = 0;
        if (withEnding) {
            for (int j = notes.size() - 1; j > notes.size() - 1 - tailRests; j--) {
                notes.get(j).active = false;
                notes.get(j).token = "P";
            }
        }
        int j = notes.size() - 1 - tailRests;
        int found = 0;
        for (; j >= 0; j--) {
            if (!notes.get(j).token.equals("-") && !notes.get(j).token.equals("P")) {
                notes.get(j).active = true;
                if (++found >= count) {
                    break;
                }
            }
        }
        GrooveSettings groove = new GrooveSettings(this, difficulty);
        groove.forceRebuild = true;
        String melody = "";
        String harmony = "";
        String tokens = "";
        String chords = "";
        for (int k = 0; k < notes.size(); k++) {
            notes.get(k).altToken = "-";
            if (!notes.get(k).active) {
                melody = melody + notes.get(k).token + " ";
                tokens = tokens + notes.get(k).token + " ";
                chords = chords + notes.get(k).text + " ";
            } else {
                melody = melody + notes.get(k).token + " ";
                tokens = tokens + "* ";
                chords = chords + notes.get(k).text + " ";
            }
            harmony = harmony + notes.get(k).text + " ";
        }
        groove.generate(melody, harmony, scaleRoot, scaleMode, tokens, chords, "", "", this.beatLength, true);
        (this.patternPrimary = new StepSequence(melody, this.beatLength)).recalculate();
        this.patternPrimary.pullLevelsFromLane(phrase);
        updatePatternText();
        if (notes.get(0).active || notes.get(0).pending) {
            notes.get(0).chooseMelodyNote(groove);
            notes.get(0).pending = false;
        }
        for (int level = 8; level >= 0; level--) {
            try {
                for (int k = notes.size() - 1; k > 0; k--) {
                    if (notes.get(k).level == level && (notes.get(k).active || notes.get(k).pending)) {
                        notes.get(k).chooseMelodyNote(groove);
                        notes.get(k).pending = false;
                    }
                }
            } catch (Exception e) {
            }
        }
        for (; index < notes.size(); index++) {
            if (!notes.get(index).token.equals("P") && !notes.get(index).token.equals("-")) {
                addPowerChordVariants(index, groove);
            }
        }
        updateTexts();
        (this.patternPrimary = new StepSequence(melodyText, this.beatLength)).pushLevelsToLane(phrase);
        (patternSecondary = new StepSequence(melodyText, MainActivity.stepsPerBar)).recalculate();
        buildNoteLinks();
    }

    /**
     * Guitar form of selectAfter, with the same altToken reset and rebuild steps.
     */
    void selectVariant(int start, boolean withEnding) {
        int index = 0;
        if (withEnding) {
            for (int j = notes.size() - 1; j > notes.size() - 1 - tailRests; j--) {
                notes.get(j).active = false;
                notes.get(j).token = "P";
            }
        }
        for (; start <= notes.size() - 1 - tailRests; start++) {
            if (!notes.get(start).token.equals("-") && !notes.get(start).token.equals("P")) {
                notes.get(start).active = true;
            }
        }
        GrooveSettings groove = new GrooveSettings(this, difficulty);
        groove.forceRebuild = true;
        String melody = "";
        String harmony = "";
        String tokens = "";
        String chords = "";
        for (int j = 0; j < notes.size(); j++) {
            notes.get(j).altToken = "-";
            if (!notes.get(j).active) {
                melody = melody + notes.get(j).token + " ";
                tokens = tokens + notes.get(j).token + " ";
                chords = chords + notes.get(j).text + " ";
            } else {
                melody = melody + notes.get(j).token + " ";
                tokens = tokens + "* ";
                chords = chords + notes.get(j).text + " ";
            }
            harmony = harmony + notes.get(j).text + " ";
        }
        groove.generate(melody, harmony, scaleRoot, scaleMode, tokens, chords, "", "", this.beatLength, true);
        (this.patternPrimary = new StepSequence(melody, this.beatLength)).recalculate();
        this.patternPrimary.pullLevelsFromLane(phrase);
        updatePatternText();
        if (notes.get(0).active || notes.get(0).pending) {
            notes.get(0).chooseMelodyNote(groove);
            notes.get(0).pending = false;
        }
        for (int level = 8; level >= 0; level--) {
            int j = 0;
            try {
                for (; j < notes.size(); j++) {
                    if (notes.get(j).level == level && (notes.get(j).active || notes.get(j).pending)) {
                        notes.get(j).chooseMelodyNote(groove);
                        notes.get(j).pending = false;
                    }
                }
            } catch (Exception e) {
            }
        }
        for (; index < notes.size(); index++) {
            if (!notes.get(index).token.equals("P") && !notes.get(index).token.equals("-")) {
                addPowerChordVariants(index, groove);
            }
        }
        updateTexts();
        (this.patternPrimary = new StepSequence(melodyText, this.beatLength)).pushLevelsToLane(phrase);
        (patternSecondary = new StepSequence(melodyText, MainActivity.stepsPerBar)).recalculate();
        buildNoteLinks();
    }

    /**
     * Builds noteCount empty steps and the derived patterns. applySettings runs before the steps
     * exist and before altMode is set, so bridge guitar settings only take effect on a later
     * applySettings call. computeProbabilities, computeHitChances and computeDrumFlags run last and
     * depend on instrumentName.
     */
    public InstrumentTrack(String name, String section, int noteCount, int beatLength, String scaleRoot, String scaleMode,
            int density, int variant) {
        int i = 0;
        this.instrumentName = name;
        this.noteCount = noteCount;
        this.beatLength = beatLength;
        this.scaleRoot = scaleRoot;
        this.scaleMode = scaleMode;
        difficulty = MainActivity.difficulty;
        sectionName = section;
        this.density = density;
        // Example: density 8 above tempo 140 becomes 4.
        if (MainActivity.tempo > 140) {
            this.density = density / 2;
        }
        this.variant = variant;
        humanizeAmount = MainActivity.humanizeAmount;
        applySettings();
        melodyText = "";
        melodyTextAlt = "";
        notes.clear();
        drumsText = "";
        // Every step starts as "-" in both texts, and harmonyText copies that when empty, so all
        // texts hold noteCount tokens.
        for (; i < noteCount; i++) {
            melodyText = melodyText + "- ";
            melodyTextAlt = melodyTextAlt + "- ";
            Bar bar = new Bar();
            bar.position = i;
            bar.trackName = name;
            notes.add(bar);
        }
        if (harmonyText.equals("")) {
            harmonyText = melodyText;
        }
        melodyText = melodyText.trim();
        harmonyText = harmonyText.trim();
        patternSecondary = new StepSequence(melodyText.trim(), beatLength);
        harmonyPattern = new Measure(harmonyText.trim(), beatLength);
        difficulty = MainActivity.difficulty;
        picker = new GrooveSettings(this, difficulty);
        if (name.contains("vocal")) {
            picker.rangeLow = MainActivity.vocalRangeLow;
            picker.rangeHigh = MainActivity.vocalRangeHigh;
        }
        if (name.contains("bass")) {
            picker.rangeLow = MainActivity.bassRangeLow;
            picker.rangeHigh = MainActivity.bassRangeHigh;
        }
        if (name.contains("guitar")) {
            picker.rangeLow = MainActivity.guitarRangeLow;
            picker.rangeHigh = MainActivity.guitarRangeHigh;
            // A guitar in a Bridge or Section4 section, in any letter case, takes the bridge range
            // and sets altMode.
            if (section.contains("Bridge") || section.contains("Section4") || section.toUpperCase().contains("Bridge".toUpperCase())
                    || section.toUpperCase().contains("Section4".toUpperCase())) {
                picker.rangeLow = MainActivity.bridgeGuitarRangeLow;
                picker.rangeHigh = MainActivity.bridgeGuitarRangeHigh;
                altMode = true;
            }
        }
        computeProbabilities();
        computeHitChances();
        computeDrumFlags();
    }
}
