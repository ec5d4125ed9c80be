/*
 * Robolectric tests that drive the phrase editor over a song the main screen has just composed.
 * Each test starts the app, waits for sounds, taps generate and clears the recorded MIDI messages,
 * then opens the editor in one of two ways: from an Intent built by hand, or by clicking through
 * the row menu and phrase picker. Results are read from MIDI bytes recorded by
 * ShadowMidiInputPort, from toasts, dialogs and views, and from the tracks' step texts. The tests
 * overwrite MainActivity statics, and restore puts them back after each test.
 */
package com.minevan.songengineerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import com.minevan.mylibrary.PlayerJNI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import devicestandin.ShadowMidiInputPort;

/**
 * The phrase editor as the row menu opens it on a composed song: open, play and calibrate, edit
 * and save, recompose, clear and check, select, on/off, scroll, lyrics, preview, back, and the
 * sound helper's life cycle.
 */
@RunWith(RobolectricTestRunner.class)
public class EditPartActivityTest {

    /**
     * Set by composeSong; the SoundPool test replaces it with a second start of the app.
     */
    private MainActivity main;
    /**
     * JUnit builds a fresh instance for each test, so these snapshots are taken before composeSong
     * runs and hold the values restore writes back.
     */
    private final boolean midiEnabled = MainActivity.midiEnabled;
    private final int tempo = MainActivity.tempo;
    private final PlayerJNI audioEngine = MainActivity.audioEngine;
    private final boolean soundsLoaded = MainActivity.soundsLoaded;

    @Before
    public void composeSong() {
        main = AppTest.start();
        // Accepts either sound route, engine samples or SoundPool sounds, and fails the test if
        // neither is ready within 20 s.
        assertTrue(AppTest.waitFor(() -> MainActivity.samplesLoaded || MainActivity.soundsLoaded, 20000));
        main.findViewById(R.id.generatebutton).performClick();
        AppTest.idle();
        // Drops the messages sent during start-up and composing, so that noteOns and held only see
        // what the test itself plays.
        ShadowMidiInputPort.clear();
    }

    @After
    public void restore() {
        MainActivity.midiEnabled = midiEnabled;
        MainActivity.tempo = tempo;
        MainActivity.audioEngine = audioEngine;
        MainActivity.soundsLoaded = soundsLoaded;
        // This flag is reset to false rather than taken from a snapshot.
        MainActivity.useSoundPool = false;
    }

    // ---- 13. Open

    @Test
    public void rowMenuOpensThePhraseWithItsTracksStepsAndLyrics() {
        // Index 1 is the second row; the title assertion below shows the default song has a verse
        // there.
        ElementTrack verse = MainActivity.song.sections.get(1);
        Phrase phrase = (Phrase) verse.phrases.get(1);
        String vocal = phrase.vocalTrack.melodyText, chords = phrase.harmonyTrack.melodyText;
        String lane = phrase.harmonyTrack.harmonyText, drums = phrase.harmonyTrack.drumsText;

        EditPartActivity edit = openFromRowMenu(1, 1);

        assertEquals("Song Engineer - Edit VERSE", edit.getTitle().toString());
        // The editor works on its own Phrase, not on the object the song holds.
        assertNotSame(phrase, edit.part);
        List<InstrumentTrack> tracks = EditPartActivity.instruments;
        // The shared instruments list starts with the system lane at 0, piano harmony at 1 and
        // vocal at 2; the phrase's drum tracks begin at index 5.
        assertEquals("system", tracks.get(0).partKind);
        assertSame(edit.part.harmonyTrack, tracks.get(1));
        assertSame(edit.part.vocalTrack, tracks.get(2));
        assertEquals(5 + edit.part.tracks.size(), tracks.size());
        // one TrackRow per track in the fixed column, one row of steps per track beside it
        assertEquals(tracks.size(), edit.topLayout.getChildCount());
        assertEquals(tracks.size(), edit.bottomLayout.getChildCount());
        assertEquals("PIANO", ((TextView) tracks.get(1).trackRow.findViewById(R.id.trackNameView)).getText().toString());
        assertEquals("VOCAL", ((TextView) tracks.get(2).trackRow.findViewById(R.id.trackNameView)).getText().toString());
        // Every track, the system lane included, has one row view per step of the phrase.
        for (InstrumentTrack t : tracks) assertEquals(phrase.numSteps, t.rowViews.size());

        String[] notes = vocal.split(" "), chordSteps = chords.split(" "), laneSteps = lane.split(" ");
        String[] masks = drums.split(" ");
        for (int i = 0; i < phrase.numSteps; i++) {
            assertEquals(notes[i], tracks.get(2).rowViews.get(i).melodySpinner.getSelectedItem());
            assertEquals(chordSteps[i], tracks.get(1).rowViews.get(i).harmonySpinner.getSelectedItem());
            assertEquals(laneSteps[i], tracks.get(0).rowViews.get(i).harmonySpinner.getSelectedItem());
            // the first drum track reads the lowest bit of the step's mask
            int mask = Integer.parseInt(masks[i]);
            for (int d = 0; d < edit.part.tracks.size(); d++) {
                assertEquals(((mask >> d) & 1) == 1, tracks.get(5 + d).rowViews.get(i).enabledCheckBox.isChecked());
            }
        }
        // opening leaves the song's phrase and the copy's texts as they were
        assertSame(phrase, verse.phrases.get(1));
        assertEquals(vocal, edit.part.vocalTrack.melodyText);
        assertEquals(chords, edit.part.harmonyTrack.melodyText);
        assertEquals(edit.part.vocalTrack.lyricsLines, ((TextView) edit.findViewById(R.id.lyrics_text)).getText().toString());
    }

