/*
 * Builds lists of chord names for a root note and a named scale, and rewrites a chord into the
 * chord found a set number of semitones away, chosen by scale. Every chord name comes from
 * transposeNote, which walks a two-octave table spelled only with sharps and returns its input
 * unchanged when the shift runs off the table. buildScaleChords adds fixed offsets and suffixes
 * for each scale. modeChord picks an offset for each scale and hands it to degreeChord, which
 * parses the chord through Chord and takes the triad suffix for that offset from the chord's
 * quality. getSectionFlag stands apart: it refreshes, then reads, section flags held statically by
 * MainActivity.
 */
package com.minevan.songengineerlite;

import java.util.ArrayList;

/**
 * Keeps no fields of its own; getSectionFlag is the only method that reads state beyond its
 * arguments, and it does so through MainActivity.
 */
public class ScaleChords {

    /**
     * Returns a raw ArrayList of chord names in the order each branch adds them: a bare note name
     * for a major chord, with "m" or "dim" appended for minor or diminished. Scale names are
     * matched exactly and case-sensitively, so "Hungarian minor" needs its lower-case m. For
     * example, note "C" with "Major" gives C, Dm, Em, F, G, Am.
     */
    ArrayList buildScaleChords(String note, String scale){//handcrafted scale chords

        ArrayList chords = new ArrayList();

        // Only scale.equals can throw in this block, since transposeNote catches its own errors; a
        // null scale is swallowed by the catch below and yields an empty list instead of an
        // exception.
        try {

            if (scale.equals("Major") || scale.equals("Major Pentatonic")) {
                // Offsets are semitones above the root. A note missing from the sharp table, such
                // as a flat name, is read as C, so "Bb" here gives C, Dm, Em, F, G, Am.
                chords.add(transposeNote(note, 0));
                chords.add(transposeNote(note, 2) + "m");
                chords.add(transposeNote(note, 4) + "m");
                chords.add(transposeNote(note, 5));
                chords.add(transposeNote(note, 7));
                chords.add(transposeNote(note, 9) + "m");

            }
            else
            if (scale.equals("Minor") || scale.equals("Minor Pentatonic") || scale.equals("Melodic Minor") || scale.equals("Melodic Minor Asc")) {
                // With note "A" this gives Am, then C (9+3=12, the first entry of the second
                // octave), Dm, Em, F and G.
                chords.add(transposeNote(note, 0) + "m");
                chords.add(transposeNote(note, 3));
                chords.add(transposeNote(note, 5) + "m");
                chords.add(transposeNote(note, 7) + "m");
                chords.add(transposeNote(note, 8));
                chords.add(transposeNote(note, 10));
            }
            else
            if (scale.equals("Blues")) {
                // Same six chords, in the same order, as the Minor branch above.
                chords.add(transposeNote(note, 0) + "m");
                chords.add(transposeNote(note, 3));
                chords.add(transposeNote(note, 5) + "m");
                chords.add(transposeNote(note, 7) + "m");
                chords.add(transposeNote(note, 8));
                chords.add(transposeNote(note, 10));
            }
            else
            if (scale.equals("Gypsy")) {
                // Seven chords: the root is minor, while the chords at 2 and 6 semitones are
                // major.
                chords.add(transposeNote(note, 0) + "m");
                chords.add(transposeNote(note, 2));
                chords.add(transposeNote(note, 3));
                chords.add(transposeNote(note, 6));
                chords.add(transposeNote(note, 7) + "m");
                chords.add(transposeNote(note, 8));
                chords.add(transposeNote(note, 10));
            }
            else
            if (scale.equals("Chromatic")) {
                // Twelve minor chords, one on each semitone from the root upward, then the twelve
                // major chords in the same order, 24 entries in all.
                chords.add(transposeNote(note, 0) + "m");
                chords.add(transposeNote(note, 1) + "m");
                chords.add(transposeNote(note, 2) + "m");
                chords.add(transposeNote(note, 3) + "m");
                chords.add(transposeNote(note, 4) + "m");
                chords.add(transposeNote(note, 5) + "m");
                chords.add(transposeNote(note, 6) + "m");
                chords.add(transposeNote(note, 7) + "m");
                chords.add(transposeNote(note, 8) + "m");
                chords.add(transposeNote(note, 9) + "m");
                chords.add(transposeNote(note, 10) + "m");
                chords.add(transposeNote(note, 11) + "m");
                chords.add(transposeNote(note, 0));
                chords.add(transposeNote(note, 1));
                chords.add(transposeNote(note, 2));
                chords.add(transposeNote(note, 3));
                chords.add(transposeNote(note, 4));
                chords.add(transposeNote(note, 5));
                chords.add(transposeNote(note, 6));
                chords.add(transposeNote(note, 7));
                chords.add(transposeNote(note, 8));
                chords.add(transposeNote(note, 9));
                chords.add(transposeNote(note, 10));
                chords.add(transposeNote(note, 11));
            }
            else
            if (scale.equals("Dorian")) {
                chords.add(transposeNote(note, 0) + "m");
                chords.add(transposeNote(note, 2) + "m");
                chords.add(transposeNote(note, 3));
                chords.add(transposeNote(note, 5));
                chords.add(transposeNote(note, 7) + "m");
                chords.add(transposeNote(note, 10));
            }
            else
            if (scale.equals("Phrygian")) {
                chords.add(transposeNote(note, 0) + "m");
                chords.add(transposeNote(note, 1));
                chords.add(transposeNote(note, 3));
                chords.add(transposeNote(note, 5) + "m");
                chords.add(transposeNote(note, 8));
                chords.add(transposeNote(note, 10) + "m");
            }
            else
            if (scale.equals("Lydian")) {
                chords.add(transposeNote(note, 0));
                chords.add(transposeNote(note, 2));
                chords.add(transposeNote(note, 4) + "m");
                chords.add(transposeNote(note, 7));
                chords.add(transposeNote(note, 9) + "m");
                chords.add(transposeNote(note, 11) + "m");
            }
            else
            if (scale.equals("Mixolydian")) {
                chords.add(transposeNote(note, 0));
                chords.add(transposeNote(note, 2) + "m");
                chords.add(transposeNote(note, 5));
                chords.add(transposeNote(note, 7) + "m");
                chords.add(transposeNote(note, 9) + "m");
                chords.add(transposeNote(note, 10));
            }
            else
            if (scale.equals("Locrian")) {
                // The root comes out diminished, as it also does in the Persian and Half
                // diminished branches.
                chords.add(transposeNote(note, 0) + "dim");
                chords.add(transposeNote(note, 1));
                chords.add(transposeNote(note, 3) + "m");
                chords.add(transposeNote(note, 5) + "m");
                chords.add(transposeNote(note, 6));
                chords.add(transposeNote(note, 8));
                chords.add(transposeNote(note, 10) + "m");
            }
            else
            if (scale.equals("Harmonics")) {
                chords.add(transposeNote(note, 0));
                chords.add(transposeNote(note, 3));
                chords.add(transposeNote(note, 4) + "m");
                chords.add(transposeNote(note, 5));
                chords.add(transposeNote(note, 9) + "m");
            }
            else
            if (scale.equals("Persian")) {
                chords.add(transposeNote(note, 0) + "dim");
                chords.add(transposeNote(note, 1) + "m");
                chords.add(transposeNote(note, 4));
                chords.add(transposeNote(note, 5)+ "m");
                chords.add(transposeNote(note, 6));
                chords.add(transposeNote(note, 8) + "m");
            }
            else
            if (scale.equals("Neapolitan Minor")) {
                chords.add(transposeNote(note, 0) + "m");
                chords.add(transposeNote(note, 1));
                chords.add(transposeNote(note, 3));
                chords.add(transposeNote(note, 5) + "m");
                chords.add(transposeNote(note, 7));
                chords.add(transposeNote(note, 8));
                chords.add(transposeNote(note, 11));
            }
            else
            if (scale.equals("Neapolitan Major")) {
                chords.add(transposeNote(note, 0) + "m");
                chords.add(transposeNote(note, 1));
                chords.add(transposeNote(note, 3));
                chords.add(transposeNote(note, 5));
                chords.add(transposeNote(note, 7));
                chords.add(transposeNote(note, 9) + "m");
                chords.add(transposeNote(note, 11));

            }
            else
            if (scale.equals("Istrian")) {
                chords.add(transposeNote(note, 0) + "m");
                chords.add(transposeNote(note, 1) + "m");
                chords.add(transposeNote(note, 3) + "m");
                chords.add(transposeNote(note, 4) + "m");
            }
            else
            if (scale.equals("Iwato")) {
                // Starts one semitone above the root, so the root chord itself is not in the list;
                // the Insen and In branches do the same.
                chords.add(transposeNote(note, 1));
                chords.add(transposeNote(note, 6));
                chords.add(transposeNote(note, 9) + "m");
            }
            else
            if (scale.equals("Insen")) {
                chords.add(transposeNote(note, 1));
                chords.add(transposeNote(note, 5));
                chords.add(transposeNote(note, 7) + "m");
            }
            else
            if (scale.equals("In")) {
                chords.add(transposeNote(note, 1));
                chords.add(transposeNote(note, 5));
                chords.add(transposeNote(note, 9) + "m");

            }
            else
            if (scale.equals("Hirajoshi")) {
                chords.add(transposeNote(note, 0) + "m");
                chords.add(transposeNote(note, 3));
                chords.add(transposeNote(note, 8));

            }
            else
            if (scale.equals("Hungarian minor")) {
                // The roots at 8 and 11 semitones appear twice, once minor and once major, so one
                // root can carry two chords; the Algerian branch builds this identical list.
                chords.add(transposeNote(note, 0) + "m");
                chords.add(transposeNote(note, 2));
                chords.add(transposeNote(note, 3) + "m");
                chords.add(transposeNote(note, 7));
                chords.add(transposeNote(note, 8) + "m");
                chords.add(transposeNote(note, 8));
                chords.add(transposeNote(note, 11));
                chords.add(transposeNote(note, 11) + "m");

            }
            else
            if (scale.equals("Flamenco")) {
                chords.add(transposeNote(note, 0));
                chords.add(transposeNote(note, 1) + "m");
                chords.add(transposeNote(note, 4) + "m");
                chords.add(transposeNote(note, 5) + "m");
                chords.add(transposeNote(note, 7));
                chords.add(transposeNote(note, 8) + "m");
                chords.add(transposeNote(note, 8));
            }
            else
            if (scale.equals("Algerian")) {
                chords.add(transposeNote(note, 0) + "m");
                chords.add(transposeNote(note, 2));
                chords.add(transposeNote(note, 3) + "m");
                chords.add(transposeNote(note, 7));
                chords.add(transposeNote(note, 8) + "m");
                chords.add(transposeNote(note, 8));
                chords.add(transposeNote(note, 11));
                chords.add(transposeNote(note, 11) + "m");

            }
            else
            if (scale.equals("Enigmatic")) {
                chords.add(transposeNote(note, 0));
                chords.add(transposeNote(note, 1) + "m");
                chords.add(transposeNote(note, 4));
                chords.add(transposeNote(note, 6));
                chords.add(transposeNote(note, 8) + "m");
                chords.add(transposeNote(note, 8));
                chords.add(transposeNote(note, 10) + "m");
            }
            else
            if (scale.equals("Half diminished")) {
                chords.add(transposeNote(note, 0) + "dim");
                chords.add(transposeNote(note, 2) + "m");
                chords.add(transposeNote(note, 3) + "m");
                chords.add(transposeNote(note, 5) + "m");
                chords.add(transposeNote(note, 6));
                chords.add(transposeNote(note, 8));
                chords.add(transposeNote(note, 10) + "m");
            }
            else
            if (scale.equals("Tritone")) {
                chords.add(transposeNote(note, 0));
                chords.add(transposeNote(note, 1) + "m");
                chords.add(transposeNote(note, 4) + "m");
                chords.add(transposeNote(note, 6));
                chords.add(transposeNote(note, 7) + "m");
                chords.add(transposeNote(note, 10) + "m");
            }
            else
            if (scale.equals("Prometheus")) {
                chords.add(transposeNote(note, 0));
                chords.add(transposeNote(note, 2));
                chords.add(transposeNote(note, 6));
                chords.add(transposeNote(note, 9) + "m");
                chords.add(transposeNote(note, 10));
            }
            else
            if (scale.equals("Ukrainian Dorian")) {
                chords.add(transposeNote(note, 0) + "m");
                chords.add(transposeNote(note, 2));
                chords.add(transposeNote(note, 3) + "m");
                chords.add(transposeNote(note, 6) + "m");
                chords.add(transposeNote(note, 7) + "m");
                chords.add(transposeNote(note, 9) + "m");
                chords.add(transposeNote(note, 10));
            }
            else   {//JAZZ SCALES START
                // Reached only when none of the names above matched; several of these branches put
                // both a major and a minor chord on the same root.
                if (scale.equals("MajorJ")) {
                    chords.add(transposeNote(note, 0));
                    chords.add(transposeNote(note, 0) + "m");
                    chords.add(transposeNote(note, 2) + "m");
                    chords.add(transposeNote(note, 3));
                    chords.add(transposeNote(note, 4) + "m");
                    chords.add(transposeNote(note, 5));
                    chords.add(transposeNote(note, 7));
                    chords.add(transposeNote(note, 7) + "m");
                    chords.add(transposeNote(note, 9) + "m");
                    chords.add(transposeNote(note, 10));
                }
                else
                if (scale.equals("MinorJ")) {
                    chords.add(transposeNote(note, 0) + "m");
                    chords.add(transposeNote(note, 2) + "m");
                    chords.add(transposeNote(note, 3));
                    chords.add(transposeNote(note, 5));
                    chords.add(transposeNote(note, 5) + "m");
                    chords.add(transposeNote(note, 6));
                    chords.add(transposeNote(note, 7) + "m");
                    chords.add(transposeNote(note, 8));
                    chords.add(transposeNote(note, 10));
                    chords.add(transposeNote(note, 10) + "m");
                }
                else
                if (scale.equals("Pelog")) {
                    chords.add(transposeNote(note, 0) + "m");
                    chords.add(transposeNote(note, 0));
                    chords.add(transposeNote(note, 1));
                    chords.add(transposeNote(note, 1) + "m");
                    chords.add(transposeNote(note, 3));
                    chords.add(transposeNote(note, 3) + "m");
                    chords.add(transposeNote(note, 6));
                    chords.add(transposeNote(note, 7) + "m");
                    chords.add(transposeNote(note, 8));
                    chords.add(transposeNote(note, 10) + "m");
                }
                else
                if (scale.equals("Pelog bem")) {
                    chords.add(transposeNote(note, 0) + "m");
                    chords.add(transposeNote(note, 0));
                    chords.add(transposeNote(note, 1));
                    chords.add(transposeNote(note, 1) + "m");
                    chords.add(transposeNote(note, 6));
                    chords.add(transposeNote(note, 7) + "m");
                    chords.add(transposeNote(note, 8));
                }
                else
                if (scale.equals("Pelog barang")) {
                    chords.add(transposeNote(note, 0));
                    chords.add(transposeNote(note, 0) + "m");
                    chords.add(transposeNote(note, 2));
                    chords.add(transposeNote(note, 6) + "m");
                    chords.add(transposeNote(note, 7));
                    chords.add(transposeNote(note, 7) + "m");
                    chords.add(transposeNote(note, 9) + "m");
                }
                else
                if (scale.equals("Slendro")) {
                    chords.add(transposeNote(note, 0));
                    chords.add(transposeNote(note, 0) + "m");
                    chords.add(transposeNote(note, 2) + "m");
                    chords.add(transposeNote(note, 5));
                    chords.add(transposeNote(note, 7));
                    chords.add(transposeNote(note, 7) + "m");
                    chords.add(transposeNote(note, 9) + "m");
                }
                else
                if (scale.equals("Acoustic")) {
                    chords.add(transposeNote(note, 0));
                    chords.add(transposeNote(note, 2));
                    chords.add(transposeNote(note, 4) + "m");
                    chords.add(transposeNote(note, 6) + "m");
                    chords.add(transposeNote(note, 6));
                    chords.add(transposeNote(note, 7) + "m");
                    chords.add(transposeNote(note, 9) + "m");
                }
                else {
                    // Any non-null name not matched anywhere gets the same six chords as the Major
                    // branch, so names such as "Aeolian" or "Yo" land here.
                    chords.add(transposeNote(note, 0));
                    chords.add(transposeNote(note, 2) + "m");
                    chords.add(transposeNote(note, 4) + "m");
                    chords.add(transposeNote(note, 5));
                    chords.add(transposeNote(note, 7));
                    chords.add(transposeNote(note, 9) + "m");

                }
            }//JAZZ SCALES END
        }
        catch (Exception e) {
        }

        // Never null; the list is empty only when scale was null, because every branch adds at
        // least three chords.
        return chords;
    }

