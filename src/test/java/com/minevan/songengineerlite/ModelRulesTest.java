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
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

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
        source.chordChange = true;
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
        assertTrue(copy.active && copy.chordChange);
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
        assertSame(lane.chords.get(2), melody.stepAt(3).chord);
        assertEquals(2, start.chords.size());
        assertSame(lane.chords.get(0), start.chords.get(0));
        assertSame(lane.chords.get(2), start.chords.get(1));
        assertEquals(0, melody.stepAt(1).chords.size());
        assertSame(lane.chords.get(4), melody.stepAt(4).chords.get(0));

        // a lane shorter than the steps: the last span takes the chords there are
        StepSequence longer = new StepSequence("A4 - - - E5 - - -", 8);
        longer.loadMeasure(lane);
        assertEquals(2, longer.stepAt(0).chords.size());
        assertSame(lane.chords.get(4), longer.stepAt(4).chords.get(0));
        assertEquals(1, longer.stepAt(4).chords.size());
    }

    /** setChord builds the chord its symbol names, as the constructors do. */
    @Test
    public void setChordBuildsEveryQualityWithItsNotes() {
        Chord chord = new Chord("C");
        chord.setChord("Bdim");
        assertEquals(Arrays.asList(0, 3, 6), chord.intervals);
        assertEquals(Arrays.asList("B", "D", "F"), chord.noteNames);
        assertEquals(Arrays.asList("B4", "D5", "F5"), chord.noteSymbols);
        chord.setChord("Gsus4");
        assertEquals(Arrays.asList("G", "C", "D"), chord.noteNames);
        assertEquals(Arrays.asList("G4", "C5", "D5"), chord.noteSymbols);
    }

    /** A MIDI number named under an octave offset converts back to the same number. */
    @Test
    public void noteFromMidiConvertsBackUnderAnOctaveOffset() {
        try {
            MainActivity.octaveOffset = 1;
            Note note = new Note(61);
            assertEquals("C#3", note.name);
            assertEquals(61, note.toMidi());
        } finally {
            MainActivity.octaveOffset = 0;
        }
    }

    /** Draws in quick succession, as the generators make them, are independent of each other. */
    @Test
    public void randomDrawsInOneMillisecondDiffer() {
        ElementTrack section = new ElementTrack("VERSE", "A", "Minor", 4, false);
        Phrase phrase = new Phrase(section, "a", 4, 8, "A", "Minor", 4, 4, 4, false);
        Set<Integer> phraseDraws = new HashSet<>();
        Set<Integer> trackDraws = new HashSet<>();
        for (int i = 0; i < 50; i++) {
            phraseDraws.add(phrase.randomInt(0, 100));
            trackDraws.add(phrase.bassTrack.randomInt(0, 100));
        }
        assertTrue(phraseDraws.toString(), phraseDraws.size() > 10);
        assertTrue(trackDraws.toString(), trackDraws.size() > 10);
    }

    /** Clearing a track's links drops its notes from the song-wide step and leaves the others. */
    @Test
    public void clearNoteLinksRemovesTheTracksNotesFromTheStep() {
        ElementTrack section = new ElementTrack("VERSE", "A", "Minor", 4, false);
        Phrase phrase = new Phrase(section, "a", 4, 8, "A", "Minor", 4, 4, 4, false);
        Bar step = (Bar) phrase.hits.get(1);
        step.linkedNotes.addAll(Arrays.asList(new Note("C4"), new Note("E4"), new Note("G4")));
        Bar own = phrase.bassTrack.notes.get(1);
        own.linkedNotes.add(new Note("C4"));

        phrase.bassTrack.clearNoteLinks();

        assertEquals(2, step.linkedNotes.size());
        assertEquals("E4", ((Note) step.linkedNotes.get(0)).name);
        assertEquals(0, own.linkedNotes.size());
    }

    /** A fresh guitar part repeats its phrases with notes of its own key, whatever a pass before used. */
    @Test
    public void repeatedGuitarPhrasesKeepToTheirKey() {
        int repeatBars = MainActivity.repeatBarsChance;
        int repeatChance = MainActivity.guitarRepeatChance;
        try {
            MainActivity.repeatBarsChance = 101;
            MainActivity.guitarRepeatChance = 101;
            ElementTrack section = new ElementTrack("VERSE", "C", "Major", 4, false);
            Phrase phrase = new Phrase(section, "Verse_a", 32, 8, "C", "Major", 4, 4, 8, false);
            phrase.regenerate();
            Scale scale = new Scale("C", "Major");
            for (int round = 0; round < 5; round++) {
                // the settings of an earlier pass in another key
                phrase.guitarTrack.picker.buildScale("F#", "Major");
                phrase.updateGuitarTrack();
                for (String token : phrase.guitarTrack.melodyText.split(" ")) {
                    if (token.equals("-") || token.equals("P") || token.startsWith("*")) continue;
                    assertTrue(token, scale.degrees.contains(new Note(token).pitchClass));
                }
            }
        } finally {
            MainActivity.repeatBarsChance = repeatBars;
            MainActivity.guitarRepeatChance = repeatChance;
        }
    }

    /** Picks stay in the scale and the range set just before; a chord pick changes the chord. */
    @Test
    public void grooveSettingsPicksInScaleAndRange() {
        InstrumentTrack track = new InstrumentTrack("vocal", "a", 8, 8, "C", "Major", 4, 3);
        GrooveSettings groove = track.picker;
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
            bar.chooseChord(groove, false, true);
            assertNotEquals("Am", bar.text);
            assertTrue(bar.text, groove.chordNames.contains(bar.text));
        }
    }
}
