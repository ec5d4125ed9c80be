/*
 * A row view for one step of an instrument part: it inflates a drums, melody, harmony or system
 * layout and lets the user pick a note or chord for that step. Spinner choices are written into
 * the bound Bar, and the owning InstrumentTrack is then told to rebuild its text. loadOptions
 * turns a "root-scale" key into the list the melody spinner offers: every note resource in the
 * scale and inside the track's range, plus power or full chords for guitar. It then restores the
 * earlier choice. updateStripes shades rows by beat and shows a separator after each bar, and
 * release drops the row's references.
 */
package com.minevan.songengineerlite;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * The constructor must run with a non-null track and a known partType before loadOptions is
 * called, since loadOptions reads track fields and the spinners that inflateLayout stored. Most
 * methods swallow their own exceptions, so a failure leaves the row partly set up rather than
 * crashing.
 */
public class PartRowView extends LinearLayout {

    /**
     * The part this row edits. Its lowNote, highNote, instrumentName and partKind shape the
     * offered options, and it is told to rebuild after each edit.
     */
    InstrumentTrack track;
    Context context;
    /**
     * Holds the same Context the constructor received; release sets it to null.
     */
    Context activity;

    /**
     * "-" means nothing chosen. selectedMelody and selectedHarmony are written by the spinner
     * listeners and read back by selectMelodyItem and selectHarmonyItem to restore the spinner
     * after its option list changes.
     */
    String selectedMelody = "-", secondaryMelody = "-", selectedRoot = "-", selectedChord = "-",
            selectedBass = "-", selectedTuning = "-", selectedHarmony = "-";
    TextView numberLabel;
    CheckBox enabledCheckBox;
    /**
     * The step data this row edits; the listeners copy choices into it only when it is not null.
     */
    Bar bar = null;
    /**
     * Mirrors the enabled checkbox and is updated by its listener.
     */
    boolean checked = false;
    /**
     * rowIndex is zero-based; the label shows rowIndex + 1, and stripes and bar separators are
     * computed from it. melodyIndex is the position of selectedMelody in allOptions, not in the
     * spinner's list.
     */
    int rowIndex = 0, melodyIndex = 0;
    boolean optionFlag = false, stateFlag = false, modeFlag = false;
    int minFret = 1, maxFret = 1;
    int beatAccent = 0, subAccent = 0, level = 0, spanLevel = 0, lengthSteps = 0;
    String labelText = "-";
    int labelIndex = 0;
    String rowText = "-";
    ArrayList extraItems = new ArrayList();
    int step = 1;
    boolean active = true;
    String defaultNotes = "E3,A3,B3,D4,E4,G4,A4,B4,D5,E5,F#5,G5,B5,E6";
    String partType = "", subType = "";
    ArrayList pendingItems = new ArrayList(), cachedItems = new ArrayList();
    boolean hasLyrics = false;
    /**
     * melodySpinner is found only in melody rows and harmonySpinner only in harmony and system
     * rows; in other rows they stay null.
     */
    Spinner filterSpinner, melodySpinner, harmonySpinner, extraSpinner;
    /**
     * Position of the last ACTION_DOWN on any spinner of this row, compared on ACTION_UP to tell a
     * tap from a drag.
     */
    float touchX = 0, touchY = 0;
    boolean changedFlag = false, markedFlag = false;
    String textS = "-";
    int statusCount = 0;
    boolean flagR = false;
    /**
     * filteredOptions backs the melody spinner after loadOptions. allOptions holds every note
     * resource plus the chord entries. systemOptions points at MainActivity.chordOptions, the same
     * list the harmony adapter is built on, so positions in it match spinner positions.
     */
    ArrayList filteredOptions, allOptions, systemOptions;
    /**
     * The chord names last built by buildChordNames for a guitar track.
     */
    ArrayList chordNames;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Returns the notes of a scale as space-separated names. It looks up the root's index in a
     * two-octave chromatic table and adds each 1-based interval to it. For example, root "D"
     * (index 2) with Major intervals 1,3,5,6,8,10,12 maps to indices 2,4,6,7,9,11,13 and gives "D
     * E F# G A B C#".
     */
    static String scaleNotes(String strNote, String strScale) {
        // The table repeats the twelve names so that root plus interval never runs past the end:
        // the root is matched in the first twelve, so the largest index is 11 + 12 - 1 = 22 of 23.
        String[] scale = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B", "C",
                "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
        // 1-based semitone positions counted from the root
        ArrayList intervals = new ArrayList();
        // Each branch lists the semitone positions for one scale name. A name that matches no
        // branch leaves the list empty, so the method returns an empty string.
        if (strScale.equals("Major")) {
            intervals.add(1);
            intervals.add(3);
            intervals.add(5);
            intervals.add(6);
            intervals.add(8);
            intervals.add(10);
            intervals.add(12);
        } else if (strScale.equals("Minor")) {
            intervals.add(1);
            intervals.add(3);
            intervals.add(4);
            intervals.add(6);
            intervals.add(8);
            intervals.add(9);
            intervals.add(11);
        } else if (strScale.equals("Major Pentatonic")) {
            intervals.add(1);
            intervals.add(3);
            intervals.add(5);
            intervals.add(8);
            intervals.add(10);
        } else if (strScale.equals("Minor Pentatonic")) {
            intervals.add(1);
            intervals.add(4);
            intervals.add(6);
            intervals.add(8);
            intervals.add(11);
        } else if (strScale.equals("Acoustic")) {
            intervals.add(1);
            intervals.add(3);
            intervals.add(5);
            intervals.add(7);
            intervals.add(8);
            intervals.add(10);
            intervals.add(11);
        } else if (strScale.equals("Blues")) {
            intervals.add(1);
            intervals.add(4);
            intervals.add(6);
            intervals.add(7);
            intervals.add(8);
            intervals.add(11);
        } else if (strScale.equals("Chromatic")) {
            intervals.add(1);
            intervals.add(2);
            intervals.add(3);
            intervals.add(4);
            intervals.add(5);
            intervals.add(6);
            intervals.add(7);
            intervals.add(8);
            intervals.add(9);
            intervals.add(10);
            intervals.add(11);
            intervals.add(12);
        } else if (strScale.equals("Melodic Minor")) {
            intervals.add(1);
            intervals.add(3);
            intervals.add(4);
            intervals.add(6);
            intervals.add(9);
            intervals.add(10);
            intervals.add(12);
        } else if (strScale.equals("Melodic Minor Asc")) {
            intervals.add(1);
            intervals.add(3);
            intervals.add(4);
            intervals.add(6);
            intervals.add(8);
            intervals.add(10);
            intervals.add(12);
        } else if (strScale.equals("Harmonics")) {
            intervals.add(1);
            intervals.add(4);
            intervals.add(5);
            intervals.add(6);
            intervals.add(8);
            intervals.add(10);
        } else if (strScale.equals("Bebop Major")) {
            intervals.add(1);
            intervals.add(3);
            intervals.add(5);
            intervals.add(6);
            intervals.add(8);
            intervals.add(9);
            intervals.add(10);
            intervals.add(12);
        } else if (strScale.equals("Bebop Dominant")) {
            intervals.add(1);
            intervals.add(3);
            intervals.add(5);
            intervals.add(6);
            intervals.add(8);
            intervals.add(10);
            intervals.add(11);
            intervals.add(12);
        } else if (strScale.equals("Gypsy")) {
            intervals.add(1);
            intervals.add(3);
            intervals.add(4);
            intervals.add(7);
            intervals.add(8);
            intervals.add(9);
            intervals.add(11);
        } else if (strScale.equals("Dorian")) {
            intervals.add(1);
            intervals.add(3);
            intervals.add(4);
            intervals.add(6);
            intervals.add(8);
            intervals.add(10);
            intervals.add(11);
        } else if (strScale.equals("Phrygian")) {
            intervals.add(1);
            intervals.add(2);
            intervals.add(4);
            intervals.add(6);
            intervals.add(8);
            intervals.add(9);
            intervals.add(11);
        } else if (strScale.equals("Lydian")) {
            intervals.add(1);
            intervals.add(3);
            intervals.add(5);
            intervals.add(7);
            intervals.add(8);
            intervals.add(10);
            intervals.add(12);
        } else if (strScale.equals("Mixolydian")) {
            intervals.add(1);
            intervals.add(3);
            intervals.add(5);
            intervals.add(6);
            intervals.add(8);
            intervals.add(10);
            intervals.add(11);
        } else if (strScale.equals("Locrian")) {
            intervals.add(1);
            intervals.add(2);
            intervals.add(4);
            intervals.add(6);
            intervals.add(7);
            intervals.add(9);
            intervals.add(11);
        } else if (strScale.equals("Persian")) {
            intervals.add(1);
            intervals.add(2);
            intervals.add(5);
            intervals.add(6);
            intervals.add(7);
            intervals.add(9);
            intervals.add(12);
        } else if (strScale.equals("Iwato")) {
            intervals.add(1);
            intervals.add(2);
            intervals.add(6);
            intervals.add(7);
            intervals.add(11);
        } else if (strScale.equals("Insen")) {
            intervals.add(1);
            intervals.add(2);
            intervals.add(6);
            intervals.add(8);
            intervals.add(11);
        } else if (strScale.equals("In")) {
            intervals.add(1);
            intervals.add(2);
            intervals.add(6);
            intervals.add(8);
            intervals.add(10);
        } else if (strScale.equals("Hirajoshi")) {
            intervals.add(1);
            intervals.add(3);
            intervals.add(4);
            intervals.add(8);
            intervals.add(9);
        } else if (strScale.equals("Yo")) {
            intervals.add(1);
            intervals.add(4);
            intervals.add(6);
            intervals.add(8);
            intervals.add(12);
        } else if (strScale.equals("Istrian")) {
            intervals.add(1);
            intervals.add(2);
            intervals.add(4);
            intervals.add(5);
            intervals.add(7);
            intervals.add(8);
        } else if (strScale.equals("Neapolitan Major")) {
            intervals.add(1);
            intervals.add(2);
            intervals.add(4);
            intervals.add(6);
            intervals.add(8);
            intervals.add(10);
            intervals.add(12);
        } else if (strScale.equals("Neapolitan Minor")) {
            intervals.add(1);
            intervals.add(2);
            intervals.add(4);
            intervals.add(6);
            intervals.add(8);
            intervals.add(9);
            intervals.add(12);
        } else if (strScale.equals("Hungarian minor")) {
            intervals.add(1);
            intervals.add(3);
            intervals.add(4);
            intervals.add(7);
            intervals.add(8);
            intervals.add(9);
            intervals.add(12);
        } else if (strScale.equals("Flamenco")) {
            intervals.add(1);
            intervals.add(2);
            intervals.add(5);
            intervals.add(6);
            intervals.add(8);
            intervals.add(9);
            intervals.add(12);
        } else if (strScale.equals("Algerian")) {
            intervals.add(1);
            intervals.add(3);
            intervals.add(4);
            intervals.add(7);
            intervals.add(8);
            intervals.add(9);
            intervals.add(12);
        } else if (strScale.equals("Enigmatic")) {
            intervals.add(1);
            intervals.add(2);
            intervals.add(5);
            intervals.add(7);
            intervals.add(9);
            intervals.add(11);
            intervals.add(12);
        } else if (strScale.equals("Half diminished")) {
            intervals.add(1);
            intervals.add(3);
            intervals.add(4);
            intervals.add(6);
            intervals.add(7);
            intervals.add(9);
            intervals.add(11);
        } else if (strScale.equals("Tritone")) {
            intervals.add(1);
            intervals.add(2);
            intervals.add(5);
            intervals.add(7);
            intervals.add(8);
            intervals.add(11);
        } else if (strScale.equals("Prometheus")) {
            intervals.add(1);
            intervals.add(3);
            intervals.add(5);
            intervals.add(7);
            intervals.add(10);
            intervals.add(11);
        } else if (strScale.equals("Ukrainian Dorian")) {
            intervals.add(1);
            intervals.add(3);
            intervals.add(4);
            intervals.add(7);
            intervals.add(8);
            intervals.add(10);
            intervals.add(11);
        } else if (strScale.equals("MajorJ")) {
            intervals.add(1);
            intervals.add(3);
            intervals.add(4);
            intervals.add(5);
            intervals.add(6);
            intervals.add(8);
            intervals.add(10);
            intervals.add(11);
            intervals.add(12);
        } else if (strScale.equals("MinorJ")) {
            intervals.add(1);
            intervals.add(2);
            intervals.add(3);
            intervals.add(4);
            intervals.add(6);
            intervals.add(7);
            intervals.add(8);
            intervals.add(9);
            intervals.add(11);
        } else if (strScale.equals("Pelog")) {
            intervals.add(1);
            intervals.add(2);
            intervals.add(4);
            intervals.add(7);
            intervals.add(8);
            intervals.add(9);
            intervals.add(11);
        } else if (strScale.equals("Pelog bem")) {
            intervals.add(1);
            intervals.add(2);
            intervals.add(7);
            intervals.add(8);
            intervals.add(9);
        } else if (strScale.equals("Pelog barang")) {
            intervals.add(1);
            intervals.add(3);
            intervals.add(7);
            intervals.add(8);
            intervals.add(10);
        } else if (strScale.equals("Slendro")) {
            intervals.add(1);
            intervals.add(3);
            intervals.add(6);
            intervals.add(8);
            intervals.add(10);
        }
        // A root that is not in the table, such as a flat spelling, keeps index 0 and is treated
        // as C. The break keeps the first match, which lies in the lower octave.
        int rootIndex = 0;
        for (int i = 0; i < scale.length; i++) {
            if (scale[i].equals(strNote)) {
                rootIndex = i;
                break;
            }
        }
        String value = "";
        // The minus one turns the 1-based interval into an offset, so interval 1 is the root
        // itself.
        for (int i = 0; i < intervals.size(); i++) {
            int index = (int) intervals.get(i);
            value = value + scale[index + rootIndex - 1] + " ";
        }
        // The trim drops the space left after the last note.
        return value.trim();
    }