    // ---- 14. Play, stop, calibrate

    @Test
    public void theEditorOverThePausedMainScreenPlaysThePhraseInTheEngine() {
        // Synchronized because play is called from the playback thread while the test thread reads
        // the list.
        List<Integer> played = Collections.synchronizedList(new ArrayList<>());
        MainActivity.audioEngine = new PlayerJNI(main, 2, 1) {
            // Slots are recorded only while the engine is started, so a play that reaches a
            // stopped engine does not count.
            boolean running = true;

            @Override
            public int startNative() {
                running = true;
                return super.startNative();
            }

            @Override
            public int stopNative() {
                running = false;
                return super.stopNative();
            }

            @Override
            public void play(int slot) {
                if (running) played.add(slot);
                super.play(slot);
            }
        };
        EditPartActivity edit = openFromRowMenu(1, 0);
        edit.findViewById(R.id.playPartButton).performClick();
        // The wait does not idle, so the loop's UI progress stays queued; a slot must still arrive
        // in the engine while the main screen is paused.
        waitWithoutIdle(() -> !played.isEmpty());
        edit.findViewById(R.id.playPartButton).performClick();
        // The second press stops the loop, and the background task must report that it is no
        // longer running within 5 s.
        assertTrue(AppTest.waitFor(() -> !edit.playback.running, 5000));
    }

    @Test
    public void playPlaysTheLoopHighlightsTheStepAndStopsOnTheSecondPress() {
        // this run loaded the engine, no SoundPool
        MainActivity.soundsLoaded = false;
        EditPartActivity edit = open(1, 0);
        connectMidi();
        Button play = edit.findViewById(R.id.playPartButton);
        InstrumentTrack vocal = edit.part.vocalTrack;

        play.performClick();
        // While the loop runs, the button shows the pause caption.
        assertEquals(MainActivity.pauseLabel, play.getText().toString());
        // the samples are loaded into the engine: no warning
        assertFalse(ShadowToast.showedToast("Not all the sounds are loaded yet!"));
        // Keeps the task object so its flags can be checked after it has stopped.
        PlaybackTask task = edit.playback;
        // the loop sends the vocal row's notes on the vocal channel
        waitWithoutIdle(() -> !noteOns(MainActivity.vocalChannel).isEmpty());
        play.performClick();
        assertEquals(MainActivity.playLabel, play.getText().toString());
        assertTrue(AppTest.waitFor(() -> !task.running, 5000));
        // A stop from the button sets cancelled, which tells it apart from a loop that ran all its
        // passes.
        assertTrue(task.cancelled);
        // The first vocal note-on is the track's first non-rest note, mapped to a MIDI number by
        // the song.
        assertEquals(song(firstNote(vocal)), (int) noteOns(MainActivity.vocalChannel).get(0));
        // stopped long before its 20 passes
        assertTrue(noteOns(MainActivity.vocalChannel).size() < 20 * notesIn(vocal));
        // no note is left sounding on the MIDI port
        assertEquals(Collections.emptySet(), held(MainActivity.vocalChannel));
        // the step the loop reached is red on every track
        int red = -1;
        // Keeps the last red step found; the loop below then requires that same step to be red on
        // every track.
        for (int i = 0; i < vocal.rowViews.size(); i++) if (color(vocal.rowViews.get(i)) == Color.RED) red = i;
        assertTrue(red >= 0);
        for (InstrumentTrack t : EditPartActivity.instruments) assertEquals(Color.RED, color(t.rowViews.get(red)));
    }

