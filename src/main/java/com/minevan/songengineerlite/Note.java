/*
 * Represents one note token, either a pitch name such as "C#4", one of the special tokens "-", "P"
 * or "*", or a MIDI number. Pitches convert to and from MIDI numbers through
 * MainActivity.octaveOffset. Distances and neighbours are found by index, either in
 * MainActivity.noteNames or in a Scale's notes list. Notes link to each other through next and
 * previous, and can own sub-notes and chords, which release() unlinks recursively. Lookup failures
 * are caught inside each method, which then returns a sentinel value such as 900, 0 or null
 * instead of throwing.
 */
package com.minevan.songengineerlite;

import java.util.ArrayList;

public class Note {

    String name = "";
    /**
     * Stays -1 for the special tokens, and whenever the last character of the name is not a digit.
     */
    int octave = -1;
    String pitchClass = "";
    int duration = 1;
    int beatLength = 0;
    boolean selected = false;
    boolean sounding = false;
    Note next;
    Note previous;
    Chord chord;
    int beatAccent = 0;
    int subAccent = 0;
    int level = 0;
    int spanLevel = 0;
    boolean hidden = false;
    boolean chordStart = false;
    String heldNote = "-";
    String heldPitchClass = "-";
    String upcomingNote = "-";
    String upcomingPitchClass = "-";
    /**
     * These are raw lists; release() casts their elements to Note and Chord, so any other element
     * type throws ClassCastException there.
     */
    ArrayList subNotes = new ArrayList();
    int index = -1;
    ArrayList chords = new ArrayList();

    /**
     * Everything but the final character becomes the pitch class, and that single character is
     * parsed as the octave, so "C#4" gives "C#" and 4. An empty string throws from substring,
     * because that call is outside the try.
     */
    public Note (String s) {
        if (s.equals("-")) { name = "-"; pitchClass = "-"; octave = -1;  return; }
        if (s.equals("P")) { name = "P"; pitchClass = "P"; octave = -1; return;}
        if (s.equals("*")) { name = "*"; pitchClass = "*"; octave = -1; return;}
        name = s;
        pitchClass = s.substring(0, s.length()-1);
        String o = s.substring(s.length()-1);
        try {octave = Integer.parseInt(o);} catch (Exception e) {}
    }

    public Note (String s, int beatLength) {
        if (s.equals("-")) { name = "-"; pitchClass = "-"; octave = -1; }
        else {
            if (s.equals("P")) { name = "P"; pitchClass = "P"; octave = -1;}
            else {
                if (s.equals("*")) { name = "*"; pitchClass = "*"; octave = -1; }
                else {
                    name = s;
                    pitchClass = s.substring(0, s.length() - 1);
                    String o = s.substring(s.length() - 1);
                    try {
                        octave = Integer.parseInt(o);
                    } catch (Exception e) {
                    }
                }
            }
        }
        // Stored for the special tokens too, unlike the rest of the parsing.
        this.beatLength = beatLength;
    }

    public Note (int midi) {
        String letters;
        if (midi==-1) {name = "-"; pitchClass = "-"; octave=-1; return;}
        int a = midi % 12;
        // MIDI-style split: 61 with octaveOffset 0 gives a=1, b=4, so "C#4". toMidi adds the
        // offset back.
        int b = (midi/12)-1-MainActivity.octaveOffset;

        // A negative midi value other than -1 gives a negative remainder in Java, so no branch
        // matches and letters falls back to "-".
        if (a==0) letters="C";
        else if (a==1) letters="C#";
        else if (a==2) letters="D";
        else if (a==3) letters="D#";
        else if (a==4) letters="E";
        else if (a==5) letters="F";
        else if (a==6) letters="F#";
        else if (a==7) letters="G";
        else if (a==8) letters="G#";
        else if (a==9) letters="A";
        else if (a==10) letters="A#";
        else if (a==11) letters="B";
        else letters="-";

        name = letters + String.valueOf(b);
        pitchClass = letters;
        octave = b;
    }

    /**
     * Clears links on this note and recursively on sub-notes and chords. The lists themselves are
     * left filled.
     */
    void release () {
        chord = null;
        next = null;
        previous = null;
        for (Note n:(ArrayList<Note>)subNotes) n.release();
        for (Chord c:(ArrayList<Chord>)chords) c.release();

    }

    /**
     * Returns the index distance in noteNames, so indices 10 and 14 give 4. A name that is not
     * found leaves its sentinel in place, so the result is near ±1000 or 2000, and a null n
     * returns 900. Neither loop breaks, so with duplicate names the last match wins.
     */
    int stepsTo (Note n) {
        int i = 900;
        try {
            int thisNote = -1000;
            int otherNote = 1000;

            for (int x=0; x<MainActivity.noteNames.length; x++) {
                if (MainActivity.noteNames[x].equals(name)) thisNote = x;
            }
            for (int x=0; x<MainActivity.noteNames.length; x++) {
                if (MainActivity.noteNames[x].equals(n.name)) otherNote = x;
            }

            i = otherNote - thisNote;
        } catch (Exception e) {}
        return i;
    }