    /**
     * Lists the chords offered for a root and scale. Each entry is the root shifted by a fixed
     * number of semitones through transpose, with "m" appended for a minor chord. For example,
     * root "A" with Minor gives Am, C, Dm, Em, F, G, provided transpose can reach each offset.
     */
    ArrayList buildChordNames(String strNote, String strScale) {
        ArrayList arrayList = new ArrayList();
        // An exception here returns the chords added so far. transpose catches its own errors, so
        // a missing note comes back as the unshifted root rather than ending the list.
        try {
            if (strScale.equals("Major") || strScale.equals("Major Pentatonic")) {
                arrayList.add(transpose(strNote, 0));
                arrayList.add(transpose(strNote, 2) + "m");
                arrayList.add(transpose(strNote, 4) + "m");
                arrayList.add(transpose(strNote, 5));
                arrayList.add(transpose(strNote, 7));
                arrayList.add(transpose(strNote, 9) + "m");
            } else if (strScale.equals("Minor") || strScale.equals("Minor Pentatonic") || strScale.equals("Melodic Minor") || strScale.equals("Melodic Minor Asc")) {
                arrayList.add(transpose(strNote, 0) + "m");
                arrayList.add(transpose(strNote, 3));
                arrayList.add(transpose(strNote, 5) + "m");
                arrayList.add(transpose(strNote, 7) + "m");
                arrayList.add(transpose(strNote, 8));
                arrayList.add(transpose(strNote, 10));
            } else if (strScale.equals("Blues")) {
                arrayList.add(transpose(strNote, 0) + "m");
                arrayList.add(transpose(strNote, 3));
                arrayList.add(transpose(strNote, 5) + "m");
                arrayList.add(transpose(strNote, 7) + "m");
                arrayList.add(transpose(strNote, 8));
                arrayList.add(transpose(strNote, 10));
            } else if (strScale.equals("Chromatic")) {
                arrayList.add(transpose(strNote, 0));
                arrayList.add(transpose(strNote, 0) + "m");
                arrayList.add(transpose(strNote, 1));
                arrayList.add(transpose(strNote, 1) + "m");
                arrayList.add(transpose(strNote, 2));
                arrayList.add(transpose(strNote, 2) + "m");
                arrayList.add(transpose(strNote, 3));
                arrayList.add(transpose(strNote, 3) + "m");
                arrayList.add(transpose(strNote, 4));
                arrayList.add(transpose(strNote, 4) + "m");
                arrayList.add(transpose(strNote, 5));
                arrayList.add(transpose(strNote, 5) + "m");
                arrayList.add(transpose(strNote, 6));
                arrayList.add(transpose(strNote, 6) + "m");
                arrayList.add(transpose(strNote, 7));
                arrayList.add(transpose(strNote, 7) + "m");
                arrayList.add(transpose(strNote, 8));
                arrayList.add(transpose(strNote, 8) + "m");
                arrayList.add(transpose(strNote, 9));
                arrayList.add(transpose(strNote, 9) + "m");
                arrayList.add(transpose(strNote, 10));
                arrayList.add(transpose(strNote, 10) + "m");
                arrayList.add(transpose(strNote, 11));
                arrayList.add(transpose(strNote, 11) + "m");
            } else if (strScale.equals("Dorian")) {
                arrayList.add(transpose(strNote, 0) + "m");
                arrayList.add(transpose(strNote, 2) + "m");
                arrayList.add(transpose(strNote, 3));
                arrayList.add(transpose(strNote, 5));
                arrayList.add(transpose(strNote, 7) + "m");
                arrayList.add(transpose(strNote, 10));
            } else if (strScale.equals("Phrygian")) {
                arrayList.add(transpose(strNote, 0) + "m");
                arrayList.add(transpose(strNote, 1));
                arrayList.add(transpose(strNote, 3));
                arrayList.add(transpose(strNote, 5) + "m");
                arrayList.add(transpose(strNote, 8));
                arrayList.add(transpose(strNote, 10) + "m");
            } else if (strScale.equals("Lydian")) {
                arrayList.add(transpose(strNote, 0));
                arrayList.add(transpose(strNote, 2));
                arrayList.add(transpose(strNote, 4) + "m");
                arrayList.add(transpose(strNote, 7));
                arrayList.add(transpose(strNote, 9) + "m");
                arrayList.add(transpose(strNote, 11) + "m");
            } else if (strScale.equals("Mixolydian")) {
                arrayList.add(transpose(strNote, 0));
                arrayList.add(transpose(strNote, 2) + "m");
                arrayList.add(transpose(strNote, 5));
                arrayList.add(transpose(strNote, 7) + "m");
                arrayList.add(transpose(strNote, 9) + "m");
                arrayList.add(transpose(strNote, 10));
            } else if (strScale.equals("Locrian")) {
                arrayList.add(transpose(strNote, 0) + "m");
                arrayList.add(transpose(strNote, 1));
                arrayList.add(transpose(strNote, 3) + "m");
                arrayList.add(transpose(strNote, 5) + "m");
                arrayList.add(transpose(strNote, 6));
                arrayList.add(transpose(strNote, 8));
                arrayList.add(transpose(strNote, 10) + "m");
            } else if (strScale.equals("Harmonics")) {
                arrayList.add(transpose(strNote, 0));
                arrayList.add(transpose(strNote, 3));
                arrayList.add(transpose(strNote, 4) + "m");
                arrayList.add(transpose(strNote, 5));
                arrayList.add(transpose(strNote, 9) + "m");
            } else if (strScale.equals("Persian")) {
                arrayList.add(transpose(strNote, 0) + "m");
                arrayList.add(transpose(strNote, 1) + "m");
                arrayList.add(transpose(strNote, 4));
                arrayList.add(transpose(strNote, 5) + "m");
                arrayList.add(transpose(strNote, 6));
                arrayList.add(transpose(strNote, 8) + "m");
            } else if (strScale.equals("Neapolitan Minor")) {
                arrayList.add(transpose(strNote, 0) + "m");
                arrayList.add(transpose(strNote, 1));
                arrayList.add(transpose(strNote, 3));
                arrayList.add(transpose(strNote, 5) + "m");
                arrayList.add(transpose(strNote, 7));
                arrayList.add(transpose(strNote, 8));
                arrayList.add(transpose(strNote, 11));
            } else if (strScale.equals("Neapolitan Major")) {
                arrayList.add(transpose(strNote, 0) + "m");
                arrayList.add(transpose(strNote, 1));
                arrayList.add(transpose(strNote, 3));
                arrayList.add(transpose(strNote, 5));
                arrayList.add(transpose(strNote, 7));
                arrayList.add(transpose(strNote, 9) + "m");
                arrayList.add(transpose(strNote, 11));
            } else if (strScale.equals("Istrian")) {
                arrayList.add(transpose(strNote, 0) + "m");
                arrayList.add(transpose(strNote, 1) + "m");
                arrayList.add(transpose(strNote, 3) + "m");
                arrayList.add(transpose(strNote, 4) + "m");
            } else if (strScale.equals("Iwato")) {
                arrayList.add(transpose(strNote, 1));
                arrayList.add(transpose(strNote, 6));
                arrayList.add(transpose(strNote, 9) + "m");
            } else if (strScale.equals("Insen")) {
                arrayList.add(transpose(strNote, 1));
                arrayList.add(transpose(strNote, 5));
                arrayList.add(transpose(strNote, 7) + "m");
            } else if (strScale.equals("In")) {
                arrayList.add(transpose(strNote, 1));
                arrayList.add(transpose(strNote, 5));
                arrayList.add(transpose(strNote, 9) + "m");
            } else if (strScale.equals("Hirajoshi")) {
                arrayList.add(transpose(strNote, 0) + "m");
                arrayList.add(transpose(strNote, 3));
                arrayList.add(transpose(strNote, 8));
            } else if (strScale.equals("Hungarian minor")) {
                arrayList.add(transpose(strNote, 0) + "m");
                arrayList.add(transpose(strNote, 2));
                arrayList.add(transpose(strNote, 3) + "m");
                arrayList.add(transpose(strNote, 7));
                arrayList.add(transpose(strNote, 8) + "m");
                arrayList.add(transpose(strNote, 8));
                arrayList.add(transpose(strNote, 11));
                arrayList.add(transpose(strNote, 11) + "m");
            } else if (strScale.equals("Flamenco")) {
                arrayList.add(transpose(strNote, 0));
                arrayList.add(transpose(strNote, 1) + "m");
                arrayList.add(transpose(strNote, 4) + "m");
                arrayList.add(transpose(strNote, 5) + "m");
                arrayList.add(transpose(strNote, 7));
                arrayList.add(transpose(strNote, 8) + "m");
                arrayList.add(transpose(strNote, 8));
            } else if (strScale.equals("Algerian")) {
                arrayList.add(transpose(strNote, 0) + "m");
                arrayList.add(transpose(strNote, 2));
                arrayList.add(transpose(strNote, 3) + "m");
                arrayList.add(transpose(strNote, 7));
                arrayList.add(transpose(strNote, 8) + "m");
                arrayList.add(transpose(strNote, 8));
                arrayList.add(transpose(strNote, 11));
                arrayList.add(transpose(strNote, 11) + "m");
            } else if (strScale.equals("Enigmatic")) {
                arrayList.add(transpose(strNote, 0));
                arrayList.add(transpose(strNote, 1) + "m");
                arrayList.add(transpose(strNote, 4));
                arrayList.add(transpose(strNote, 6));
                arrayList.add(transpose(strNote, 8) + "m");
                arrayList.add(transpose(strNote, 8));
                arrayList.add(transpose(strNote, 10) + "m");
            } else if (strScale.equals("Half diminished")) {
                arrayList.add(transpose(strNote, 0) + "m");
                arrayList.add(transpose(strNote, 2) + "m");
                arrayList.add(transpose(strNote, 3) + "m");
                arrayList.add(transpose(strNote, 5) + "m");
                arrayList.add(transpose(strNote, 6));
                arrayList.add(transpose(strNote, 8));
                arrayList.add(transpose(strNote, 10) + "m");
            } else if (strScale.equals("Tritone")) {
                arrayList.add(transpose(strNote, 0));
                arrayList.add(transpose(strNote, 1) + "m");
                arrayList.add(transpose(strNote, 4) + "m");
                arrayList.add(transpose(strNote, 6));
                arrayList.add(transpose(strNote, 7) + "m");
                arrayList.add(transpose(strNote, 10) + "m");
            } else if (strScale.equals("Prometheus")) {
                arrayList.add(transpose(strNote, 0));
                arrayList.add(transpose(strNote, 2));
                arrayList.add(transpose(strNote, 6));
                arrayList.add(transpose(strNote, 9) + "m");
                arrayList.add(transpose(strNote, 10));
            } else if (strScale.equals("Ukrainian Dorian")) {
                arrayList.add(transpose(strNote, 0) + "m");
                arrayList.add(transpose(strNote, 2));
                arrayList.add(transpose(strNote, 3) + "m");
                arrayList.add(transpose(strNote, 6) + "m");
                arrayList.add(transpose(strNote, 7) + "m");
                arrayList.add(transpose(strNote, 9) + "m");
                arrayList.add(transpose(strNote, 10));
            } else if (strScale.equals("MajorJ")) {
                arrayList.add(transpose(strNote, 0));
                arrayList.add(transpose(strNote, 0) + "m");
                arrayList.add(transpose(strNote, 2) + "m");
                arrayList.add(transpose(strNote, 3));
                arrayList.add(transpose(strNote, 4) + "m");
                arrayList.add(transpose(strNote, 5));
                arrayList.add(transpose(strNote, 7));
                arrayList.add(transpose(strNote, 7) + "m");
                arrayList.add(transpose(strNote, 9) + "m");
                arrayList.add(transpose(strNote, 10));
            } else if (strScale.equals("MinorJ")) {
                arrayList.add(transpose(strNote, 0) + "m");
                arrayList.add(transpose(strNote, 2) + "m");
                arrayList.add(transpose(strNote, 3));
                arrayList.add(transpose(strNote, 5));
                arrayList.add(transpose(strNote, 5) + "m");
                arrayList.add(transpose(strNote, 6));
                arrayList.add(transpose(strNote, 7) + "m");
                arrayList.add(transpose(strNote, 8));
                arrayList.add(transpose(strNote, 10));
                arrayList.add(transpose(strNote, 10) + "m");
            } else if (strScale.equals("Pelog")) {
                arrayList.add(transpose(strNote, 0));
                arrayList.add(transpose(strNote, 0) + "m");
                arrayList.add(transpose(strNote, 1));
                arrayList.add(transpose(strNote, 1) + "m");
                arrayList.add(transpose(strNote, 3));
                arrayList.add(transpose(strNote, 3) + "m");
                arrayList.add(transpose(strNote, 6));
                arrayList.add(transpose(strNote, 7) + "m");
                arrayList.add(transpose(strNote, 8));
                arrayList.add(transpose(strNote, 10) + "m");
            } else if (strScale.equals("Pelog bem")) {
                arrayList.add(transpose(strNote, 0));
                arrayList.add(transpose(strNote, 0) + "m");
                arrayList.add(transpose(strNote, 1));
                arrayList.add(transpose(strNote, 1) + "m");
                arrayList.add(transpose(strNote, 6));
                arrayList.add(transpose(strNote, 7) + "m");
                arrayList.add(transpose(strNote, 8));
            } else if (strScale.equals("Pelog barang")) {
                arrayList.add(transpose(strNote, 0));
                arrayList.add(transpose(strNote, 0) + "m");
                arrayList.add(transpose(strNote, 2));
                arrayList.add(transpose(strNote, 6) + "m");
                arrayList.add(transpose(strNote, 7));
                arrayList.add(transpose(strNote, 7) + "m");
                arrayList.add(transpose(strNote, 9) + "m");
            } else if (strScale.equals("Slendro")) {
                arrayList.add(transpose(strNote, 0));
                arrayList.add(transpose(strNote, 0) + "m");
                arrayList.add(transpose(strNote, 2) + "m");
                arrayList.add(transpose(strNote, 5));
                arrayList.add(transpose(strNote, 7));
                arrayList.add(transpose(strNote, 7) + "m");
                arrayList.add(transpose(strNote, 9) + "m");
            } else if (strScale.equals("Acoustic")) {
                arrayList.add(transpose(strNote, 0));
                arrayList.add(transpose(strNote, 2));
                arrayList.add(transpose(strNote, 4) + "m");
                arrayList.add(transpose(strNote, 6) + "m");
                arrayList.add(transpose(strNote, 6));
                arrayList.add(transpose(strNote, 7) + "m");
                arrayList.add(transpose(strNote, 9) + "m");
            } else {
                arrayList.add(transpose(strNote, 0));
                arrayList.add(transpose(strNote, 2) + "m");
                arrayList.add(transpose(strNote, 4) + "m");
                arrayList.add(transpose(strNote, 5));
                arrayList.add(transpose(strNote, 7));
                arrayList.add(transpose(strNote, 9) + "m");
            }
        } catch (Exception e) {
        }
        return arrayList;
    }