    @Test
    public void withSoundPoolsTheLoopPlaysEachTrackFromItsPool() {
        // The app is started again so that sounds load into SoundPools instead of the engine.
        MainActivity.useSoundPool = true;
        main = AppTest.start();
        // Uses a drum sound by name as the sign that the pools have loaded.
        assertTrue(AppTest.waitFor(() -> MainActivity.drumSounds.containsKey("ride"), 20000));
        main.findViewById(R.id.generatebutton).performClick();
        AppTest.idle();
        EditPartActivity edit = open(1, 0);
        String note = firstNote(edit.part.vocalTrack);

        edit.findViewById(R.id.playPartButton).performClick();
        assertTrue(AppTest.waitFor(() -> !edit.playback.running, 10000));

        // Builds the raw resource name from the note, for example "C#4" becomes "cs4_" followed by
        // the melody instrument.
        int sample = main.getResources().getIdentifier(note.toLowerCase().replace("#", "s") + "_" + MainActivity.melodyInstrument,
                "raw", main.getPackageName());
        // The SoundPool shadow records which resource ids were played; the poll allows 2 s for the
        // loop thread.
        assertTrue(AppTest.waitFor(() -> shadowOf(MainActivity.vocalSoundPool).wasResourcePlayed(sample), 2000));
        assertSame(MainActivity.vocalSoundPool, edit.part.vocalTrack.soundPool);
    }