    int offsetInSequence (Scale list, Note n) {
        int forward = 1000;
        int reverse = -1000;
        try {
            int thisNote = -1000;
            int otherNote = 1000;
            for (int x=0; x<list.notes.size(); x++) {
                if (((Note)list.notes.get(x)).name.equals(name)) thisNote = x;
            }
            for (int x=0; x<list.notes.size(); x++) {
                if (((Note)list.notes.get(x)).name.equals(n.name)) otherNote = x;
            }

            // the direct distance is one candidate; the distance shifted by the gap count is the other, if it stays in range
            if (otherNote>=thisNote) {
                forward = otherNote - thisNote;
                int wrapped = forward - list.degrees.size();
                if (thisNote + wrapped >= 0) reverse = wrapped;
            } else {
                reverse = otherNote - thisNote;
                int wrapped = reverse + list.degrees.size();
                if (thisNote + wrapped <= list.notes.size()-1) forward = wrapped;
            }

        } catch (Exception e) {}
        // Ties and the untouched ±1000 pair both resolve to forward.
        if (Math.abs(forward)<=Math.abs(reverse)) return forward;
        else return reverse;
    }

    /**
     * Takes the first match, or index 0 if the name is absent, then builds a new Note from the
     * name found at the offset. An index out of range is caught, and null is returned.
     */
    Note noteAtOffset (int i) {
        Note n = null;
        try {
            int thisNote = 0;
            for (int x=0; x<MainActivity.noteNames.length; x++) {
                if (MainActivity.noteNames[x].equals(name)) { thisNote = x; break; }
            }
            thisNote += i;
            n = new Note(MainActivity.noteNames[thisNote]);

        } catch (Exception e) {}
        return n;
    }

    /**
     * Same search as noteAtOffset, but it returns the Note object already held in the scale rather
     * than a new one, or null when the index is out of range.
     */
    Note neighborIn (Scale list, int offset) {
        Note result = null;
        try {
            int thisNote = 0;
            for (int x=0; x<list.notes.size(); x++) {
                if (((Note)list.notes.get(x)).name.equals(name)) { thisNote = x; break; }
            }
            thisNote += offset;
            result = (Note) list.notes.get(thisNote);
        } catch (Exception e) {}
        return result;
    }

    int toMidi () {
        int m = 0;
        try {
            // "*" and unknown pitch classes match no branch either, so they also yield 0.
            if (name.equals("-") || name.equals("P")) return 0;
            // For example, "A4" with an offset of 0 gives (4+1)*12+9 = 69.
            if (pitchClass.equals("C")) m = ((octave + 1 + MainActivity.octaveOffset) * 12) + 0;
            else if (pitchClass.equals("C#")) m = ((octave + 1 + MainActivity.octaveOffset) * 12) + 1;
            else if (pitchClass.equals("D")) m = ((octave + 1 + MainActivity.octaveOffset) * 12) + 2;
            else if (pitchClass.equals("D#")) m = ((octave + 1 + MainActivity.octaveOffset) * 12) + 3;
            else if (pitchClass.equals("E")) m = ((octave + 1 + MainActivity.octaveOffset) * 12) + 4;
            else if (pitchClass.equals("F")) m = ((octave + 1 + MainActivity.octaveOffset) * 12) + 5;
            else if (pitchClass.equals("F#")) m = ((octave + 1 + MainActivity.octaveOffset) * 12) + 6;
            else if (pitchClass.equals("G")) m = ((octave + 1 + MainActivity.octaveOffset) * 12) + 7;
            else if (pitchClass.equals("G#")) m = ((octave + 1 + MainActivity.octaveOffset) * 12) + 8;
            else if (pitchClass.equals("A")) m = ((octave + 1 + MainActivity.octaveOffset) * 12) + 9;
            else if (pitchClass.equals("A#")) m = ((octave + 1 + MainActivity.octaveOffset) * 12) + 10;
            else if (pitchClass.equals("B")) m = ((octave + 1 + MainActivity.octaveOffset) * 12) + 11;

        } catch (Exception e) {}
        // Anything outside the MIDI range 0 to 127 is reported as 0, the same value as a rest.
        if (m<0 || m>127) m=0;
        return m;
    }

    /**
     * Parses the same way as the constructor, but a non-digit last character keeps the previous
     * octave.
     */
    void parseName (String s) {
        name = s;
        pitchClass = s.substring(0, s.length()-1);
        String o = s.substring(s.length()-1);
        try {octave = Integer.parseInt(o);} catch (Exception e) {}
    }

    /**
     * The range test includes both endpoints: with an offset of 0, C4 (60) and E4 (64) include D4
     * (62) and E4 itself. A rest bound counts as MIDI 0.
     */
    boolean isBetween (Note n1, Note n2) {
        boolean result = false;
        if (n1 == null || n2 == null) return false;
        try {
            int top = Math.max(n1.toMidi(), n2.toMidi());
            int bot = Math.min(n1.toMidi(), n2.toMidi());
            if (bot == -1) bot = top - 4;
            if (toMidi() >= bot && toMidi() <= top) result = true;
        } catch (Exception e) {}
        return result;
    }

}