    /**
     * Drops the references to the track, the activity and the bound Bar. Listeners that fire
     * after this find track null.
     */
    void release() {
        this.track = null;
        this.activity = null;
        this.bar = null;
        // Empties the existing list object through its iterator instead of assigning a new one.
        Iterator it = this.pendingItems.iterator();
        while (it.hasNext()) {
            it.next();
            it.remove();
        }
    }

    /**
     * Shifts a note name up by offset places in MainActivity.noteNames. It never shifts down and
     * never wraps around the end.
     */
    String transpose(String note, int offset) {
        // If the note is not found, the index stays 0 and the result is simply the entry at
        // offset.
        int noteIndex = 0;
        try {
            int i = 0;
            while (true) {
                if (i >= MainActivity.noteNames.length) {
                    break;
                } else if (MainActivity.noteNames[i].equals(note)) {
                    noteIndex = i;
                    break;
                } else {
                    i++;
                }
            }
            // For a note at index i, this returns entry i + offset. When that runs past the end,
            // or the table or the note is null, the catch returns the note unchanged.
            return MainActivity.noteNames[noteIndex + offset];
        } catch (Exception e) {
            return note;
        }
    }

    /**
     * Only the view is painted red and backgroundColor is left as it was, so applyBackground can
     * restore the stripe colour.
     */
    void highlightError() {
        setBackgroundColor(Color.RED);
    }

