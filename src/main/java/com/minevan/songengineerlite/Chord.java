/*
 * Models a chord built from a symbol such as "F#m7". The root is the symbol's first character plus
 * "#" if "#" appears anywhere in the symbol, and rootNote is built from that root at an octave.
 * buildChord maps the symbol's suffix to a quality, a list of semitone intervals and a note count.
 * It then asks rootNote.noteAtOffset for each interval to fill the pitch-class and name lists.
 * Chords link to their neighbours and carry timing and playback flags. release clears those links,
 * and the get...Note accessors read positions in noteNames, falling back to "-".
 */
package com.minevan.songengineerlite;

import java.util.ArrayList;

public class Chord {
    String symbol = "";
    String quality = "";
    /**
     * Matches the size of intervals once buildChord has run, for example 2 for POWER and 5 for
     * DOM9.
     */
    int noteCount = 3;
    ArrayList <String> noteNames;
    ArrayList <String> noteSymbols;
    ArrayList <Integer> intervals;
    String root = "";
    Note rootNote = null;
    Chord nextChord;
    Chord previousChord;
    int inversion = 0;
    int duration = 1;
    int octaveShift = 0;
    int velocity = 0;
    int startTick = 0;
    int endTick = 0;
    int index = -1;
    boolean selected = false;
    boolean muted = false;
    ArrayList <Note> notes = new ArrayList <Note> ();

    /**
     * Drops the references to the root note and both neighbours and releases each held Note; the
     * notes list itself keeps its entries.
     */
    void release() {
       rootNote = null;
       nextChord = null;
       previousChord = null;
       for (Note currentNote: notes) {
           currentNote.release();
       }
    }

    String separator = "-";
    /**
     * Returns "-" whenever the lookup throws, for example when noteNames is still null because the
     * symbol was "-" or "P".
     */
    String getSecondNote() {
        String other = "-";
        try {
            other = noteNames.get(1);
        }
        catch (Exception ex) {
        }
        return other;
    }

    /**
     * For a POWER chord, noteNames holds two entries, so index 2 throws and this returns "-".
     */
    String getThirdNote() {
        String other = "-";
        try {
            other = noteNames.get(2);
        }
        catch (Exception ex) {
        }
        return other;
    }

    String getFourthNote() {
        String other = "-";
        try {
            other = noteNames.get(3);
        }
        catch (Exception ex) {
        }
        return other;
    }

    String getRootName() {
        String other = "-";
        try {
            other = noteNames.get(0);
        }
        catch (Exception ex) {
        }
        return other;
    }

    int octave = 4;

    /**
     * Keeps the defaults of octave 4, duration 1 and inversion 0. For example, "F#m" gives root
     * "F#", rootNote "F#4" and then a MINOR build.
     */
    public Chord(String aSymbol) {
        octave = 4;
        root = aSymbol.substring(0, 1) + (aSymbol.contains("#") ? "#" : "");
        rootNote = new Note(root + String.valueOf(octave));
        symbol = aSymbol;
        buildChord();
    }

    public Chord (String aSymbol, int anInversion) {
        octave = 4;
        root = aSymbol.substring(0, 1) + (aSymbol.contains("#") ? "#" : "");
        rootNote = new Note(root + String.valueOf(octave));
        symbol = aSymbol;
        inversion = anInversion;
        buildChord();
    }

    /**
     * rootNote uses the given octave, so ("G7", 2, 3) builds its notes from "G3" with a duration
     * of 2.
     */
    public Chord (String aSymbol, int aDuration, int anOctave) {
        octave = anOctave;
        duration = aDuration;
        root = aSymbol.substring(0, 1) + (aSymbol.contains("#") ? "#" : "");
        rootNote = new Note(root + String.valueOf(anOctave));
        symbol = aSymbol;
        buildChord();
    }

