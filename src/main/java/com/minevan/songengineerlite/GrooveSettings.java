package com.minevan.songengineerlite;

import java.util.ArrayList;
import java.util.Random;

/**
 * The note and chord picker of one track. generate prepares a pass: the scale and its chords, the
 * steps to (re)generate and the strength level of every step. Bar.chooseMelodyNote and
 * Bar.chooseChord then pick from it, one step at a time.
 */
public class GrooveSettings {

    InstrumentTrack track;
    String difficulty = "ADVANCED";
    /**
     * When set, every generate call rebuilds the scale and its chords, even for the same root and
     * mode.
     */
    boolean forceRebuild = false;
    /**
     * Per-instrument pitch bounds as MIDI numbers. They only narrow the track's lowNote..highNote,
     * and a pair with rangeHigh not above rangeLow is ignored.
     */
    int rangeLow = 0;
    int rangeHigh = 127;
    Scale scale;
    String scaleRoot = "";
    String scaleMode = "";
    /**
     * Chord names of the scale, from ScaleChords.buildScaleChords.
     */
    ArrayList chordNames = new ArrayList();
    /**
     * One entry per step; true where the pass was asked to (re)generate the step ("*").
     */
    boolean[] marked = new boolean[0];
    /**
     * Steps picked since the last generate call.
     */
    ArrayList<Integer> picked = new ArrayList<>();
    /**
     * Temporary bounds from setRange; -1 means none.
     */
    int fromNote = -1;
    int toNote = -1;
    Random random = new Random();

    public GrooveSettings(InstrumentTrack track, String difficulty) {
        this.track = track;
        if (difficulty != null) {
            this.difficulty = difficulty;
        }
        buildScale(track.scaleRoot, track.scaleMode);
    }

    /**
     * A null root or mode leaves the previous scale in place.
     */
    void buildScale(String root, String mode) {
        try {
            scale = new Scale(root, mode);
            scaleRoot = root;
            scaleMode = mode;
            chordNames = new ScaleChords().buildScaleChords(root, mode);
        } catch (Exception e) {
        }
    }

    /**
     * Prepares one pass. Steps marked "*" in either of the two per-step strings are the ones to
     * (re)generate. Each step of the track gets its level (0..8) from its beat type and beat class,
     * by the table of StepSequence.computeLevels, and its group, the bar it lies in.
     */
    void generate(String melody, String harmony, String root, String mode, String tokens, String chords, String rhythm,
            String extra, int beatLength, boolean fresh) {
        if (scale == null || forceRebuild || !scaleRoot.equals(root) || !scaleMode.equals(mode)) {
            buildScale(root, mode);
        }
        String[] first = tokens.split(" ");
        String[] second = chords.split(" ");
        marked = new boolean[track.notes.size()];
        for (int i = 0; i < marked.length; i++) {
            marked[i] = i < first.length && first[i].equals("*") || i < second.length && second[i].equals("*");
        }
        for (Bar bar : track.notes) {
            bar.level = levelOf(bar.beatType, bar.beatClass);
            bar.group = beatLength > 0 ? bar.position / beatLength : 0;
        }
        picked.clear();
        resetState();
    }

    /**
     * Combined strength of a beat weight and a sub-beat weight: (4,4) gives 8; (4,2), (4,1) and
     * (2,4) give 4; (4,0), (2,2), (2,1), (1,4) and (0,4) give 2; the rest 0. Weights above 4 count
     * as 4 and a weight of 3 as 2.
     */
    int levelOf(int beat, int subBeat) {
        int b = beat >= 4 ? 4 : beat == 3 ? 2 : Math.max(beat, 0);
        int s = subBeat >= 4 ? 4 : subBeat == 3 ? 2 : Math.max(subBeat, 0);
        if (b == 4 && s == 4) {
            return 8;
        }
        if (b == 4 && s >= 1 || b == 2 && s == 4) {
            return 4;
        }
        if (b == 4 || b == 2 && s >= 1 || s == 4) {
            return 2;
        }
        return 0;
    }

    /**
     * Limits the picks that follow to MIDI pitches from low to high; reversed bounds are swapped.
     */
    void setRange(int low, int high) {
        fromNote = Math.min(low, high);
        toNote = Math.max(low, high);
    }

    void resetState() {
        fromNote = -1;
        toNote = -1;
    }

    /**
     * The MIDI bounds in force: the track's range, narrowed by rangeLow..rangeHigh and by the
     * temporary range. If a narrowing leaves no scale note, it is dropped, the temporary range
     * first, so a pick always has somewhere to go while the scale has notes.
     */
    int[] bounds() {
        int low = track.lowNote;
        int high = track.highNote;
        if (rangeHigh > rangeLow && Math.max(low, rangeLow) <= Math.min(high, rangeHigh)) {
            low = Math.max(low, rangeLow);
            high = Math.min(high, rangeHigh);
        }
        if (fromNote >= 0 && hasNotesIn(Math.max(low, fromNote), Math.min(high, toNote))) {
            return new int[] {Math.max(low, fromNote), Math.min(high, toNote)};
        }
        if (hasNotesIn(low, high)) {
            return new int[] {low, high};
        }
        return new int[] {0, 127};
    }

    boolean hasNotesIn(int low, int high) {
        for (Note n : (ArrayList<Note>) scale.notes) {
            if (n.toMidi() >= low && n.toMidi() <= high) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pitch of the nearest sounding step before (direction -1) or after (+1) the given step that
     * this pass does not still have to pick; 0 if there is none.
     */
    int neighbourPitch(int position, int direction) {
        for (int i = position + direction; i >= 0 && i < track.notes.size(); i += direction) {
            if (i < marked.length && marked[i] && !picked.contains(i)) {
                continue;
            }
            Bar bar = track.notes.get(i);
            if (bar.pending && !picked.contains(i)) {
                continue;
            }
            int pitch = new Note(bar.token).toMidi();
            if (pitch > 0) {
                return pitch;
            }
        }
        return 0;
    }

    /**
     * The chord the step follows: the text of the nearest earlier step where a chord starts.
     */
    String previousChord(int position) {
        for (int i = Math.min(position, track.notes.size()) - 1; i >= 0; i--) {
            Bar bar = track.notes.get(i);
            if (bar.chordChange && !bar.text.equals("-") && !bar.text.equals("")) {
                return bar.text;
            }
        }
        return "-";
    }

}