    /**
     * The stripe colour last set by updateStripes, kept so it can be reapplied after a temporary
     * highlight.
     */
    String backgroundColor = "#FFFFFFFF";

    /**
     * Rebuilds the melody option lists for a key such as "D-Major", swaps the spinner adapter and
     * reselects the current choice. It needs track to be set, and for melody rows it needs
     * melodySpinner.
     */
    public void loadOptions(String scaleKey) {
        // The key must contain "-": without one, index 1 of the split throws, and nothing here
        // catches it.
        String root = scaleKey.split("-")[0];
        String scale = scaleKey.split("-")[1];
        String scaleNotes = scaleNotes(root, scale);
        // A fresh list on every call, so chord entries from an earlier key do not pile up.
        allOptions = new ArrayList(Arrays.asList(getResources().getStringArray(R.array.notes)));
        systemOptions = MainActivity.chordOptions;
        filteredOptions = new ArrayList();
        // "-" and "P" are always the first two entries, so position 0 is the "-" that
        // selectMelodyItem falls back to.
        filteredOptions.add("-");
        filteredOptions.add("P");
        String[] scaleNotesArr = scaleNotes.split(" ");
        ListIterator listIterator = allOptions.listIterator();
        while (listIterator.hasNext()) {
            String opt = (String) listIterator.next();
            // Drops the last character, the octave, so "F#4" is compared as "F#". This assumes a
            // one-digit octave.
            String base = opt.substring(0, opt.length() - 1);
            for (int i = 0; i < scaleNotesArr.length; i++) {
                if (base.equals(scaleNotesArr[i])) {
                    Note note = new Note(opt);
                    // The range check is inclusive at both ends and uses the MIDI number of the
                    // full note, octave included.
                    if (note.toMidi() >= track.lowNote && note.toMidi() <= track.highNote) {
                        filteredOptions.add(opt);
                    }
                    // Once one scale note has matched, the remaining scale notes are not checked.
                    break;
                }
            }
        }
        int chordCount = 0;
        try {
            // Only a track whose instrumentName is "guitar" gets chord entries. A null
            // instrumentName throws, and the empty catch below leaves the list without chords.
            if (track.instrumentName.equals("guitar")) {
                chordNames = buildChordNames(root, scale);
                Iterator it = chordNames.iterator();
                while (it.hasNext()) {
                    String chord = (String) it.next();
                    chordCount++;
                    // For a Chromatic key only the even-numbered chords give a power chord. Each
                    // major and minor pair collapses to the same name, so C and Cm add "*C5" once,
                    // on the second of the pair. The test reads MainActivity.scaleName, not the
                    // scale parsed from scaleKey.
                    if (!MainActivity.scaleName.equals("Chromatic")
                            || (MainActivity.scaleName.equals("Chromatic") && chordCount % 2 == 0)) {
                        // Removing every "m" turns a minor chord into its power chord, so "Am"
                        // becomes "*A5". The "*" prefix marks chord entries in the list.
                        filteredOptions.add("*" + chord.replace("m", "") + "5");
                        // Chord entries also go into allOptions, so selectMelodyItem can find a
                        // chosen chord when it computes melodyIndex.
                        allOptions.add("*" + chord.replace("m", "") + "5");
                    }
                    // Full chord names such as "*Am" are offered only while
                    // MainActivity.showFullChords is set.
                    if (MainActivity.showFullChords) {
                        filteredOptions.add("*" + chord);
                        allOptions.add("*" + chord);
                    }
                }
            }
        } catch (Exception e) {}
        // The adapter is rebuilt before reselecting, so the positions found by the select methods
        // index the new list.
        refreshSpinnerAdapter();
        // The reselect follows track.partKind: melody tracks restore the melody spinner, and
        // system and harmony tracks restore the harmony spinner.
        if (track.partKind.equals("melody")) selectMelodyItem();
        if (track.partKind.equals("system") || track.partKind.equals("harmony")) selectHarmonyItem();
    }

