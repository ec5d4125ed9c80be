/*
 * Sets scale and length fields on MainActivity.trackInfos, clicks the main screen's generate
 * button and checks the parts that land in MainActivity.song. The tests cover the pitch class and
 * MIDI range of each instrument's notes, chord roots in seven-note scales, and step and phrase
 * counts per part. They also check what a hunt message from PlaybackController does to a part. The
 * phrase-count statics that one test sets are put back to 0 after every test, since statics
 * outlive the test.
 */
package com.minevan.songengineerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The rules composing rests on: a part's notes stay in its scale and in each instrument's range,
 * its phrases span the length its row gives, and a hunt round recomposes the part in place.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeRulesTest {

    private MainActivity main;

    @Before
    public void start() {
        main = AppTest.start();
    }

    @After
    public void restore() {
        MainActivity.versePhraseCount = 0;
        MainActivity.chorusPhraseCount = 0;
        MainActivity.bridgePhraseCount = 0;
    }

    /** Sets every row of the type, as its first row's spinners do. */
    private static void setRows(String type, String root, String scale, int bars) {
        // Changes every TrackInfo of that name, not just the first.
        for (TrackInfo t : MainActivity.trackInfos) {
            if (t.name.equals(type)) {
                t.scaleRoot = root;
                t.scaleType = scale;
                t.length = bars;
            }
        }
    }

    private Set<ElementTrack> compose() {
        main.findViewById(R.id.generatebutton).performClick();
        AppTest.idle();
        // A LinkedHashSet keeps song order but checks only once a part that sections lists more
        // than once, such as the VERSE at indices 1 and 3.
        return new LinkedHashSet<>(MainActivity.song.sections);
    }

    private static void assertInRange(String token, int low, int high) {
        // Bounds are inclusive MIDI numbers.
        int midi = new Note(token).toMidi();
        assertTrue(token + " in " + low + ".." + high, midi >= low && midi <= high);
    }

    @Test
    public void composedNotesStayInTheScaleAndTheInstrumentsRange() {
        // Each part gets its own root and scale, including pentatonic and blues scales with fewer
        // than seven degrees.
        setRows("INTRO", "F#", "Dorian", 4);
        setRows("VERSE", "A#", "Minor Pentatonic", 8);
        setRows("CHORUS", "E", "Minor", 2);
        setRows("BRIDGE", "C#", "Lydian", 4);
        setRows("OUTRO", "G", "Blues", 1);
        for (ElementTrack section : compose()) {
            Scale scale = new Scale(section.scaleRoot, section.scaleType);
            boolean bridge = section.sectionType.equals("BRIDGE");
            for (Object o : section.phrases) {
                Phrase phrase = (Phrase) o;
                for (String token : phrase.vocalTrack.melodyText.split(" ")) {
                    if (token.equals("-") || token.equals("P")) continue;
                    // Only the pitch class is compared, so any octave of a degree passes.
                    assertTrue(token, scale.degrees.contains(new Note(token).pitchClass));
                    assertInRange(token, MainActivity.vocalLowNote, MainActivity.vocalHighNote);
                }
                for (String token : phrase.bassTrack.melodyText.split(" ")) {
                    if (token.equals("-") || token.equals("P")) continue;
                    assertTrue(token, scale.degrees.contains(new Note(token).pitchClass));
                    assertInRange(token, MainActivity.bassLowNote, MainActivity.bassHighNote);
                }
                for (String token : phrase.guitarTrack.melodyText.split(" ")) {
                    // Besides holds and pauses, guitar tokens starting with an asterisk carry no
                    // checked pitch and are skipped.
                    if (token.equals("-") || token.equals("P") || token.startsWith("*")) continue;
                    assertTrue(token, scale.degrees.contains(new Note(token).pitchClass));
                    // The bridge's guitar is held to its own range.
                    assertInRange(token, bridge ? MainActivity.bridgeGuitarLowNote : MainActivity.guitarLowNote,
                            bridge ? MainActivity.bridgeGuitarHighNote : MainActivity.guitarHighNote);
                }
                // The chords of a seven-note scale are built on its degrees.
                if (scale.degrees.size() == 7) {
                    for (String chord : phrase.harmonyTrack.harmonyText.split(" ")) {
                        if (chord.equals("-") || chord.equals("P")) continue;
                        // The root is the first letter plus a following sharp, so C#m gives C# and
                        // Am gives A.
                        String root = chord.length() > 1 && chord.charAt(1) == '#' ? chord.substring(0, 2) : chord.substring(0, 1);
                        assertTrue(chord + " in " + section.scaleRoot + " " + section.scaleType, scale.degrees.contains(root));
                    }
                }
            }
        }
    }

    @Test
    public void aPartsPhrasesSpanTheLengthOfItsRow() {
        setRows("INTRO", "C", "Major", 1);
        setRows("VERSE", "C", "Major", 32);
        MainActivity.versePhraseCount = 8;
        setRows("CHORUS", "C", "Major", 12);
        MainActivity.chorusPhraseCount = 3;
        setRows("BRIDGE", "C", "Major", 24);
        MainActivity.bridgePhraseCount = 12;
        setRows("OUTRO", "C", "Major", 10);
        for (ElementTrack section : compose()) {
            int steps = 0;
            for (Object o : section.phrases) steps += ((Phrase) o).harmonyTrack.notes.size();
            // A part's phrases together hold length times stepsPerBar steps; at 16 steps a bar,
            // the 32-bar VERSE would hold 512.
            assertEquals(section.sectionType, section.length * MainActivity.stepsPerBar, steps);
            // The merged result's first phrase holds all of those steps in one.
            assertEquals(section.sectionType, steps, ((Phrase) section.result.get(0)).harmonyTrack.notes.size());
            // Phrase counts follow the statics set above: 32 VERSE bars over 8 phrases, 12 CHORUS
            // bars over 3, and 24 BRIDGE bars over 12.
            if (section.sectionType.equals("VERSE")) assertEquals(8, section.phrases.size());
            if (section.sectionType.equals("CHORUS")) assertEquals(3, section.phrases.size());
            if (section.sectionType.equals("BRIDGE")) assertEquals(12, section.phrases.size());
        }
    }

    @Test
    public void huntRoundsOnTracksRecomposeThePartInPlace() {
        compose();
        // Index 1 is the first VERSE.
        ElementTrack verse = MainActivity.song.sections.get(1);
        // A hunt that PlaybackController plays: its rounds ask for the recompose by message.
        PlaybackController hunt = new PlaybackController(main);
        hunt.singleTrack = true;
        hunt.melodyHunting = true;
        hunt.soloTrack = verse;

        // 10: tracks 0 to 3 of the part are recomposed where the part stands.
        Object merged = verse.result.get(0);
        // Disabling the part first lets the check below show that the hunt turns it back on.
        verse.enabled = false;
        hunt.handleMessage("melodyhunt", "10", "");
        assertEquals("All VERSE " + main.getString(R.string.areRecomposed), ShadowToast.getTextOfLatestToast());
        // The part keeps its place in the song and stays the solo track.
        assertSame(verse, MainActivity.song.sections.get(1));
        assertSame(verse, hunt.soloTrack);
        assertTrue(verse.enabled);
        // The merged result is rebuilt, not reused.
        assertNotSame(merged, verse.result.get(0));
        MainScreenTest.assertNotesInScale(verse);

        // One track: the lead.
        merged = verse.result.get(0);
        verse.enabled = false;
        // Message value 2 recomposes only the lead track.
        hunt.handleMessage("melodyhunt", "2", "");
        assertEquals("VERSE LEAD " + main.getString(R.string.isRecomposed), ShadowToast.getTextOfLatestToast());
        // The same VERSE object also stands at index 3, and stays there.
        assertSame(verse, MainActivity.song.sections.get(3));
        assertTrue(verse.enabled);
        assertNotSame(merged, verse.result.get(0));
    }
}
