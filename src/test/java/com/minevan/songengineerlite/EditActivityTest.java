/*
 * Runs EditActivity against a song composed on the main screen, opened on the first VERSE through
 * an intent that carries the part name and a UI element id. Tests reach the pattern through
 * edit.selectedSection and EditActivity's static track lists. They check the grid, saving back
 * into the pattern and the merged section, MIDI playback and stopping, the all-off switch,
 * select-all and scrolling. restore resets the static MIDI and drum flags and clears shared
 * preferences, since those outlive each test and connectMidi and the drum test change them.
 */
package com.minevan.songengineerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devicestandin.ShadowMidiInputPort;

/**
 * The older pattern editor, started by an intent with the extras it reads, as the host would,
 * on a song that the main screen composed.
 */
@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    private MainActivity main;

    @After
    public void restore() {
        MainActivity.midiEnabled = false;
        MainActivity.drawDrums = true;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    /** Composes a song and opens the editor on its second part (the first VERSE). */
    private EditActivity open() {
        main = AppTest.start();
        main.findViewById(R.id.generatebutton).performClick();
        AppTest.idle();
        Intent intent = new Intent(main, EditActivity.class)
                .putExtra("element", MainActivity.trackInfos.get(1).name)
                .putExtra("uielementid", "2");
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        AppTest.idle();
        return edit;
    }

    private static Button button(EditActivity edit, String text) {
        ViewGroup bar = (ViewGroup) edit.findViewById(R.id.back).getParent();
        // Looks the button up by its label among the children of the back button's parent layout,
        // and fails the test if none matches.
        for (int i = 0; i < bar.getChildCount(); i++) {
            View v = bar.getChildAt(i);
            if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
        }
        throw new AssertionError("no button " + text);
    }

    private static String token(String text, int step) {
        // Step is a 0-based index into the space-separated tokens, one token per step.
        return text.split(" ")[step];
    }

    /** Picks in a spinner the first item that differs from the current one. */
    private static String pickOther(Spinner spinner, String current) {
        // Starts at 1, skipping position 0, and passes over the current item, holds and pauses so
        // the pick is a real change; idling runs whatever the selection queued.
        for (int i = 1; i < spinner.getCount(); i++) {
            String item = spinner.getItemAtPosition(i).toString();
            if (!item.equals(current) && !item.equals("-") && !item.equals("P")) {
                spinner.setSelection(i);
                AppTest.idle();
                return item;
            }
        }
        throw new AssertionError("nothing else to pick");
    }

    @Test
    public void opensOnTheSectionsFirstPatternAndSaveWritesTheEditsBack() {
        EditActivity edit = open();
        ElementTrack section = edit.selectedSection;
        assertEquals(MainActivity.trackInfos.get(1).name, section.sectionType);
        Phrase pattern = (Phrase) section.phrases.get(0);
        // A chord copy ("system") plus harmony, vocal, guitar, bass and the ten drum tracks, each
        // with a row per step; drums are shown because drawDrums is on.
        assertEquals(15, EditActivity.allTracks.size());
        assertEquals(15, edit.notesLayout.getChildCount());
        // Every track has one row view per step of the pattern.
        for (InstrumentTrack track : EditActivity.allTracks) assertEquals(pattern.numSteps, track.rowViews.size());

        // Bass step lengths are recorded before editing and compared after save, which must leave
        // them unchanged.
        int[] stepLengths = new int[pattern.numSteps];
        for (int i = 0; i < stepLengths.length; i++) stepLengths[i] = pattern.bassTrack.notes.get(i).stepLength;
        String chord = pickOther(EditActivity.allTracks.get(0).rowViews.get(0).harmonySpinner,
                token(pattern.harmonyTrack.harmonyText, 0));
        String note = pickOther(pattern.vocalTrack.rowViews.get(0).melodySpinner, token(pattern.vocalTrack.melodyText, 0));
        int step = 0;
        while (pattern.kickTrack.notes.get(step).active) step++;
        // Clicking its checkbox turns that step on.
        pattern.kickTrack.rowViews.get(step).enabledCheckBox.performClick();

        edit.findViewById(R.id.save).performClick();

        // Save writes the picked chord and note back into the pattern's texts.
        assertEquals(chord, token(pattern.harmonyTrack.harmonyText, 0));
        assertEquals(note, token(pattern.vocalTrack.melodyText, 0));
        // The kick is the lowest bit of the step's number in drumsText, so 5 & 1 gives 1 and 4 & 1
        // gives 0.
        assertEquals(1, Integer.parseInt(token(pattern.harmonyTrack.drumsText, step)) & 1);
        for (int i = 0; i < stepLengths.length; i++) assertEquals(stepLengths[i], pattern.bassTrack.notes.get(i).stepLength);
        // The merged section that the export reads is rebuilt from the edited pattern.
        Phrase merged = (Phrase) section.result.get(0);
        assertEquals(chord, token(merged.harmonyTrack.harmonyText, 0));
        assertEquals(note, token(merged.vocalTrack.melodyText, 0));
        assertEquals(1, Integer.parseInt(token(merged.harmonyTrack.drumsText, step)) & 1);
        assertTrue(merged.kickTrack.notes.get(step).active);
    }

    @Test
    public void withDrumEditingOffDrumsGetNoRowsAndSaveLeavesThemAsTheyWere() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("drawdrums", false).commit();
        EditActivity edit = open();
        Phrase pattern = (Phrase) edit.selectedSection.phrases.get(0);
        String drums = pattern.harmonyTrack.drumsText;
        // the chord copy, harmony, vocal, guitar and bass
        assertEquals(5, edit.notesLayout.getChildCount());
        // Kick rows are not built at all when drum editing is off.
        assertTrue(pattern.kickTrack.rowViews.isEmpty());

        edit.findViewById(R.id.save).performClick();

        // Save leaves drumsText exactly as composed.
        assertEquals(drums, pattern.harmonyTrack.drumsText);
    }

    /** Opens the stand-in synth's port from the main screen's MIDI spinner, with MIDI out on. */
    private void connectMidi() {
        Spinner ports = main.findViewById(R.id.spinner);
        // Position 1 picks the first port after position 0. waitFor then allows 5 seconds for the
        // connection, and clearing drops anything sent so far.
        ports.setSelection(1);
        assertTrue(AppTest.waitFor(() -> main.midiConnected, 5000));
        MainActivity.midiEnabled = true;
        ShadowMidiInputPort.clear();
    }

    private static int noteOns() {
        int n = 0;
        // Counts note-on messages: status high nibble 0x90 on any channel with non-zero velocity,
        // since a velocity of 0 acts as a note-off. For example, 0x93 with velocity 100 counts,
        // but 0x90 with velocity 0 does not.
        for (byte[] m : ShadowMidiInputPort.sent()) if ((m[0] & 0xF0) == 0x90 && m[2] != 0) n++;
        return n;
    }

    /** Plays until the task ends by itself and returns the note-ons it sent. */
    private static int playToTheEnd(EditActivity edit) {
        ShadowMidiInputPort.clear();
        Button play = edit.findViewById(R.id.playsoundedit);
        play.performClick();
        // The button shows the stop label while playing, and the play label again once the task is
        // finished.
        assertEquals(MainActivity.stopLabel, play.getText().toString());
        // The task plays up to 20 passes and stops on its own; the wait allows 20 seconds.
        assertTrue(AppTest.waitFor(() -> edit.soundPlayTask.getStatus() == AsyncTask.Status.FINISHED, 20000));
        AppTest.idle();
        assertEquals(MainActivity.playLabel, play.getText().toString());
        return noteOns();
    }

    @Test
    public void playSoundPlaysThePatternAndStopEndsIt() {
        EditActivity edit = open();
        connectMidi();
        int full = playToTheEnd(edit);
        assertTrue(full > 0);

        Button play = edit.findViewById(R.id.playsoundedit);
        ShadowMidiInputPort.clear();
        // The second click stops playback right after it starts, so the task ends early with
        // stopped set and fewer note-ons than the full run.
        play.performClick();
        play.performClick();
        assertEquals(MainActivity.playLabel, play.getText().toString());
        assertTrue(AppTest.waitFor(() -> edit.soundPlayTask.getStatus() == AsyncTask.Status.FINISHED, 20000));
        assertTrue(edit.soundPlayTask.stopped);
        assertTrue(noteOns() < full);
    }

    @Test
    public void allInstrumentsOffSilencesThePatternAndOnBringsItBack() {
        EditActivity edit = open();
        connectMidi();
        // All off leaves zero note-ons over a whole run, and All on brings them back.
        button(edit, "All off").performClick();
        assertEquals(0, playToTheEnd(edit));
        button(edit, "All on").performClick();
        assertNotEquals(0, playToTheEnd(edit));
    }

    @Test
    public void selectAllChecksEveryTrackAndClearsThemAgain() {
        EditActivity edit = open();
        CheckBox all = edit.findViewById(R.id.checkbox_allselected);
        all.performClick();
        // Select-all sets both each track's checkbox and its selected flag; the second click
        // clears both.
        for (InstrumentTrack track : EditActivity.allTracks) assertTrue(track.trackRow.checkBox.isChecked() && track.trackRow.selected);
        all.performClick();
        for (InstrumentTrack track : EditActivity.allTracks) assertFalse(track.trackRow.checkBox.isChecked() || track.trackRow.selected);
    }

    @Test
    public void moveRightAndLeftScrollTheSteps() {
        EditActivity edit = open();
        HorizontalScrollView steps = edit.findViewById(R.id.scrollnotes);
        // Idling runs any scroll the click posted before the position is read.
        button(edit, ">").performClick();
        AppTest.idle();
        int right = steps.getScrollX();
        assertTrue(right > 0);
        button(edit, "<").performClick();
        AppTest.idle();
        assertTrue(steps.getScrollX() < right);
    }
}