    /**
     * Sets the row's shade and records it in backgroundColor, then shows the bar separator on the
     * last row of each bar. Errors such as a zero divisor are swallowed, leaving the earlier
     * state.
     */
    void updateStripes() {
        try {
            if (MainActivity.beatDivision >= 4) {
                // Groups rows by beat with integer division. With stepLength 1 and beatDivision 4,
                // rows 0 to 3 give 0 (white) and rows 4 to 7 give 1 (grey).
                int stripeIndex = (rowIndex * MainActivity.stepLength) / MainActivity.beatDivision;
                if (stripeIndex % 2 != 0) {
                    setBackgroundColor(Color.parseColor("#FFEEEEEE"));
                    backgroundColor = "#FFEEEEEE";
                } else {
                    setBackgroundColor(Color.parseColor("#FFFFFFFF"));
                    backgroundColor = "#FFFFFFFF";
                }
            } else {
                // With fewer than four divisions per beat, the shade alternates on every row.
                if (rowIndex % 2 != 0) {
                    setBackgroundColor(Color.parseColor("#FFEEEEEE"));
                    backgroundColor = "#FFEEEEEE";
                } else {
                    setBackgroundColor(Color.parseColor("#FFFFFFFF"));
                    backgroundColor = "#FFFFFFFF";
                }
            }
        } catch (Exception e) {}
        try {
            // Visible when the steps up to and including this row fill whole bars. With stepLength
            // 1, beatDivision 4 and beatsPerBar 4, that is 16 steps a bar, so row 15 gives 16 % 16
            // = 0 and shows it. A product of zero throws, and the separator keeps its visibility.
            findViewById(R.id.barSeparator)
                    .setVisibility(((rowIndex + 1) * MainActivity.stepLength) % (MainActivity.beatDivision
                            * MainActivity.beatsPerBar) == 0 ? VISIBLE : GONE);
        } catch (Exception e) {}
    }