    /**
     * Refreshes MainActivity's section flags before reading them; without that call the reads
     * below would return whatever the flags held at the last refresh. The upper-case section name
     * picks the flag, and a null name throws at the first equals, since nothing here catches it.
     */
    Boolean getSectionFlag(String section)
    {
        MainActivity.refreshSectionFlags();
        // Stays false for any name with no branch below, for example "Intro" in lower case.
        Boolean flag=false;
        if (section.equals("INTRO")) flag=MainActivity.introFlag; else
        if (section.equals("VERSE")) flag=MainActivity.verseFlag; else
        if (section.equals("CHORUS")) flag=MainActivity.chorusFlag;else
        if (section.equals("PRE-CHORUS")) flag=MainActivity.preChorusFlag ;else
        if (section.equals("BRIDGE")) flag=MainActivity.bridgeFlag ;else
        if (section.equals("OUTRO")) flag=MainActivity.outroFlag ;else
        if (section.equals("SECTION1")) flag=MainActivity.section1Flag ;else
        if (section.equals("SECTION2")) flag=MainActivity.section2Flag ;else
        if (section.equals("SECTION3")) flag=MainActivity.section3Flag ;else
        if (section.equals("SECTION4")) flag=MainActivity.section4Flag ;
        return flag;
    }

    /**
     * Moves a sharp-spelled note up by t semitones and returns the new name. The first match puts
     * cur between 0 and 11, so any t from 0 to 12 stays inside the 24 entries; "A" with 3 gives
     * index 12, "C". A base missing from the table, flats and null included, leaves cur at 0 and
     * is treated as C. A shift past either end returns base unchanged.
     */
    String transposeNote(String base, int t){

        // two octaves so that transposing past B still finds a note
        String result = base;
        // Only sharp spellings exist, so every result uses sharps: C up one gives C#, never Db.
        String notes[] = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B",
                "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"
        };
        // Stays 0 when no entry matches, which is why unknown names behave like C.
        int cur = 0;
        try {
            // The break keeps the first-octave index, leaving room for twelve more semitones above
            // it.
            for (int i=0;i<24;i++) {
                if (notes[i].equals(base)){
                    cur = i;
                    break;
                }
            }
            // A negative t can push the index below zero; that index error, and any index past 23,
            // are caught below.
            result = notes[cur+t];
        }
        catch (Exception e) {
            // Returns the note untransposed instead of failing: "B" with 13 gives index 24, so "B"
            // comes back.
            return base;
        }

