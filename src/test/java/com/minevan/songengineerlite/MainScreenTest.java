/*
 * Robolectric tests that drive MainActivity through its buttons, row menus, options menu, spinners
 * and dialogs, and then check its static state (song, trackInfos, partAdapter, playingSection)
 * together with what the recording Engine saw. Before each test, start puts a fresh Engine into
 * MainActivity.audioEngine, starts the activity and waits for the samples to load. After each
 * test, restore puts the engine and the changed static flags back, because these statics outlive
 * the activity. Tests that check the screen during playback set engine.hold so the playing thread
 * waits inside a trigger. They then clear hold and wait for the controller's running flag to fall.
 */
package com.minevan.songengineerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.minevan.mylibrary.PlayerJNI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.LinkedHashSet;
import java.util.function.BooleanSupplier;

/**
 * The main screen's jobs from the app's start: the parts list, compose, play and stop, the row
 * menu (play a part alone, play from a part, remove, edit), melody hunt, the row spinners, and
 * the regenerate and recompose tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The native engine, watched at its Java side: every triggered slot with the part and the song
     * playing then. While hold answers true, a trigger keeps the playing thread waiting, as a step
     * takes its time on a device; SystemClock.sleep takes none under Robolectric.
     */
    static class Engine extends PlayerJNI {
        /**
         * Each trigger appends MainActivity.playingSection here from the playing thread while the
         * test thread reads the list, hence the synchronized list; a part played alone records -1.
         */
        final List<Integer> parts = Collections.synchronizedList(new ArrayList<Integer>());
        /**
         * The song object at each trigger; the loop test removes duplicates in order to count the
         * distinct songs played.
         */
        final List<SongExporter> songs = Collections.synchronizedList(new ArrayList<SongExporter>());
        /**
         * Volatile so the playing thread sees each new supplier the test thread sets; null means a
         * trigger returns at once.
         */
        volatile BooleanSupplier hold;

        Engine() {
            super(RuntimeEnvironment.getApplication(), 2, 1);
        }

        @Override
        public void play(int slot) {
            // Recorded before the trigger runs, so the values are those current when the step
            // sounded.
            parts.add(MainActivity.playingSection);
            songs.add(MainActivity.song);
            super.play(slot);
            boolean interrupted = false;
            // hold is read again on each turn, so setting it to null or to a supplier that turns
            // false frees the waiting thread within about a millisecond.
            for (BooleanSupplier h = hold; h != null && h.getAsBoolean(); h = hold) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // An interrupt does not end the wait; it is only remembered, so only hold
                    // decides when the trigger returns.
                    interrupted = true;
                }
            }
            // The interrupt flag is set again so the playback code after the trigger still sees
            // the interrupt it was sent.
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /**
     * Captured when the test instance is built, before start replaces it, so restore can put the
     * previous engine back.
     */
    private final PlayerJNI engineBefore = MainActivity.audioEngine;
    private Engine engine;
    private MainActivity main;

    @Before
    public void start() {
        engine = new Engine();
        // Installed before the activity starts, so the screen under test plays through the
        // recording engine.
        MainActivity.audioEngine = engine;
        main = AppTest.start();
        // Fails the test if the samples are not loaded within 20000 ms.
        assertTrue(AppTest.waitFor(() -> MainActivity.samplesLoaded, 20000));
        // Clears toasts from start-up, so later checks of the latest toast only see toasts this
        // test caused.
        ShadowToast.reset();
    }

    @After
    public void restore() {
        // Frees any held trigger first, so a playback thread that is still running can finish
        // after the test.
        engine.hold = null;
        MainActivity.audioEngine = engineBefore;
        // Reset to the values each test expects at start, because these statics persist across
        // activity instances.
        MainActivity.loopPlayback = false;
        MainActivity.loopsLeft = 3;
        MainActivity.calibrating = false;
        MainActivity.timingCorrection = 0;
        MainActivity.tempo = 120;
        MainActivity.useSoundPool = false;
    }

    private void compose() {
        // idle runs the work the click posted, so the song and its toast exist before the caller
        // asserts.
        main.findViewById(R.id.generatebutton).performClick();
        AppTest.idle();
    }

    private static List<String> rowNames() {
        List<String> names = new ArrayList<>();
        // Row names in list order, in upper case such as "VERSE", as the tests compare them.
        for (TrackInfo t : MainActivity.trackInfos) names.add(t.name);
        return names;
    }

    /** Scrolls the parts list to the row and returns the row's view once laid out. */
    private View row(int position) {
        ListView list = main.findViewById(R.id.partListView);
        list.setSelection(position);
        AppTest.idle();
        // getChildAt counts only the visible children, hence the subtraction: position 5 with
        // first visible position 3 gives child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Opens the row's menu and taps the item; returns the title the item showed. */
    private String menu(int position, int itemId) {
        row(position).findViewById(R.id.burgerMenu).performClick();
        // The row's burger button opens a popup whose content view is a ListView of MenuItems.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) items.getAdapter().getItem(i);
            if (item.getItemId() == itemId) {
                // Clicks with the adapter's own item id, as a tap would; idle then lets any dialog
                // or playback it starts get going.
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
                AppTest.idle();
                // The title is the one the popup was built with, so it shows the item's label at
                // the time the menu was opened, such as the stop label during playback.
                return item.getTitle().toString();
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    /** Taps the item of the options menu as the overflow does; returns whether it shows checked. */
    private boolean option(int itemId) {
        // A fresh menu each call; the checked state comes from the activity's handling of the
        // selection, so true means the option is now on and a second call turns it off.
        Menu menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(itemId);
        main.onOptionsItemSelected(item);
        AppTest.idle();
        return item.isChecked();
    }

    /** Picks the item in one of the row's spinners, as a tap on it does. */
    private void pick(int position, int spinnerId, String item) {
        Spinner spinner = row(position).findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are matched by their shown text, and idle lets the spinner's selection
            // listener run.
            if (spinner.getItemAtPosition(i).toString().equals(item)) {
                spinner.setSelection(i);
                AppTest.idle();
                return;
            }
        }
        // Fails if the spinner offers no such item.
        throw new AssertionError("no " + item);
    }

    private static String shown(View row, int spinnerId) {
        return ((Spinner) row.findViewById(spinnerId)).getSelectedItem().toString();
    }

    private static int background(View row) {
        // The row layout's background colour shows its state in these tests: red for the part the
        // song is playing, green for a part played alone, transparent for neither.
        return ((ColorDrawable) row.findViewById(R.id.layout).getBackground()).getColor();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Every single note of the phrases' vocal, bass and guitar tracks is of the scale. */
    static void assertNotesInScale(ElementTrack section) {
        // The scale is built from the section's own root and type, and degrees holds the allowed
        // pitch classes.
        Scale scale = new Scale(section.scaleRoot, section.scaleType);
        int notes = 0;
        for (Object o : section.phrases) {
            Phrase phrase = (Phrase) o;
            // Only these three melodic tracks are checked; drum tracks carry no note names.
            for (InstrumentTrack track : new InstrumentTrack[]{phrase.vocalTrack, phrase.bassTrack, phrase.guitarTrack}) {
                for (String token : track.melodyText.split(" ")) {
                    // The tokens "-" and "P" and any token starting with "*" are not notes and are
                    // skipped.
                    if (token.equals("-") || token.equals("P") || token.startsWith("*")) continue;
                    assertTrue(token + " in " + section.scaleRoot + " " + section.scaleType, scale.degrees.contains(new Note(token).pitchClass));
                    notes++;
                }
            }
        }
        // Requiring at least one note stops a part with empty melodies from passing the check.
        assertTrue(notes > 0);
    }

    @Test
    public void startShowsThePartsAndTheTransportButtons() {
        ListView list = main.findViewById(R.id.partListView);
        assertSame(MainActivity.partAdapter, list.getAdapter());
        // The default layout has eight rows; VERSE and CHORUS each repeat.
        assertEquals(Arrays.asList("INTRO", "VERSE", "CHORUS", "VERSE", "CHORUS", "BRIDGE", "CHORUS", "OUTRO"), rowNames());
        assertEquals(8, list.getAdapter().getCount());
        View first = row(0);
        // The first row shows the default type, key C, scale Major and length 4.
        assertEquals("Intro", shown(first, R.id.spinner));
        assertEquals("C", shown(first, R.id.spinnerChord));
        assertEquals("Major", shown(first, R.id.spinnerScale));
        assertEquals("4", shown(first, R.id.spinnerIndex));
        for (int id : new int[]{R.id.generatebutton, R.id.playbutton, R.id.pushButtonStop, R.id.mididownload}) {
            assertTrue(main.findViewById(id).isShown() && main.findViewById(id).isEnabled());
        }
        assertEquals(main.getString(R.string.playSong), text(main.findViewById(R.id.playbutton)));
        // The native engine's samples are loaded.
        assertEquals("\u00a9 Example Studio", text(main.findViewById(R.id.musicalnoteLabel)));
    }

    @Test
    public void composeBuildsOnePartPerTypeInTheRowsKeyAndScale() {
        compose();
        List<ElementTrack> sections = MainActivity.song.sections;
        List<String> names = rowNames();
        assertEquals(names.size(), sections.size());
        for (int i = 0; i < sections.size(); i++) {
            ElementTrack section = sections.get(i);
            assertEquals(names.get(i), section.sectionType);
            // No spinner was touched, so every part gets the defaults C, Major and length 4.
            assertEquals(Arrays.asList("C", "Major", 4), Arrays.asList(section.scaleRoot, section.scaleType, section.length));
            // Rows of one type play one part.
            for (int j = 0; j < i; j++) assertEquals(names.get(j).equals(names.get(i)), sections.get(j) == section);
            assertFalse(section.phrases.isEmpty());
            assertNotesInScale(section);
        }
        // Composing the whole song reports it as regenerated.
        assertEquals("Song " + main.getString(R.string.isRegenerated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void beforeComposeThePlayButtonAndTheRowMenuSayThereIsNoSong() {
        // No song exists until the first compose.
        assertNull(MainActivity.song);
        main.findViewById(R.id.playbutton).performClick();
        assertEquals(main.getString(R.string.no_song), ShadowToast.getTextOfLatestToast());
        for (int itemId : new int[]{R.id.play, R.id.edit_element, R.id.hunt, R.id.remove}) {
            ShadowToast.reset();
            menu(1, itemId);
            // Remove first asks for confirmation, so the positive button must be tapped before the
            // missing song is reported.
            if (itemId == R.id.remove) ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppTest.idle();
            assertEquals(main.getString(R.string.no_song), ShadowToast.getTextOfLatestToast());
        }
        // None of the taps changed the rows, started playback or opened another screen.
        assertEquals(8, MainActivity.trackInfos.size());
        assertNull(main.songPlayback);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void playWalksThePartsAndStopEndsItAtTheNextStep() {
        compose();
        Button play = main.findViewById(R.id.playbutton);
        // With no hold the song plays through to the end; while it plays, the play button shows
        // the stop label.
        play.performClick();
        assertEquals(MainActivity.stopLabel, text(play));
        assertTrue(AppTest.waitFor(() -> !main.songPlayback.running, 20000));
        // Compared as sets: every part from 0 to 7 was triggered at least once, whatever the order
        // or count.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7)), new HashSet<>(engine.parts));
        assertEquals(main.getString(R.string.playSong), text(play));
        assertEquals(MainActivity.playLabel, text(main.findViewById(R.id.compose)));
        // After the song ends, no section is marked as playing.
        assertEquals(-1, MainActivity.playingSection);

        engine.parts.clear();
        // Each trigger now waits, so the song stays on its first step and the screen can be
        // checked mid-song.
        engine.hold = () -> true;
        play.performClick();
        assertTrue(AppTest.waitFor(() -> !engine.parts.isEmpty(), 5000));
        // The part playing is marked red.
        assertEquals(Color.RED, background(row(0)));
        // Stop is tapped while the step is still held; freeing the hold lets that step finish, and
        // then the controller sees the stop.
        main.findViewById(R.id.pushButtonStop).performClick();
        engine.hold = null;
        assertTrue(AppTest.waitFor(() -> !main.songPlayback.running, 5000));
        // Only the step that was playing finished, in the first part.
        assertEquals(Collections.singleton(0), new HashSet<>(engine.parts));
        assertEquals(main.getString(R.string.playSong), text(play));
    }

    @Test
    public void withSoundPoolsTheSongPlaysThroughThePools() {
        // The flag is set and drumSounds cleared before a new activity starts, so the pools load
        // afresh; the "ride" key appearing shows the drum sounds are in.
        MainActivity.useSoundPool = true;
        MainActivity.drumSounds.clear();
        main = AppTest.start();
        assertTrue(AppTest.waitFor(() -> MainActivity.drumSounds.containsKey("ride"), 20000));
        compose();
        // A lead note and a drum hit of the song, as raw sounds.
        String lead = "-";
        String drum = null;
        for (ElementTrack section : MainActivity.song.sections) {
            for (Object p : section.phrases) {
                Phrase phrase = (Phrase) p;
                for (String token : phrase.vocalTrack.melodyText.split(" ")) if (lead.equals("-") && !token.equals("P")) lead = token;
                for (Object o : phrase.tracks) {
                    InstrumentTrack track = (InstrumentTrack) o;
                    for (Bar step : track.notes) if (drum == null && step.active) drum = track.soundName;
                }
            }
        }
        String pkg = main.getPackageName();
        // The raw name is the note in lower case with "#" replaced by "s", then "_" and the melody
        // instrument; for example "C#" becomes "cs_" followed by the instrument.
        int leadSound = main.getResources().getIdentifier(lead.toLowerCase().replace("#", "s") + "_" + MainActivity.melodyInstrument, "raw", pkg);
        int drumSound = main.getResources().getIdentifier(drum, "raw", pkg);
        // getIdentifier returns 0 for a missing resource, so both sounds must exist as raw
        // resources.
        assertTrue(leadSound != 0 && drumSound != 0);

        main.findViewById(R.id.playbutton).performClick();
        assertTrue(AppTest.waitFor(() -> !main.songPlayback.running
                && shadowOf(MainActivity.vocalSoundPool).wasResourcePlayed(leadSound)
                && shadowOf(MainActivity.drumSoundPool).wasResourcePlayed(drumSound), 20000));
        // No native trigger happened, so the whole song went through the sound pools.
        assertTrue(engine.parts.isEmpty());
    }

    @Test
    public void loopPlaybackFromTheMenuComposesAndPlaysANewSongEachRound() {
        // Loops left is set to 0 first; turning on the option then arms three rounds, as the toast
        // states.
        MainActivity.loopsLeft = 0;
        assertTrue(option(R.id.loop_playback));
        compose();
        SongExporter first = MainActivity.song;
        main.findViewById(R.id.playbutton).performClick();
        assertEquals(main.getString(R.string.playingLoop) + ": 3 " + main.getString(R.string.times), ShadowToast.getTextOfLatestToast());
        // Waits up to 30 s for all rounds to run out and the playback to end.
        assertTrue(AppTest.waitFor(() -> MainActivity.loopsLeft == 0 && !main.songPlayback.running, 30000));
        // A LinkedHashSet keeps each distinct song once, in first-played order: the composed song
        // first, then one new song per later round.
        List<SongExporter> played = new ArrayList<>(new LinkedHashSet<>(engine.songs));
        assertEquals(3, played.size());
        assertSame(first, played.get(0));
        assertSame(MainActivity.song, played.get(2));
        // Selecting the option again turns it off and clears the static flag.
        assertFalse(option(R.id.loop_playback));
        assertFalse(MainActivity.loopPlayback);
    }

    @Test
    public void surpriseSongFromTheMenuGivesAllRowsOneKeyAndScaleAndComposes() {
        // Tapped through the activity's shadow, which runs the same handler as the overflow.
        assertTrue(shadowOf(main).clickMenuItem(R.id.surprise_song));
        AppTest.idle();
        TrackInfo first = MainActivity.trackInfos.get(0);
        // Every row takes row 0's key and scale, and every composed section matches them.
        for (TrackInfo t : MainActivity.trackInfos) assertEquals(Arrays.asList(first.scaleRoot, first.scaleType), Arrays.asList(t.scaleRoot, t.scaleType));
        assertEquals(MainActivity.trackInfos.size(), MainActivity.song.sections.size());
        for (ElementTrack section : MainActivity.song.sections) {
            assertEquals(Arrays.asList(first.scaleRoot, first.scaleType), Arrays.asList(section.scaleRoot, section.scaleType));
        }
        // Row 3's spinners also show the shared key and scale.
        assertEquals(Arrays.asList(first.scaleRoot, first.scaleType), Arrays.asList(shown(row(3), R.id.spinnerChord), shown(row(3), R.id.spinnerScale)));
        assertEquals("surprise", main.mode);
    }

    @Test
    public void calibrationSetsTheTimingCorrectionAndStopsThePlayback() {
        compose();
        MainActivity.calibrating = true;
        // One step takes no time, so the steps' overrun is the time the player spends on them.
        MainActivity.tempo = 100000;
        // The first trigger holds until the calibration ends, so the playback reaches only its
        // first step.
        engine.hold = () -> !MainActivity.calibrating;
        main.findViewById(R.id.playbutton).performClick();
        // isPlaying falls when the calibration stops playback, while running stays true until the
        // held thread is freed.
        assertTrue(AppTest.waitFor(() -> !main.songPlayback.isPlaying, 10000));
        engine.hold = null;
        assertTrue(AppTest.waitFor(() -> !main.songPlayback.running, 5000));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Calibration finished. Timing correction set to "
                + MainActivity.timingCorrection + "ms"));
        // The correction is stored as a string, and the calibrate preference is switched off.
        assertEquals(String.valueOf(MainActivity.timingCorrection), MainActivity.preferences.getString("timingcorrection", ""));
        assertFalse(MainActivity.preferences.getBoolean("calibrate", true));
        assertEquals(Collections.singleton(0), new HashSet<>(engine.parts));
    }

    @Test
    public void playElementPlaysThePartAloneUntilItsStopIsTapped() {
        compose();
        // Hold keeps the part alone on its first step, so its state can be checked while it plays.
        engine.hold = () -> true;
        assertEquals("Play element", menu(1, R.id.play));
        PartListAdapter adapter = MainActivity.partAdapter;
        PlaybackController solo = adapter.playback;
        assertTrue(solo.singleTrack);
        // The solo controller plays row 1's section object itself.
        assertSame(MainActivity.song.sections.get(1), solo.soloTrack);
        assertEquals(Color.GREEN, background(row(1)));
        assertTrue(AppTest.waitFor(() -> !engine.parts.isEmpty(), 5000));
        // A part played alone leaves playingSection at -1 on every trigger.
        assertEquals(Collections.singleton(-1), new HashSet<>(engine.parts));

        // Reopened during playback, the same item shows the stop label, and tapping it stops the
        // solo.
        assertEquals(MainActivity.stopLabel, menu(1, R.id.play));
        engine.hold = null;
        assertTrue(AppTest.waitFor(() -> !solo.running, 5000));
        // It ends at the next step: one step's triggers at most (chord, vocal, guitar, bass, drums).
        assertTrue(engine.parts.size() <= 20);
        // Stopping clears the solo section, the selected row and the row's green mark.
        assertNull(solo.soloTrack);
        assertEquals(-1, adapter.selectedPosition);
        assertEquals(Color.TRANSPARENT, background(row(1)));
    }

    @Test
    public void playFromHerePlaysTheSongFromThatPart() {
        compose();
        engine.hold = () -> true;
        // This item starts the song from the tapped row: startFrom takes the row's position and
        // the compose label switches to stop.
        menu(5, R.id.hunt);
        assertEquals(5, main.songPlayback.startFrom);
        assertEquals(MainActivity.stopLabel, text(main.findViewById(R.id.compose)));
        engine.hold = null;
        assertTrue(AppTest.waitFor(() -> !main.songPlayback.running, 20000));
        // Only rows 5, 6 and 7 were played.
        assertEquals(new HashSet<>(Arrays.asList(5, 6, 7)), new HashSet<>(engine.parts));
        assertEquals(MainActivity.playLabel, text(main.findViewById(R.id.compose)));
    }

    @Test
    public void playAndStopButtonsStopThePartPlayingAlone() {
        compose();
        engine.hold = () -> true;
        menu(1, R.id.play);
        PlaybackController solo = MainActivity.partAdapter.playback;
        // Starting the song cancels the solo, clears its row mark and then plays the song.
        main.findViewById(R.id.playbutton).performClick();
        assertTrue(solo.cancelled);
        assertEquals(-1, MainActivity.partAdapter.selectedPosition);
        assertEquals(Color.TRANSPARENT, background(row(1)));
        assertTrue(main.songPlayback.isPlaying);
        main.findViewById(R.id.pushButtonStop).performClick();
        assertFalse(main.songPlayback.isPlaying);

        // The stop button also cancels a part playing alone.
        menu(1, R.id.play);
        PlaybackController again = MainActivity.partAdapter.playback;
        assertEquals(Color.GREEN, background(row(1)));
        main.findViewById(R.id.pushButtonStop).performClick();
        assertTrue(again.cancelled);
        assertEquals(Color.TRANSPARENT, background(row(1)));
        engine.hold = null;
        // Frees the hold and waits for all three controllers' threads to end.
        assertTrue(AppTest.waitFor(() -> !solo.running && !again.running && !main.songPlayback.running, 5000));
    }

    @Test
    public void removeAsksFirstThenTakesThePartOutOfListAndSong() {
        compose();
        menu(1, R.id.remove);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The question names the row's part (row 1 is VERSE); the negative button closes it and
        // removes nothing.
        assertEquals(main.getString(R.string.title_remove_part_mb) + " VERSE?\n" + main.getString(R.string.message_it_cannot_be_undone),
                shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTest.idle();
        assertFalse(ask.isShowing());
        assertEquals(8, MainActivity.trackInfos.size());

        menu(1, R.id.remove);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.idle();
        // Row 1's VERSE is gone, so CHORUS moves up to row 1.
        List<String> names = Arrays.asList("INTRO", "CHORUS", "VERSE", "CHORUS", "BRIDGE", "CHORUS", "OUTRO");
        assertEquals(names, rowNames());
        assertEquals(7, ((ListView) main.findViewById(R.id.partListView)).getAdapter().getCount());
        assertEquals("Chorus", shown(row(1), R.id.spinner));
        assertEquals(7, MainActivity.song.sections.size());
        // The song's sections follow the same order as the rows.
        for (int i = 0; i < names.size(); i++) assertEquals(names.get(i), MainActivity.song.sections.get(i).sectionType);
    }

    @Test
    public void editPicksAPhraseAndStartsTheEditorOnIt() {
        compose();
        // Row 2 is CHORUS; cancelling the phrase picker starts no screen.
        menu(2, R.id.edit_element);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTest.idle();
        assertFalse(picker.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());

        menu(2, R.id.edit_element);
        picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select phrase to edit", shadowOf(picker).getTitle().toString());
        List<Object> phrases = MainActivity.song.sections.get(2).phrases;
        CharSequence[] items = shadowOf(picker).getItems();
        // The picker lists one item per phrase of the row's section, named as the phrase.
        assertEquals(phrases.size(), items.length);
        for (int i = 0; i < items.length; i++) assertEquals(((Phrase) phrases.get(i)).name, items[i].toString());
        shadowOf(picker).clickOnItem(1);

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(EditPartActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("CHORUS", started.getStringExtra("element"));
        assertEquals("3", started.getStringExtra("uielementid"));
        assertEquals(items[1].toString(), started.getStringExtra("part"));
        // The editor gets the section type, the item's name and the tapped index 1 as partid.
        assertEquals(1, started.getIntExtra("partid", -1));
    }

    @Test
    public void autoReplayFromTheMenuPlaysThePartThatTakesTheRemovedRowsPlace() {
        // With auto replay on, removing the part playing alone replays the part that moves into
        // its row.
        assertTrue(option(R.id.auto_replay));
        compose();
        engine.hold = () -> true;
        menu(1, R.id.play);
        PlaybackController first = MainActivity.partAdapter.playback;
        menu(1, R.id.remove);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.idle();
        assertEquals(7, MainActivity.trackInfos.size());
        PlaybackController replay = MainActivity.partAdapter.playback;
        assertNotSame(first, replay);
        // The new controller plays alone without hunting, on the CHORUS section now at row 1.
        assertTrue(replay.singleTrack && !replay.melodyHunting);
        assertEquals("CHORUS", replay.soloTrack.sectionType);
        assertSame(MainActivity.song.sections.get(1), replay.soloTrack);
        assertEquals(Color.GREEN, background(row(1)));
        engine.hold = null;
        // Waits for both the removed solo and its replacement to end.
        assertTrue(AppTest.waitFor(() -> !first.running && !replay.running, 10000));
    }

    @Test
    public void huntModeReplaysThePartAloneAndRecomposesItEachRound() {
        // Both options must be on for the remove action to turn into a hunt.
        assertTrue(option(R.id.melody_hunt));
        assertTrue(option(R.id.auto_replay));
        compose();
        engine.hold = () -> true;
        menu(1, R.id.play);
        PartListAdapter adapter = MainActivity.partAdapter;
        PlaybackController first = adapter.playback;
        ElementTrack verse = MainActivity.song.sections.get(1);

        // In hunt mode, confirming the removal keeps the part and replays it as a hunt.
        menu(1, R.id.remove);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.idle();
        assertEquals(8, MainActivity.trackInfos.size());
        assertEquals(main.getString(R.string.message_guess), ShadowToast.getTextOfLatestToast());
        PlaybackController hunt = adapter.playback;
        assertNotSame(first, hunt);
        assertTrue(hunt.melodyHunting && hunt.singleTrack);
        assertSame(verse, hunt.soloTrack);
        // The hunted row stays selected.
        assertEquals(1, adapter.selectedPosition);

        // A round waits for its recomposed part, as it does while a step sounds on a device; once
        // the part is recomposed the next step holds until the hunt is stopped.
        engine.hold = () -> {
            ElementTrack part = hunt.soloTrack;
            // Holds while the part is disabled, which happens while it is being recomposed, and
            // after slot 1 has been replaced, so the round stops there until the hunt ends.
            return hunt.melodyHunting && (part != null && !part.enabled || MainActivity.song.sections.get(1) != verse);
        };
        assertTrue(AppTest.waitFor(() -> MainActivity.song.sections.get(1) != verse, 20000));
        ElementTrack recomposed = MainActivity.song.sections.get(1);
        // The recomposed part replaces both VERSE rows' section and becomes the hunt's solo part.
        assertSame(recomposed, MainActivity.song.sections.get(3));
        assertEquals("VERSE " + main.getString(R.string.isRecomposed), ShadowToast.getTextOfLatestToast());
        assertNotesInScale(recomposed);
        assertSame(recomposed, hunt.soloTrack);

        // The row's play item shows stop during the hunt; tapping it ends hunting.
        assertEquals(MainActivity.stopLabel, menu(1, R.id.play));
        engine.hold = null;
        assertTrue(AppTest.waitFor(() -> !hunt.running, 10000));
        assertFalse(hunt.melodyHunting);
    }

    @Test
    public void huntRecomposingEveryTrackSaysSoAndReleasesTheRound() {
        assertTrue(option(R.id.melody_hunt));
        assertTrue(option(R.id.auto_replay));
        compose();
        engine.hold = () -> true;
        menu(1, R.id.play);
        menu(1, R.id.remove);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.idle();
        PlaybackController hunt = MainActivity.partAdapter.playback;
        ElementTrack verse = hunt.soloTrack;
        // 10: every track of the part is recomposed each round
        hunt.huntedTrack = 10;

        // The second round waits for its part to be recomposed.
        engine.hold = () -> hunt.melodyHunting && !verse.enabled;
        // Waits for the toast that reports all tracks recomposed.
        assertTrue(AppTest.waitFor(() -> ("All VERSE " + main.getString(R.string.areRecomposed)).equals(ShadowToast.getTextOfLatestToast()), 20000));
        // Recomposing every track re-enables and keeps the same section object, still in slot 1,
        // with its notes in the scale.
        assertTrue(verse.enabled);
        assertSame(verse, MainActivity.song.sections.get(1));
        assertNotesInScale(verse);
        engine.hold = null;
        // The stop button ends the hunt and its thread.
        main.findViewById(R.id.pushButtonStop).performClick();
        assertTrue(AppTest.waitFor(() -> !hunt.running, 10000));
    }

    @Test
    public void rowSpinnersSetTheValuesOfAllRowsOfATypeForTheNextCompose() {
        pick(1, R.id.spinnerChord, "D");
        pick(1, R.id.spinnerScale, "Minor");
        pick(1, R.id.spinnerIndex, "8");
        pick(5, R.id.spinner, "Pre-Chorus");
        // Row 1's spinners set the VERSE statics, and row 5's type change renames that row to
        // PRE-CHORUS.
        assertEquals(Arrays.asList("D", "Minor", 8), Arrays.asList(MainActivity.verseScaleRoot, MainActivity.verseScaleType, MainActivity.verseLength));
        assertEquals("PRE-CHORUS", MainActivity.trackInfos.get(5).name);

        // The second VERSE row shows the first one's values and leaves them to it.
        View second = row(3);
        assertEquals(Arrays.asList("Verse", "D", "Minor", "8"), Arrays.asList(shown(second, R.id.spinner),
                shown(second, R.id.spinnerChord), shown(second, R.id.spinnerScale), shown(second, R.id.spinnerIndex)));
        // Only the first row of a type can change its values; the second row's chord spinner is
        // disabled.
        assertFalse(second.findViewById(R.id.spinnerChord).isEnabled());
        assertTrue(row(1).findViewById(R.id.spinnerChord).isEnabled());

        compose();
        ElementTrack verse = MainActivity.song.sections.get(1);
        // The next compose builds one VERSE for both rows with the picked key, scale and length,
        // while CHORUS keeps the defaults.
        assertSame(verse, MainActivity.song.sections.get(3));
        assertEquals(Arrays.asList("D", "Minor", 8), Arrays.asList(verse.scaleRoot, verse.scaleType, verse.length));
        assertNotesInScale(verse);
        assertEquals("PRE-CHORUS", MainActivity.song.sections.get(5).sectionType);
        assertEquals(Arrays.asList("C", "Major", 4), Arrays.asList(MainActivity.song.sections.get(2).scaleRoot,
                MainActivity.song.sections.get(2).scaleType, MainActivity.song.sections.get(2).length));
    }

    /** Waits until the compose and play buttons are unlocked again and the task's dialog is gone. */
    private void assertTaskRuns(Dialog dialog, String message) {
        // While the task runs, its ProgressDialog shows the given message and the compose, play
        // and MIDI buttons are disabled.
        assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
        assertEquals(message, shadowOf((ProgressDialog) dialog).getMessage().toString());
        for (int id : new int[]{R.id.generatebutton, R.id.playbutton, R.id.mididownload}) assertFalse(main.findViewById(id).isEnabled());
        // Compose becoming enabled again within 20 s marks the end; play and MIDI must then be
        // enabled too and the dialog dismissed.
        assertTrue(AppTest.waitFor(() -> main.findViewById(R.id.generatebutton).isEnabled(), 20000));
        assertTrue(main.findViewById(R.id.playbutton).isEnabled() && main.findViewById(R.id.mididownload).isEnabled());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void regenerateAndRecomposeTasksRenewAPartBehindASpinner() {
        compose();
        List<ElementTrack> sections = MainActivity.song.sections;
        ElementTrack verse = sections.get(1);
        ElementTrack chorus = sections.get(2);

        // Only VERSE is rebuilt: slots 1 and 3 get one new shared section, and CHORUS stays the
        // same object.
        MainActivity.song.regenerateSectionAsync("VERSE", false);
        assertTaskRuns(ShadowDialog.getLatestDialog(), main.getString(R.string.regenerating) + " VERSE... " + main.getString(R.string.waitPlease));
        assertEquals("VERSE " + main.getString(R.string.isRegenerated), ShadowToast.getTextOfLatestToast());
        assertNotSame(verse, sections.get(1));
        assertSame(sections.get(1), sections.get(3));
        assertSame(chorus, sections.get(2));
        assertNotesInScale(sections.get(1));

        // Recomposing the lead (track 2) keeps the chords and merges the phrases anew.
        Object merged = chorus.result.get(0);
        List<String> chords = new ArrayList<>();
        for (Object o : chorus.phrases) chords.add(((Phrase) o).harmonyTrack.harmonyText);
        // Track 2 is the lead; only the lead is rebuilt, so the chord texts must match while the
        // merged result is a new object.
        chorus.runAsync(2);
        assertTaskRuns(ShadowDialog.getLatestDialog(), "Recomposing LEAD... Please wait.");
        assertEquals("LEAD is recomposed.", ShadowToast.getTextOfLatestToast());
        assertNotSame(merged, chorus.result.get(0));
        for (int i = 0; i < chords.size(); i++) assertEquals(chords.get(i), ((Phrase) chorus.phrases.get(i)).harmonyTrack.harmonyText);
        assertNotesInScale(chorus);
        // The section object in the song stays the same; it is changed in place.
        assertSame(chorus, sections.get(2));
    }
}