    /**
     * Makes a spinner open only on a tap and ignore long presses. A null spinner is skipped, so
     * rows without that spinner can pass it in.
     */
    void suppressSpinnerClick(Spinner spinner) {
        if (spinner == null) return;
        // This listener handles every touch event and returns true, so the spinner never handles
        // touches itself. Only the branch below can open it.
        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchX = event.getX();
                    touchY = event.getY();
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A move of more than 4 pixels on either axis between down and up counts as a
                    // drag, and the spinner stays closed.
                    if (Math.abs(event.getX() - touchX) > 4
                            || Math.abs(event.getY() - touchY) > 4) {
                        // drag — ignore
                    } else {
                        // performClick on a Spinner shows its dropdown.
                        view.performClick();
                    }
                }
                return true;
            }
        });
        // Returning true consumes the long press, so nothing else reacts to it.
        spinner.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                return true;
            }
        });
    }

    /**
     * Reapplies the stored stripe colour, for example after highlightError painted the row red.
     */
    void applyBackground() {
        setBackgroundColor(Color.parseColor(backgroundColor));
    }

    /**
     * Points the harmony spinner back at selectedHarmony after the options change. It needs
     * systemOptions from loadOptions; while that is null, the NullPointerException is swallowed
     * and nothing changes.
     */
    void selectHarmonyItem() {
        try {
            Spinner spinner = findViewById(R.id.harmonySpinner);
            if (spinner == null) return;
            // This is the same list the harmony adapter was built on, so index i is spinner
            // position i.
            ArrayList items = systemOptions;
            for (int i = 0; i < items.size(); i++) {
                if (((String) items.get(i)).equals(selectedHarmony)) {
                    spinner.setSelection(i);
                    return;
                }
            }
            // A choice that is no longer offered is cleared to "-", and the spinner moves to the
            // first entry.
            selectedHarmony = "-";
            spinner.setSelection(0);
        } catch (Exception e) {}
    }

    /**
     * Recomputes melodyIndex and moves the melody spinner back to selectedMelody within the new
     * filteredOptions.
     */
    void selectMelodyItem() {
        try {
            ArrayList items = filteredOptions;
            // The index comes from allOptions, the unfiltered list. If selectedMelody is not
            // there, melodyIndex keeps its old value.
            for (int i = 0; i < allOptions.size(); i++) {
                if (((String) allOptions.get(i)).equals(selectedMelody)) {
                    melodyIndex = i;
                    break;
                }
            }
            // The spinner position comes from filteredOptions, the list its adapter shows after
            // refreshSpinnerAdapter.
            for (int i = 0; i < items.size(); i++) {
                if (((String) items.get(i)).equals(selectedMelody)) {
                    melodySpinner.setSelection(i);
                    return;
                }
            }
            // A note outside the new scale or range is cleared to "-". Both spinners go back to
            // position 0, and an exception is swallowed.
            selectedMelody = "-";
            melodySpinner.setSelection(0);
            filterSpinner.setSelection(0);
        } catch (Exception e) {}
    }

    /**
     * Puts filteredOptions behind the melody spinner in place of the full notes resource set at
     * inflation. It returns early in rows where the melodySpinner field was never set.
     */
    void refreshSpinnerAdapter() {
        try {
            Spinner spinner = findViewById(R.id.melodySpinner);
            // The guard checks the field, while the adapter is set on the spinner found by id
            // below; in a melody row both are the same view.
            if (melodySpinner == null) return;
            ArrayAdapter arrayAdapter = new ArrayAdapter(
                    PartRowView.this.getContext(),
                    android.R.layout.simple_spinner_item, filteredOptions);
            arrayAdapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(arrayAdapter);
        } catch (Exception e) {}
    }

    /**
     * Inflates the layout matching partType into this view, numbers the row and wires the checkbox
     * and spinners. Each section has its own try, so a missing view skips only that section.
     */
    void inflateLayout(Context context) {
        try {
            // A partType other than these four inflates nothing. The rowNumber lookup then returns
            // null, and the outer catch skips the rest of the method.
            if (partType.equals("drums")) {
                ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.drums_part_row_layout, this);
            } else if (partType.equals("melody")) {
                ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.melody_part_row_layout, this);
            } else if (partType.equals("harmony")) {
                ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.harmony_part_row_layout, this);
            } else if (partType.equals("system")) {
                ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.system_part_row_layout, this);
            }
            setBackgroundColor(Color.WHITE);
            numberLabel = findViewById(R.id.rowNumber);
            // The label is 1-based, so row 0 shows "1".
            numberLabel.setText(String.valueOf(rowIndex + 1));
            try {
                enabledCheckBox = findViewById(R.id.enabledCheckBox);
                // track.buildCheckState is called without a guard, so it needs track to be set
                // when the box is toggled.
                enabledCheckBox.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton compoundButton,
                                    boolean isChecked) {
                                // The checkbox state is copied into the bound Bar when there is
                                // one. bar can still be null, and buildCheckState runs either
                                // way.
                                if (enabledCheckBox.isChecked()) {
                                    checked = true;
                                    if (bar != null) bar.active = true;
                                } else {
                                    checked = false;
                                    if (bar != null) bar.active = false;
                                }
                                track.buildCheckState();
                            }
                        });
            } catch (Exception e) {}
            try {
                if (partType.equals("melody")) {
                    melodySpinner = findViewById(R.id.melodySpinner);
                    // Until loadOptions runs, a melody spinner offers the whole notes resource
                    // with no scale or range filter.
                    ArrayAdapter arrayAdapter = ArrayAdapter.createFromResource(
                            context, R.array.notes, R.layout.spinner_item);
                    arrayAdapter.setDropDownViewResource(
                            android.R.layout.simple_spinner_dropdown_item);
                    melodySpinner.setAdapter(arrayAdapter);
                    melodySpinner.setSelection(0);
                    // Each pick is copied into the bound Bar, and the track rebuilds its melody
                    // text.
                    melodySpinner.setOnItemSelectedListener(
                            new AdapterView.OnItemSelectedListener() {
                                public void onItemSelected(AdapterView view, View v,
                                        int pos, long id) {
                                    try {
                                        selectedMelody = view.getItemAtPosition(pos).toString();
                                        if (bar != null) {
                                            // altToken gets the current secondaryMelody along with
                                            // the new token.
                                            bar.token = selectedMelody;
                                            bar.altToken = secondaryMelody;
                                        }
                                        track.rebuildMelodyText();
                                    } catch (Exception e) {}
                                }
                                public void onNothingSelected(AdapterView view) {}
                            });
                }
            } catch (Exception e) {}
            try {
                if (partType.equals("harmony") || partType.equals("system")) {
                    harmonySpinner = findViewById(R.id.harmonySpinner);
                    // The harmony adapter is built on MainActivity.chordOptions, the list that
                    // systemOptions later points at.
                    ArrayAdapter arrayAdapter = new ArrayAdapter(context,
                            android.R.layout.simple_spinner_item, MainActivity.chordOptions);
                    arrayAdapter.setDropDownViewResource(
                            android.R.layout.simple_spinner_dropdown_item);
                    harmonySpinner.setAdapter(arrayAdapter);
                    harmonySpinner.setSelection(0);
                    harmonySpinner.setOnItemSelectedListener(
                            new AdapterView.OnItemSelectedListener() {
                                public void onItemSelected(AdapterView view, View v,
                                        int pos, long id) {
                                    selectedHarmony = view.getItemAtPosition(pos).toString();
                                    // The branch follows track.partKind, not this row's partType.
                                    // A system part stores the choice in text and rebuilds
                                    // from cells, while a harmony part stores it in token.
                                    if (track.partKind.equals("system")) {
                                        if (bar != null) bar.text = selectedHarmony;
                                        track.rebuildFromCells();
                                    } else if (track.partKind.equals("harmony")) {
                                        if (bar != null) bar.token = selectedHarmony;
                                        track.rebuildMelodyText();
                                    }
                                }
                                public void onNothingSelected(AdapterView view) {}
                            });
                }
            } catch (Exception e) {}
            // The three calls share the outer try. A row finds only the spinners its layout holds;
            // suppressSpinnerClick skips a null one, so the calls after it still run.
            suppressSpinnerClick(melodySpinner);
            suppressSpinnerClick(harmonySpinner);
            suppressSpinnerClick(extraSpinner);
        } catch (Exception e) {}
    }

    /**
     * rowIndex, track and partType must be set before inflateLayout, which reads all three.
     * track must not be null, since hasLyrics is read first.
     */
    public PartRowView(Context context, int rowIdx, InstrumentTrack track, String pType) {
        super(context);
        rowIndex = rowIdx;
        this.track = track;
        partType = pType;
        // hasLyrics is only ever set to true here, never back to false.
        if (track.hasLyrics) {
            hasLyrics = true;
        }
        // inflateLayout uses the context parameter, since the context field is assigned only after
        // it.
        inflateLayout(context);
        this.context = context;
        try {
            // The checkbox is shown whatever its layout default. If inflation stopped before it
            // was found, the null is caught.
            enabledCheckBox.setVisibility(VISIBLE);
        } catch (Exception e) {}
        // activity receives the same Context as the context field.
        activity = context;
    }
}