        return result;
    }

    /**
     * Names the triad that sits the given number of semitones above the chord's root. A major
     * quality uses the steps of the major scale, a minor quality those of the natural minor, and a
     * diminished quality the steps that start on a diminished chord. transposeNote supplies the
     * new root and the switch supplies the suffix. An offset missing from a quality's list, or a
     * quality containing none of the three words, gives "-".
     */
    String degreeChord(String chordName, int semitones) {
        //formats the degree chord based on key of the chord on hand.
        String dexpr = "";
        // Chord parses the name and supplies root and quality. transposeNote then reads the root
        // against the sharp names, so other spellings fall back to C.
        Chord ch = new Chord(chordName);
        String quality = ch.quality;
        // Offsets that produce a chord are at most 12, so for a root in the table the index never
        // passes 23 and the shift never falls back.
        String note = transposeNote(ch.root,semitones);

        // MAJOR is tested before MINOR, so a quality string holding both words takes this branch.
        if (quality.contains("MAJOR")) {
            switch (semitones) {

                case 0:
                    dexpr = note;
                    break;
                // With C read as major, 2 gives Dm, 4 gives Em and 9 gives Am.
                case 2:
                    dexpr = note + "m";
                    break;
                case 4:
                    dexpr = note + "m";
                    break;
                case 5:
                    dexpr = note;
                    break;
                case 7:
                    dexpr = note;
                    break;
                case 9:
                    dexpr = note + "m";
                    break;
                // The seventh step is diminished: with a C root, 0+11=11 gives "Bdim".
                case 11:
                    dexpr = note + "dim";
                    break;
                // Offset 12 lands on the root's copy in the second octave, the same name, so the
                // chord comes back reduced to its plain triad.
                case 12:
                    dexpr = note;
                    break;
                // Offsets 1, 3, 6, 8 and 10, negatives and anything above 12 have no triad for a
                // major root.
                default:
                    dexpr = "-";
            }
        }
        else
        if (quality.contains("MINOR")) {
            // Natural-minor steps: with root A (index 9), 3 gives C, 8 gives F, 10 gives G and 2
            // gives Bdim (9+2=11).
            switch (semitones){

                case 0:
                    dexpr = note + "m";
                    break;
                case 2:
                    dexpr = note + "dim";
                    break;
                case 3:
                    dexpr = note;
                    break;
                case 5:
                    dexpr = note + "m";
                    break;
                case 7:
                    dexpr = note + "m";
                    break;
                case 8:
                    dexpr = note;
                    break;
                case 10:
                    dexpr = note;
                    break;
                case 12:
                    dexpr = note + "m";
                    break;
                default:
                    dexpr = "-";
            }
        }
        else
        if (quality.contains("DIMINISHED")) {
            // With root B (index 11), 1 gives C, 3 gives Dm, 5 gives Em and 6 gives F.
            switch (semitones){

                case 0:
                    dexpr = note + "dim";
                    break;
                case 1:
                    dexpr = note;
                    break;
                case 3:
                    dexpr = note + "m";
                    break;
                case 5:
                    dexpr = note + "m";
                    break;
                case 6:
                    dexpr = note;
                    break;
                case 8:
                    dexpr = note;
                    break;
                case 10:
                    dexpr = note + "m";
                    break;
                case 12:
                    dexpr = note + "dim";
                    break;
                default:
                    dexpr = "-";
            }
        }
        else {
            // Also reached when the quality names none of MAJOR, MINOR or DIMINISHED.
            dexpr = "-";
        }
        return dexpr;
    }


    /**
     * Maps a key chord in the named scale to the chord that degreeChord finds at a fixed offset
     * for that scale. For the church modes the offset is the distance up to the parent major key.
     * G in Mixolydian (5), Dm in Dorian (10), Em in Phrygian (8), Am in Minor (3) and Bdim in
     * Locrian (1) all give C, when Chord reads them as major, minor or diminished. A chord whose
     * quality has no entry at that offset yields "-". A null scale throws at the first equals.
     */
    String modeChord(String chord, String scale) {

        String result="";
        // Exact match only, and the chord is returned as given without passing through Chord.
        // "Major Pentatonic", "MajorJ" and "Bebop Major" fall through to the offset-12 branch
        // further down.
        if (scale.equals("Major")) {
            result = chord;
        } else
        if (scale.contains("Mixolydian")) {
            // Another trace: A read as major, 9+5=14, gives D.
            result = degreeChord(chord,5);
        } else
        if (scale.contains("Lydian")) {
            // F read as major: 5+7=12 gives C, and offset 7 is a major step.
            result = degreeChord(chord,7);
        } else
        if (scale.contains("Dorian")) {
            // Any name containing "Dorian" lands here, "Ukrainian Dorian" included. For example,
            // Am read as minor gives 9+10=19, G.
            result = degreeChord(chord, 10);
        } else
        if (scale.contains("Phrygian")) {
            // Bm read as minor: 11+8=19 gives G, which the minor steps leave plain at offset 8.
            result = degreeChord(chord,8);
        } else
        if (scale.contains("Aeolian") || scale.contains("Minor") && !scale.contains("Neapolitan")) {
            // The && binds tighter than ||, so the test is Aeolian, or Minor without Neapolitan.
            // It takes Minor, Minor Pentatonic, both Melodic Minor names and MinorJ. "Hungarian
            // minor", with its lower-case m, goes on to its own branch, and "Neapolitan Minor"
            // goes to the offset-8 branch.
            result = degreeChord(chord,3);
        } else
        if (scale.contains("Locrian")) {
            // C#dim read as diminished: 1+1=2 gives D.
            result = degreeChord(chord,1);
        } else
        if (scale.contains("Pelog barang")) {
            result = degreeChord(chord,10);
        } else
        if (scale.equals("Persian") || scale.contains("Neapolitan") ) {
            // Both "Neapolitan Major" and "Neapolitan Minor" take offset 8 here; Em read as minor
            // gives 4+8=12, C.
            result = degreeChord(chord,8);
        } else
        if (scale.equals("Istrian") || scale.equals("Iwato")|| scale.equals("Insen") || scale.equals("In")) {
            // Exact names only; all four use the same offset as Persian.
            result = degreeChord(chord,8);
        } else
        if (scale.contains("Hirajoshi") ||scale.contains("Yo")) {
            // Matches any name containing "Yo" as well as Hirajoshi.
            result = degreeChord(chord,10);
        } else
        if (scale.contains("Hungarian minor")) {
            // Em read as minor: 4+3=7 gives G.
            result = degreeChord(chord,3);
        } else
        if (scale.contains("Flamenco")) {
            result = degreeChord(chord,8);
        } else
        if (scale.contains("Algerian")) {
            result = degreeChord(chord,3);
        } else
        if (scale.contains("Enigmatic")) {
            result = degreeChord(chord,1);
        } else
        if (scale.contains("Half diminished")) {
            result = degreeChord(chord,3);
        } else
        if (scale.contains("Tritone")) {
            result = degreeChord(chord,8);
        } else
        if (scale.contains("Prometheus")) {
            result = degreeChord(chord,7);
        } else
        if (scale.contains("Ukrainian Dorian")) {
            result = degreeChord(chord, 10);
        } else
        if (scale.equals("Pelog") || scale.equals("Pelog bem")) {
            result = degreeChord(chord,8);
        } else
        if (scale.contains("Slendro")) {
            result = degreeChord(chord,10);
        } else
        if (scale.contains("Bebop Major") || scale.contains("Major") ) {
            // Reached by any remaining name containing "Major". Offset 12 keeps the root and
            // reduces the chord to its triad name: Am read as minor gives 9+12=21, "Am".
            result = degreeChord(chord, 12);
        } else
        if (scale.contains("Bebop Dominant")) {
            // G read as major: 7+5=12 gives C.
            result = degreeChord(chord, 5);
        } else
        if (scale.contains("Acoustic")) {
            // Same offset as Lydian; D read as major gives 2+7=9, A.
            result = degreeChord(chord, 7);
        }
        else {
            // Fallback for names that none of the tests above catch, such as Blues, Chromatic,
            // Gypsy or Harmonics. The test looks for the letter m anywhere in the chord text, so
            // "dim" chords also take offset 3: Bdim read as diminished gives 11+3=14, "Dm".
            if (chord.contains("m")) {
                result = degreeChord(chord,3); //natural minor
            } else {
                // Chords without an m keep their root: G read as major gives 7+12=19, "G".
                result = degreeChord(chord, 12);
            }
        }
        // For example, a chord read as major under Phrygian comes back as "-", since the major
        // steps have no entry at 8.
        return result;

    }

}
