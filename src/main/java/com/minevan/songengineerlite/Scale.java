package com.minevan.songengineerlite;

import java.util.ArrayList;

/**
 * The notes of one scale. degrees holds the pitch classes of one octave, starting at the root, as
 * PartRowView.scaleNotes lists them. notes holds every note of MainActivity.noteNames whose pitch
 * class is a degree, in the same ascending order, so moving n places in notes moves n scale steps.
 */
public class Scale {

    ArrayList degrees = new ArrayList();
    ArrayList notes = new ArrayList();

    /**
     * A scale name that PartRowView.scaleNotes does not know falls back to Major, the same
     * fall-back ScaleChords.buildScaleChords uses. If noteNames is not filled, notes stays empty.
     */
    public Scale(String root, String mode) {
        String names = PartRowView.scaleNotes(root, mode);
        if (names.equals("")) {
            names = PartRowView.scaleNotes(root, "Major");
        }
        for (String name : names.split(" ")) {
            degrees.add(name);
        }
        try {
            for (String name : MainActivity.noteNames) {
                Note note = new Note(name);
                if (note.octave >= 0 && degrees.contains(note.pitchClass)) {
                    notes.add(note);
                }
            }
        } catch (Exception e) {
        }
    }

}