    /**
     * Ends in buildChord, so every quality the constructors know is built and noteSymbols follows
     * noteNames. For "-" or "P" it returns early, leaving quality, intervals and noteNames from the
     * previous chord.
     */
    void setChord(String aSymbol) {
        root = aSymbol.substring(0, 1) + (aSymbol.contains("#") ? "#" : "");
        rootNote = new Note(root + "4");
        symbol = aSymbol;
        if ( aSymbol.equals("-") ||  aSymbol.equals("P") ) return;
        // The tests run in order, so "Am7" matches MINOR7 before the plain "m" test and "C7"
        // becomes DOMINANT. These are contains tests, so a symbol such as "Bdim" reads as MINOR
        // here, although the buildChord call at the end re-derives quality from the suffix and
        // settles on DIMINISHED.
        if (aSymbol.contains("m7")) {
            quality = "MINOR7";
        }
        else
            if (aSymbol.contains("M7")) {
                quality = "MAJOR7";
            }
            else
                if (aSymbol.contains("7")) {
                quality = "DOMINANT";
            }
                else
                    if (aSymbol.contains("m")) {
                        quality = "MINOR";
                    }
                    else {
                        quality = "MAJOR";
                    }

        intervals = new ArrayList <Integer>();

        if (quality.equals("MAJOR")) {
            intervals.add(0);
            intervals.add(4);
            intervals.add(7);
            noteCount = 3;
        }
        else
            if (quality.equals("MINOR")) {
                intervals.add(0);
                intervals.add(3);
                intervals.add(7);
                noteCount = 3;
            }
            else

      if (quality.equals("MINOR7")) {
          intervals.add(0);
          intervals.add(3);
          intervals.add(7);
          intervals.add(10);
          noteCount = 4;
      }
      else
          if  (quality.equals("MAJOR7")) {
        intervals.add(0);
        intervals.add(4);
        intervals.add(7);
        intervals.add(11);
        noteCount = 4;
    }
    else
        if (quality.equals("DOMINANT")) {
            intervals.add(0);
            intervals.add(4);
            intervals.add(7);
            intervals.add(10);
            noteCount = 4;
        }

        noteNames = new ArrayList <String>();
        for (int offset: intervals) {
            Note note = rootNote.noteAtOffset(offset);
            noteNames.add(note.pitchClass);
        }
        buildChord();
    }