    @Test
    public void calibrateMeasuresSavesAndTheEditorReadsTheTiming() {
        // Under Robolectric SystemClock.sleep moves a fake clock and returns at once; at a tempo
        // whose step lasts 0 ms the overshoot measured is the loop's own real time.
        MainActivity.tempo = 1000000;
        EditPartActivity edit = open(1, 0);

        tap(edit, "Calibrate");
        // Calibration finishes when its flag clears and the loop has stopped.
        assertTrue(AppTest.waitFor(() -> !EditPartActivity.calibrateEdit && !edit.playback.running, 10000));
        AppTest.idle();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Calibration finished. Timing correction set to "
                + EditPartActivity.timingCorrectionMs + "ms"));
        // the "calibrate" message stops the loop
        assertEquals(MainActivity.playLabel, ((Button) edit.findViewById(R.id.playPartButton)).getText().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(edit);
        // After a calibration the stored flag is false, so a later open does not calibrate again.
        assertFalse(prefs.getBoolean("calibrateedit", true));
        assertEquals(String.valueOf(EditPartActivity.timingCorrectionMs), prefs.getString("timingcorrectionedit2", null));
        // the editor reads the correction back under the key it was saved under
        int measured = EditPartActivity.timingCorrectionMs;
        // A value of -1 proves that the reopened editor reads the correction from preferences and
        // does not keep the old static.
        EditPartActivity.timingCorrectionMs = -1;
        open(1, 0);
        assertEquals(measured, EditPartActivity.timingCorrectionMs);
    }

    // ---- 15. Edit steps and save

    @Test
    public void stepSpinnersAndCheckboxesChangeTheTrackTexts() {
        EditPartActivity edit = open(1, 0);
        InstrumentTrack vocal = edit.part.vocalTrack, piano = edit.part.harmonyTrack;
        InstrumentTrack lane = EditPartActivity.instruments.get(0);

        // Picks a note other than the current one so that the change shows in the text.
        String note = otherOption(vocal.rowViews.get(2), vocal.melodyText.split(" ")[2]);
        select(vocal.rowViews.get(2).melodySpinner, note);
        assertEquals(note, vocal.melodyText.split(" ")[2]);

        // select throws if "F#m7" is not among the spinner's items.
        select(piano.rowViews.get(1).harmonySpinner, "F#m7");
        assertEquals("F#m7", piano.melodyText.split(" ")[1]);

        // the system row edits the phrase's chord lane
        select(lane.rowViews.get(3).harmonySpinner, "A7");
        assertEquals("A7", edit.part.harmonyTrack.harmonyText.split(" ")[3]);

        // The click must leave step 4 active and put "1" at position 4 of checkedText.
        vocal.rowViews.get(4).enabledCheckBox.performClick();
        assertTrue(vocal.notes.get(4).active);
        assertEquals("1", vocal.checkedText.split(" ")[4]);
        InstrumentTrack kick = (InstrumentTrack) edit.part.tracks.get(0);
        // The kick step may start either on or off, so the test checks for a toggle, not a fixed
        // state.
        boolean was = kick.notes.get(0).active;
        kick.rowViews.get(0).enabledCheckBox.performClick();
        assertEquals(!was, kick.notes.get(0).active);
    }

    @Test
    public void savedEditReachesTheSongAndIsPlayedWithIt() {
        // Row 0, phrase 0: the intro's first phrase, which the song plays first.
        EditPartActivity edit = open(0, 0);
        ElementTrack intro = MainActivity.song.sections.get(0);
        InstrumentTrack vocal = edit.part.vocalTrack;
        String note = otherOption(vocal.rowViews.get(0), vocal.melodyText.split(" ")[0]);
        select(vocal.rowViews.get(0).melodySpinner, note);

        edit.findViewById(R.id.savePartButton).performClick();

        assertEquals("INTRO is saved.", ShadowToast.getTextOfLatestToast());
        // a later edit, closed without another save, stays out of the song
        select(vocal.rowViews.get(0).melodySpinner, otherOption(vocal.rowViews.get(0), note));
        edit.findViewById(R.id.closePartButton).performClick();
        // The song still holds the note that was saved.
        assertEquals(note, ((Phrase) intro.phrases.get(0)).vocalTrack.melodyText.split(" ")[0]);
        // the whole song, from its first part, starts with the edited note
        connectMidi();
        main.findViewById(R.id.playbutton).performClick();
        assertTrue(AppTest.waitFor(() -> !noteOns(MainActivity.vocalChannel).isEmpty(), 5000));
        main.findViewById(R.id.playbutton).performClick();
        // The wait's result is not asserted; it only lets the song loop stop before the test ends.
        AppTest.waitFor(() -> !main.songPlayback.running, 5000);
        // The song's first vocal note-on is the note saved into the intro.
        assertEquals(song(note), (int) noteOns(MainActivity.vocalChannel).get(0));
    }

    @Test
    public void aSavedNoteAndDrumStepReachTheExportAndTheReopenedPhrase() throws Exception {
        // Baseline export, taken before the edit, for the drum count comparison.
        ExportLoadTest.Smf before = exported();
        EditPartActivity edit = openFromRowMenu(0, 0);
        InstrumentTrack vocal = edit.part.vocalTrack, kick = (InstrumentTrack) edit.part.tracks.get(0);
        String note = otherOption(vocal.rowViews.get(0), firstNote(vocal));
        select(vocal.rowViews.get(0).melodySpinner, note);
        int step = 0;
        while (kick.rowViews.get(step).enabledCheckBox.isChecked()) step++;
        kick.rowViews.get(step).enabledCheckBox.performClick();
        edit.findViewById(R.id.savePartButton).performClick();

        ExportLoadTest.Smf after = exported();
        // Channel 2 carries the lead (vocal) notes, and its first note-on comes from the intro's
        // first step.
        assertEquals(song(note), (int) after.notesOn.get(2).get(0));
        // Channel 9 carries the drums; switching on one more kick step adds at least one kick note
        // to the export.
        assertTrue(Collections.frequency(after.notesOn.get(9), MainActivity.kickNote) > Collections.frequency(before.notesOn.get(9), MainActivity.kickNote));
        EditPartActivity again = openFromRowMenu(0, 0);
        assertEquals(note, again.part.vocalTrack.rowViews.get(0).melodySpinner.getSelectedItem());
        assertTrue(((InstrumentTrack) again.part.tracks.get(0)).rowViews.get(step).enabledCheckBox.isChecked());
    }

    // ---- 16. Recompose

    @Test
    public void composeRecomposesTheSelectedMelodyTrackAfterItsConfirmation() {
        EditPartActivity edit = open(1, 0);
        InstrumentTrack vocal = edit.part.vocalTrack, bass = edit.part.bassTrack;
        String vocalBefore = vocal.melodyText, bassBefore = bass.melodyText;

        // The row's checkbox selects this track for Compose.
        vocal.trackRow.checkBox.performClick();
        tap(edit, "Compose");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to compose:\nVOCAL", shadowOf(dialog).getMessage().toString());
        // Nothing is composed until the dialog's positive button is pressed.
        confirm();

        assertNotEquals(vocalBefore, vocal.melodyText);
        assertEquals(bassBefore, bass.melodyText);
        for (int i = 0; i < vocal.notes.size(); i++) {
            // Each step's row view shows the token the recomposed note holds.
            assertEquals(vocal.notes.get(i).token, vocal.rowViews.get(i).selectedMelody);
        }
    }

    @Test
    public void composeDrumsRecomposesTheSelectedDrumsAfterItsConfirmation() {
        EditPartActivity edit = open(1, 0);
        // Clearing first means any active kick steps after composing come from the compose itself.
        tap(edit, "Clear drums");
        InstrumentTrack kick = (InstrumentTrack) edit.part.tracks.get(0);
        InstrumentTrack snare = (InstrumentTrack) edit.part.tracks.get(1);

        kick.trackRow.checkBox.performClick();
        tap(edit, "Compose drums");
        assertEquals("Do you want to compose:\nKICK", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();

        assertTrue(activeSteps(kick) > 0);
        // The unselected snare stays empty.
        assertEquals(0, activeSteps(snare));
        for (int i = 0; i < kick.notes.size(); i++) {
            assertEquals(kick.notes.get(i).active, kick.rowViews.get(i).enabledCheckBox.isChecked());
        }

        // with no drum selected, all drums of the phrase are composed again
        kick.trackRow.checkBox.performClick();
        tap(edit, "Clear drums");
        tap(edit, "Compose drums");
        confirm();
        assertTrue(activeSteps(kick) > 0);
        // The snare's checkboxes agree with its active steps, whatever number were composed.
        assertEquals(activeSteps(snare), checkedRows(snare));
    }

    // ---- 17. Clear, check, select, on/off, scroll, lyrics, preview, back

    @Test
    public void clearAllFromTheMenuEmptiesEveryTrack() {
        EditPartActivity edit = open(1, 0);
        shadowOf(edit).clickMenuItem(R.id.menu_all_instuments_clear);
        confirm();

        for (InstrumentTrack t : EditPartActivity.instruments) {
            // Rows without an enabled checkbox (null) count as unchecked.
            for (PartRowView row : t.rowViews) assertFalse(row.enabledCheckBox != null && row.enabledCheckBox.isChecked());
            if (t.partKind.equals("melody") || t.partKind.equals("harmony")) {
                // A cleared melody or harmony text is one "-" per step; four steps give "- - - -".
                // The instrument name is the failure message.
                assertEquals(t.instrumentName, String.join(" ", Collections.nCopies(t.notes.size(), "-")), t.melodyText);
            }
            if (t.partKind.equals("drums")) assertEquals(0, activeSteps(t));
        }
    }

    @Test
    public void clearSelectedClearsOnlyTheSelectedTracks() {
        EditPartActivity edit = open(1, 0);
        InstrumentTrack vocal = edit.part.vocalTrack, bass = edit.part.bassTrack;
        String bassBefore = bass.melodyText;

        // With nothing selected, the action shows only a toast and no dialog.
        tap(edit, "Clear selected");
        assertEquals("No instrument is selected. Select instrument first.", ShadowToast.getTextOfLatestToast());

        vocal.trackRow.checkBox.performClick();
        shadowOf(edit).clickMenuItem(R.id.menu_clear_selected_instruments);
        // The dialog lists the selected tracks by lowercase name, one per line.
        assertEquals("Do you want to clear selected instruments?\nvocal\n",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();

        assertEquals(String.join(" ", Collections.nCopies(vocal.notes.size(), "-")), vocal.melodyText);
        assertEquals(bassBefore, bass.melodyText);
    }

    @Test
    public void checkAndUncheckBeatsFollowTheNotes() {
        EditPartActivity edit = open(1, 0);
        InstrumentTrack vocal = edit.part.vocalTrack, piano = edit.part.harmonyTrack;

        vocal.trackRow.checkBox.performClick();
        piano.trackRow.checkBox.performClick();
        shadowOf(edit).clickMenuItem(R.id.menu_check_notes);
        confirm();
        for (InstrumentTrack t : new InstrumentTrack[]{vocal, piano}) {
            String[] steps = t.melodyText.split(" ");
            for (int i = 0; i < steps.length; i++) {
                // Rests "-" and pauses "P" stay unchecked; every other token is a note and gets
                // checked.
                boolean note = !steps[i].equals("-") && !steps[i].equals("P");
                assertEquals(note, t.rowViews.get(i).enabledCheckBox.isChecked());
                assertEquals(note, t.notes.get(i).active);
            }
        }
        // a track not selected is left as it was
        assertEquals(0, checkedRows(edit.part.bassTrack));

        // Beats off takes effect without a confirmation dialog.
        shadowOf(edit).clickMenuItem(R.id.menu_beats_off_part);
        assertEquals(0, checkedRows(vocal));
        assertEquals(0, checkedRows(piano));
        assertEquals(0, activeSteps(vocal));
    }

    @Test
    public void selectAllAndAllOffSilenceTheLoopAndAllOnBringsItBack() {
        EditPartActivity edit = open(1, 0);
        CheckBox all = edit.findViewById(R.id.checkAllPart);
        // The first click selects every track row and the second click deselects them all.
        all.performClick();
        for (InstrumentTrack t : EditPartActivity.instruments) assertTrue(t.trackRow.selected && t.trackRow.checkBox.isChecked());
        all.performClick();
        for (InstrumentTrack t : EditPartActivity.instruments) assertFalse(t.trackRow.selected || t.trackRow.checkBox.isChecked());

        connectMidi();
        // All off sets each track's toggle to OFF, so the loop sends nothing on the vocal or drum
        // channel.
        tap(edit, "All off");
        assertEquals("OFF", edit.part.vocalTrack.trackRow.toggleButton.getText().toString());
        edit.findViewById(R.id.playPartButton).performClick();
        assertTrue(AppTest.waitFor(() -> !edit.playback.running, 10000));
        assertTrue(noteOns(MainActivity.vocalChannel).isEmpty());
        assertTrue(noteOns(MainActivity.drumChannel).isEmpty());

        tap(edit, "All on");
        assertTrue(edit.part.vocalTrack.trackRow.on);
        edit.findViewById(R.id.playPartButton).performClick();
        waitWithoutIdle(() -> !noteOns(MainActivity.vocalChannel).isEmpty());
        edit.findViewById(R.id.playPartButton).performClick();
        // The wait only gives the loop time to stop and is not asserted.
        AppTest.waitFor(() -> !edit.playback.running, 5000);
    }

    @Test
    public void arrowsScrollTheStepsRightAndBack() {
        EditPartActivity edit = open(1, 0);
        HorizontalScrollView steps = edit.findViewById(R.id.horizontal_scroll_view);
        // The right arrow scrolls the step view; idling lets the scroll be applied.
        tap(edit, ">");
        AppTest.idle();
        assertTrue(steps.getScrollX() > 0);
        tap(edit, "<");
        AppTest.idle();
        assertEquals(0, steps.getScrollX());
    }

    @Test
    public void lyricsButtonShowsTheVocalLyrics() {
        EditPartActivity edit = open(1, 0);
        InstrumentTrack vocal = edit.part.vocalTrack;
        // lines as a project's vocal track holds them
        vocal.lyricsLines = "First line\nsecond line";
        // Set so the test can show that Lyrics resets the first row's flag and text.
        vocal.rowViews.get(0).flagR = true;

        tap(edit, "Lyrics");

        assertEquals("First line\nsecond line", ((TextView) edit.findViewById(R.id.lyrics_text)).getText().toString());
        assertFalse(vocal.rowViews.get(0).flagR);
        assertEquals("-", vocal.rowViews.get(0).textS);
    }

    @Test
    public void tappingATrackNamePlaysItsSound() {
        List<Integer> played = new ArrayList<>();
        MainActivity.audioEngine = new PlayerJNI(main, 2, 1) {
            @Override
            public void play(int slot) {
                played.add(slot);
                super.play(slot);
            }
        };
        EditPartActivity edit = open(1, 0);

        edit.part.vocalTrack.trackRow.findViewById(R.id.trackNameView).performClick();
        // The tap plays the vocal sound slot for A4, once and nothing else.
        assertEquals(Collections.singletonList(MainActivity.vocalSoundIds.get("A4")), played);
    }

    @Test
    public void backReturnsToTheSong() {
        EditPartActivity edit = open(1, 0);
        edit.findViewById(R.id.closePartButton).performClick();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void leavingStopsTheLoopAndTheSoundHelperFollowsTheLifeCycle() {
        // The controller is kept so the test can drive pause, stop and destroy itself.
        ActivityController<EditPartActivity> controller = Robolectric.buildActivity(EditPartActivity.class, intent(1, 0)).setup();
        EditPartActivity edit = controller.get();
        AppTest.idle();
        assertNotNull(edit.soundHelper);
        assertSame(edit, edit.soundHelper.activity);
        edit.findViewById(R.id.playPartButton).performClick();
        PlaybackTask task = edit.playback;

        // Pausing the editor cancels the loop and puts the play caption back.
        controller.pause();
        assertTrue(task.cancelled);
        assertEquals(MainActivity.playLabel, ((Button) edit.findViewById(R.id.playPartButton)).getText().toString());
        assertTrue(AppTest.waitFor(() -> !task.running, 5000));
        controller.resume().pause().stop().destroy();
        // After destroy the sound helper no longer holds the activity.
        assertNull(edit.soundHelper.activity);
    }


    // ---- helpers

    /** The Intent PhraseSelectListener builds for a row and a phrase of it. */
    private Intent intent(int row, int phrase) {
        Intent intent = new Intent(main, EditPartActivity.class);
        // The row's name, its 1-based id as a string, and the phrase's name and 0-based index.
        intent.putExtra("element", MainActivity.trackInfos.get(row).name);
        intent.putExtra("uielementid", String.valueOf(row + 1));
        intent.putExtra("part", ((Phrase) MainActivity.song.sections.get(row).phrases.get(phrase)).name);
        intent.putExtra("partid", phrase);
        return intent;
    }

    private EditPartActivity open(int row, int phrase) {
        // setup runs create, start and resume; idling runs anything those posted.
        EditPartActivity edit = Robolectric.buildActivity(EditPartActivity.class, intent(row, phrase)).setup().get();
        AppTest.idle();
        return edit;
    }

    /** Row ☰, "edit", then the phrase in the picker, as the user does. */
    private EditPartActivity openFromRowMenu(int row, int phrase) {
        // The row's ☰ button opens a popup menu, and the test clicks its edit entry.
        main.partListView.getChildAt(row).findViewById(R.id.burgerMenu).performClick();
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == R.id.edit_element) {
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
            }
        }
        AppTest.idle();
        // The picker lists the row's phrases, so the item index is the phrase index.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(phrase);
        // Robolectric records the started Intent without launching the activity, so the editor is
        // built from it here.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EditPartActivity.class.getName(), intent.getComponent().getClassName());
        // Android pauses the main screen before the editor comes up.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        EditPartActivity edit = Robolectric.buildActivity(EditPartActivity.class, intent).setup().get();
        AppTest.idle();
        return edit;
    }

    /** Taps the editor's button with this caption. */
    private static void tap(EditPartActivity edit, String caption) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the caption, ignoring case, so
        // "Compose" would also find "Compose drums"; the exact comparison below picks the right
        // button.
        edit.getWindow().getDecorView().findViewsWithText(found, caption, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v instanceof Button && ((Button) v).getText().toString().equals(caption)) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + caption);
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTest.idle();
    }

    private static void select(android.widget.Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(item)) {
                // Idling lets the spinner's selection listener run and update the track text.
                spinner.setSelection(i);
                AppTest.idle();
                return;
            }
        }
        throw new AssertionError(item + " is not offered");
    }

    /** A note the row offers, other than the one it holds, "-" and "P". */
    private static String otherOption(PartRowView row, String current) {
        // Only the row's filtered options are tried, so the note returned is one the spinner
        // offers.
        for (Object o : row.filteredOptions) {
            if (!o.equals(current) && !o.equals("-") && !o.equals("P")) return (String) o;
        }
        throw new AssertionError("no other note");
    }

    /** Exports the song through the main screen and reads the .mid, which it then deletes. */
    private ExportLoadTest.Smf exported() throws Exception {
        ExportLoadTest.export(main);
        File mid = ExportLoadTest.only(".mid");
        ExportLoadTest.Smf smf = new ExportLoadTest.Smf(Files.readAllBytes(mid.toPath()));
        // The file is deleted so the next call to only(".mid") finds a single file.
        assertTrue(mid.delete());
        return smf;
    }

    private void connectMidi() {
        // Item 1 of the output spinner connects a port; the test waits for the main screen's
        // connected flag before turning MIDI on.
        MainActivity.midiOutput.spinner.setSelection(1);
        assertTrue(AppTest.waitFor(() -> main.midiConnected, 5000));
        MainActivity.midiEnabled = true;
        // Drops the messages sent while connecting.
        ShadowMidiInputPort.clear();
    }

    /** Note numbers of the note-ons sent on a channel, in order. */
    private static List<Integer> noteOns(int channel) {
        List<Integer> notes = new ArrayList<>();
        for (byte[] m : ShadowMidiInputPort.sent()) {
            // For example, bytes 0x92 60 100 are a note-on for note 60 on channel 2; a note-on
            // with velocity 0 counts as a note-off and is skipped.
            if ((m[0] & 0xF0) == 0x90 && (m[0] & 0x0F) == channel && m[2] != 0) notes.add((int) m[1]);
        }
        return notes;
    }

    /** Notes switched on and not off again on a channel. */
    private static Set<Integer> held(int channel) {
        Set<Integer> on = new HashSet<>();
        for (byte[] m : ShadowMidiInputPort.sent()) {
            if ((m[0] & 0x0F) != channel) continue;
            if ((m[0] & 0xF0) == 0x90 && m[2] != 0) on.add((int) m[1]);
            else if ((m[0] & 0xF0) == 0x80 || (m[0] & 0xF0) == 0x90) on.remove((int) m[1]);
        }
        return on;
    }

    private static int song(String note) {
        return MainActivity.song.noteToMidi(note);
    }

    private static String firstNote(InstrumentTrack t) {
        for (PartRowView row : t.rowViews) {
            if (!row.selectedMelody.equals("-") && !row.selectedMelody.equals("P")) return row.selectedMelody;
        }
        throw new AssertionError("no note");
    }

    private static int notesIn(InstrumentTrack t) {
        int n = 0;
        for (PartRowView row : t.rowViews) if (!row.selectedMelody.equals("-") && !row.selectedMelody.equals("P")) n++;
        return n;
    }

    private static int activeSteps(InstrumentTrack t) {
        int n = 0;
        for (Bar b : t.notes) if (b.active) n++;
        return n;
    }

    private static int checkedRows(InstrumentTrack t) {
        int n = 0;
        for (PartRowView row : t.rowViews) if (row.enabledCheckBox != null && row.enabledCheckBox.isChecked()) n++;
        return n;
    }

    private static int color(View v) {
        // The cast assumes the step view's background is a plain color.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /** Polls without running the main thread's queue, so the loop's progress stays queued. */
    private static void waitWithoutIdle(java.util.function.BooleanSupplier condition) {
        // Fails the test after 5 s; Thread.yield lets the playback thread run between checks.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.yield();
        }
    }
}
