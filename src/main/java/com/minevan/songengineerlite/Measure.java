package com.minevan.songengineerlite;

import java.util.ArrayList;

/**
 * The chord lane of a track: one Chord per space-separated token of the harmony text, the chord
 * counterpart of StepSequence. A "-" token holds the chord before it and a "P" token pauses.
 */
public class Measure {

    ArrayList chords = new ArrayList();

    /**
     * Each chord's separator is its own token, so "-" and "P" steps keep the separator that
     * StepSequence.assignChords skips, and every real chord gets one it keeps. An empty token, as
     * doubled spaces give, counts as "-" so the lane keeps one entry per step.
     */
    public Measure(String harmonyText, int beatLength) {
        String[] tokens = harmonyText.split(" ");
        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i].equals("") ? "-" : tokens[i];
            Chord chord = new Chord(token);
            chord.separator = token;
            chord.index = i;
            chords.add(chord);
        }
    }

}