    /**
     * Quality is decided by the first matching suffix test. "m7" and "M7" are tested before "7",
     * and "dim" is kept out of MINOR even though it ends in "m". Any unmatched ending, for example
     * a bare "C", falls through to MAJOR with intervals 0, 4 and 7.
     */
    void buildChord() {

        // A chord constructed from "-" or "P" keeps intervals, noteNames and noteSymbols null.
        if (symbol.equals("-") || symbol.equals("P")) return;
        if (symbol.endsWith("m7")) {
            quality = "MINOR7";
        }
        else
        if (symbol.endsWith("M7")) {
            quality = "MAJOR7";
        }
        else
        if (symbol.endsWith("7") && ( !symbol.contains("m") && !symbol.contains("M") )) {
            quality = "DOMINANT";
        }
        else
        if (symbol.endsWith("m") && !symbol.endsWith("dim") ) {
            quality = "MINOR";
        }
        else
        if (symbol.endsWith("dim")) {
                quality = "DIMINISHED";
        }
        else
        if (symbol.endsWith("aug")) {
            quality = "AUGMENTED";
        }
        else
        if (symbol.endsWith("5")) {
            quality = "POWER";
        }
        else
        if (symbol.endsWith("sus2")) {
            quality = "SUS2";
        }
        else
        if (symbol.endsWith("sus4")) {
            quality = "SUS4";
        }
        else
        if (symbol.endsWith("9")) {
            quality = "DOM9";
        }
        else
        if (symbol.endsWith("6") && ! symbol.endsWith("m6") ) {
            quality = "MAJOR6";
        }
        else
        if (symbol.endsWith("m6")) {
            quality = "MINOR6";
        }
        else
                {
            quality = "MAJOR";
        }

        intervals = new ArrayList <Integer>();

        if (quality.equals("MAJOR")) {
            intervals.add(0);
            intervals.add(4);
            intervals.add(7);
            noteCount = 3;
        }
        else
        if (quality.equals("MINOR")) {
            intervals.add(0);
            intervals.add(3);
            intervals.add(7);
            noteCount = 3;
        }
        else
        if (quality.equals("DIMINISHED")) {
            intervals.add(0);
            intervals.add(3);
            intervals.add(6);
            noteCount = 3;
        }
        else
        if  (quality.equals("AUGMENTED")) {
            intervals.add(0);
            intervals.add(4);
            intervals.add(8);
            noteCount = 3;
        }
        else
                if (quality.equals("POWER")) {
                    intervals.add(0);
                    intervals.add(7);
                    noteCount = 2;
                }
        else
        if (quality.equals("MINOR7")) {
            intervals.add(0);
            intervals.add(3);
            intervals.add(7);
            intervals.add(10);
            noteCount = 4;
        }
        else
        if  (quality.equals("MAJOR7")) {
            intervals.add(0);
            intervals.add(4);
            intervals.add(7);
            intervals.add(11);
            noteCount = 4;
        }
        else
        if (quality.equals("DOMINANT")) {
            intervals.add(0);
            intervals.add(4);
            intervals.add(7);
            intervals.add(10);
            noteCount = 4;
        }
        else
        if (quality.equals("SUS2")) {
            intervals.add(0);
            intervals.add(2);
            intervals.add(7);
            noteCount = 3;
        }
        else
        if (quality.equals("SUS4")) {
            intervals.add(0);
            intervals.add(5);
            intervals.add(7);
            noteCount = 3;
        }
        else
        if (quality.equals("DOM9")) {
            intervals.add(0);
            intervals.add(4);
            intervals.add(7);
            intervals.add(10);
            intervals.add(14);
            noteCount = 5;
        }
        else
        if (quality.equals("MAJOR6")) {
            intervals.add(0);
            intervals.add(4);
            intervals.add(7);
            intervals.add(9);
            noteCount = 4;
        }
        else
        if (quality.equals("MINOR6")) {
            intervals.add(0);
            intervals.add(3);
            intervals.add(7);
            intervals.add(9);
            noteCount = 4;
        }

        // Both lists are rebuilt on every call and stay index-aligned with intervals. noteNames
        // takes each Note's pitchClass and noteSymbols takes its name.
        noteNames = new ArrayList <String>();
        noteSymbols = new ArrayList <String>();
        for (int offset: intervals) {
            Note note = rootNote.noteAtOffset(offset);
            noteNames.add(note.pitchClass);
            noteSymbols.add(note.name);
        }
    }

    /**
     * Finds aPitchClass in MainActivity.noteNames, using index 0 if it is absent, then looks for
     * root only at or after that index. noteNames ends with the twelve pitch classes twice, so a
     * known pitch class always meets the root within the next twelve names: the result is the
     * semitones up from aPitchClass to the root, 0 to 11. -1 comes only from an exception such as
     * a null array.
     */
    int semitonesToRoot(String aPitchClass) {
        // If root is not found at or after startIndex, rootIndex stays 0 and the result is minus
        // startIndex. For example, if aPitchClass sits at index 9 and root first appears at index
        // 12, the result is 3.
        int rootIndex = 0;
        int startIndex = 0;
        try {
            for (startIndex = 0; startIndex < MainActivity.noteNames.length; startIndex++) {
                if (MainActivity.noteNames[startIndex].equals(aPitchClass)) {
                    break;
                }

            }
            if (startIndex >= MainActivity.noteNames.length) {
                startIndex = 0;
            }
            for (int i = startIndex; i < MainActivity.noteNames.length; i++) {
                if (MainActivity.noteNames[i].equals(root)) {
                    rootIndex = i;
                    break;
                }
            }
            // Returns the difference in semitones between aPitchClass and the chord root.
            return rootIndex - startIndex;
        }
        catch (Exception ex) {
        }
        return -1;
    }

}
