package com.minevan.songengineerlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * The rules of the model classes that composing, playing and exporting rest on: a step copy, a
 * scale, the chord lane, and the note and chord picker.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /** Phrase.merge appends copies of the second phrase's steps; they must bring their own state. */
    @Test
    public void mergedPhraseKeepsTheStepsOfTheSecond() {
        ElementTrack section = new ElementTrack("VERSE", "A", "Minor", 4, false);
        Phrase first = new Phrase(section, "a", 4, 8, "A", "Minor", 4, 4, 4, false);
        Phrase second = new Phrase(section, "b", 4, 8, "A", "Minor", 4, 4, 4, false);
        second.bassTrack.setMelodyText("A2 - C3 P");
        Bar source = second.bassTrack.notes.get(2);
        source.active = true;
        source.hasNote = true;
        source.text = "C";
        source.resolved = "C";
        source.stepLength = 2;
        source.linkedNotes.add(new Note("C3"));
        second.kickTrack.notes.get(1).active = true;

        Phrase merged = first.merge(second);

        assertEquals(8, merged.bassTrack.notes.size());
        Bar copy = merged.bassTrack.notes.get(6);
        assertEquals(6, copy.position);
        assertEquals("C3", copy.token);
        assertEquals("P", merged.bassTrack.notes.get(7).token);
        assertTrue(copy.active && copy.hasNote);
        assertEquals("C", copy.text);
        assertEquals("C", copy.resolved);
        assertEquals(2, copy.stepLength);
        assertTrue(merged.kickTrack.notes.get(5).active);
        // the copy has its own list with the same notes, so releasing the source leaves it whole
        assertNotSame(source.linkedNotes, copy.linkedNotes);
        source.release();
        assertEquals(1, copy.linkedNotes.size());
    }

    /** A scale's degrees and notes, and the scale-step moves transposeToChord makes with them. */
    @Test
    public void scaleHoldsItsDegreesAndAscendingNotes() {
        Scale scale = new Scale("A", "Minor");
        assertEquals(Arrays.asList("A", "B", "C", "D", "E", "F", "G"), scale.degrees);
        Note previous = null;
        for (Note note : (ArrayList<Note>) scale.notes) {
            assertTrue(note.name, scale.degrees.contains(note.pitchClass));
            if (previous != null) {
                int gap = previous.stepsTo(note);
                assertTrue(previous.name + " to " + note.name, gap == 1 || gap == 2);
            }
            previous = note;
        }
        assertEquals(7 * 10, scale.notes.size());
        assertEquals(new Scale("D", "Major").degrees, new Scale("D", "no such scale").degrees);
        // bebop dominant: Mixolydian with the major seventh added
        assertEquals(Arrays.asList("G", "A", "B", "C", "D", "E", "F", "F#"), new Scale("G", "Bebop Dominant").degrees);

        InstrumentTrack track = new InstrumentTrack("vocal", "a", 4, 8, "A", "Minor", 4, 3);
        // Am to C is two scale steps up, Am to F two down (the shorter way round)
        assertEquals("G4", track.transposeToChord("E4", "Am", "C"));
        assertEquals("C4", track.transposeToChord("E4", "Am", "F"));
    }

    /** One chord per token of the harmony text; StepSequence hangs them on the spans. */
    @Test
    public void chordLaneFollowsTheHarmonyText() {
        Measure lane = new Measure("Am - G  C", 8);
        assertEquals(5, lane.chords.size());
        String[] separators = new String[5];
        for (int i = 0; i < 5; i++) {
            Chord chord = (Chord) lane.chords.get(i);
            assertEquals(i, chord.index);
            separators[i] = chord.separator;
        }
        assertArrayEquals(new String[] {"Am", "-", "G", "-", "C"}, separators);

        StepSequence melody = new StepSequence("A4 - - - E5", 8);
        melody.loadMeasure(lane);
        Note start = melody.stepAt(0);
        assertSame(lane.chords.get(2), melody.stepAt(3).effect);
        assertEquals(2, start.effects.size());
        assertSame(lane.chords.get(0), start.effects.get(0));
        assertSame(lane.chords.get(2), start.effects.get(1));
        assertEquals(0, melody.stepAt(1).effects.size());
        assertSame(lane.chords.get(4), melody.stepAt(4).effects.get(0));
    }

    /** Picks stay in the scale and the range set just before; a chord pick changes the chord. */
    @Test
    public void grooveSettingsPicksInScaleAndRange() {
        InstrumentTrack track = new InstrumentTrack("vocal", "a", 8, 8, "C", "Major", 4, 3);
        GrooveSettings groove = track.playback;
        groove.random = new Random(7);
        groove.generate(track.melodyText, track.harmonyText, "A", "Minor", "* * * * * * * *", "- - - - - - - -",
                "", "", 8, true);
        assertEquals(Arrays.asList("A", "B", "C", "D", "E", "F", "G"), groove.scale.degrees);
        int low = new Note("C4").toMidi();
        int high = new Note("G4").toMidi();
        for (int round = 0; round < 5; round++) {
            for (Bar bar : track.notes) {
                groove.setRange(low, high);
                bar.resolved = "Am";
                bar.chooseMelodyNote(groove);
                Note picked = new Note(bar.token);
                assertTrue(bar.token, groove.scale.degrees.contains(picked.pitchClass));
                assertTrue(bar.token, picked.toMidi() >= low && picked.toMidi() <= high);
                groove.resetState();
            }
        }
        for (Bar bar : track.notes) {
            bar.text = "Am";
            bar.chooseNote(groove, false, true);
            assertNotEquals("Am", bar.text);
            assertTrue(bar.text, groove.chordNames.contains(bar.text));
        }
    }
}
