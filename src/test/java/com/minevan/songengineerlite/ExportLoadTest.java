/*
 * Tests the mididownload export of a composed song, an export into a subfolder, an empty export,
 * and the Browser route that loads a project .xml back into a fresh main screen. Smf parses the
 * written Standard MIDI File into its format, track count, tick division, tempo, program changes,
 * note-ons per channel and track lengths in ticks. The first test computes the note lists it
 * expects from each section's merged phrases and compares them with the parsed file. export, only
 * and Smf are package-visible and are also used by EditPartActivityTest.
 */
package com.minevan.songengineerlite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.minevan.mylibrary.PlayerJNI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The mididownload button exports the song as a Standard MIDI File plus the project
 * .xml, and the Browser route loads such an .xml back into the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportLoadTest {

    /**
     * Saved when JUnit builds the instance, since the reload test installs a recording engine.
     */
    private final PlayerJNI engineBefore = MainActivity.audioEngine;

    @After
    public void restore() {
        MainActivity.audioEngine = engineBefore;
    }

    @Test
    public void exportWritesTheSongsNotesAsMidiAndTheProject() throws Exception {
        MainActivity main = AppTest.start();
        main.findViewById(R.id.generatebutton).performClick();
        String toast = export(main);

        File mid = only(".mid");
        File xml = only(".xml");
        // The toast names the .mid file that was written.
        assertEquals(main.localizedResources.getString(R.string.songCreatedUser) + " " + mid.getPath(), toast);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().containsAll(Arrays.asList(mid.getPath(), xml.getPath())));
        // The project .xml names the song after the file's base name.
        assertTrue(new String(Files.readAllBytes(xml.toPath()), "UTF-8").contains("<song name=\"" + xml.getName().replace(".xml", "") + "\""));

        Smf smf = new Smf(Files.readAllBytes(mid.toPath()));
        // Format 1, six tracks and 16 ticks per quarter note.
        assertEquals(Arrays.asList(1, 6, 16), Arrays.asList(smf.format, smf.tracks.size(), smf.division));
        // The tempo meta event holds microseconds per quarter note; 120 bpm gives 500000.
        assertEquals(60000000 / MainActivity.tempo, smf.tempo);
        assertEquals(Arrays.asList(MainActivity.bassInstrument, MainActivity.leadInstrument, MainActivity.guitarInstrument, MainActivity.pianoInstrument),
                Arrays.asList(smf.program.get(1), smf.program.get(2), smf.program.get(3), smf.program.get(4)));

        // What each part's merged phrase (result) holds, step by step, as the exporter reads it.
        List<Integer> bass = new ArrayList<>(), lead = new ArrayList<>(), drums = new ArrayList<>();
        int ticks = 0;
        // Bit n of a step's drum mask maps to entry n of this list, which covers bits 0 to 9.
        int[] drumPitches = {MainActivity.kickNote, MainActivity.snareNote, MainActivity.hatsNote, MainActivity.cymbalNote, 46, 51, 44, 39, 45, 47};
        for (ElementTrack section : MainActivity.song.sections) {
            for (Object o : section.result) {
                Phrase phrase = (Phrase) o;
                String[] harmony = phrase.harmonyTrack.melodyText.split(" ");
                String[] b = phrase.bassTrack.melodyText.split(" ");
                String[] v = phrase.vocalTrack.melodyText.split(" ");
                String[] d = phrase.harmonyTrack.drumsText.split(" ");
                for (int i = 0; i < harmony.length; i++) {
                    // pitch returns 0 for rests and chords, and the > 1 check skips those steps.
                    if (i < b.length && pitch(b[i]) > 1) bass.add(pitch(b[i]));
                    if (i < v.length && pitch(v[i]) > 1) lead.add(pitch(v[i]));
                    // The i < d.length test sits in the inner loop's condition, so a drum text
                    // shorter than the harmony adds nothing for the extra steps.
                    for (int bit = 0; i < d.length && bit < 10; bit++)
                        if ((Integer.parseInt(d[i]) >> bit & 1) == 1) drums.add(drumPitches[bit]);
                }
                // At 16 ticks per quarter a step lasts 64 / noteType ticks; noteType 16 gives 4
                // ticks and noteType 4 gives 16.
                ticks += harmony.length * 64 / phrase.noteType;
            }
        }
        assertFalse(bass.isEmpty() || lead.isEmpty() || drums.isEmpty());
        assertEquals(bass, smf.notesOn.get(1));
        assertEquals(lead, smf.notesOn.get(2));
        assertEquals(drums, smf.notesOn.get(9));
        // Guitar (channel 3) and piano (channel 4) are only checked for being non-empty.
        assertFalse(smf.notesOn.get(3).isEmpty() || smf.notesOn.get(4).isEmpty());
        // Every instrument track lasts the whole song: each step moves each track on.
        for (int track = 1; track < 6; track++) assertEquals(ticks, (int) smf.length.get(track));
    }

    @Test
    public void anExportIntoASubfolderWritesItsFilesThere() throws Exception {
        MainActivity main = AppTest.start();
        main.findViewById(R.id.generatebutton).performClick();
        AppTest.idle();
        File folder = new File(new File(MainActivity.storageDir, "Song_Engineer"), "Demos");

        // The third argument is null; the message returned is the one the toast would show.
        String message = MainActivity.song.exportMidi("Demos", "take1", null);

        assertEquals(main.localizedResources.getString(R.string.songCreatedUser) + " " + new File(folder, "take1.mid").getPath(), message);
        assertEquals(Arrays.asList("take1.mid", "take1.xml"), sorted(folder.list()));
        // The export folder holds only the subfolder, so nothing was written beside it.
        assertEquals(Collections.singletonList("Demos"), sorted(folder.getParentFile().list()));
    }

    private static List<String> sorted(String[] names) {
        List<String> list = new ArrayList<>(Arrays.asList(names));
        Collections.sort(list);
        return list;
    }

    @Test
    public void anEmptySongExportsNothing() throws Exception {
        MainActivity main = AppTest.start();
        // Without generate there is no song, and the export reports it as empty.
        assertEquals(main.localizedResources.getString(R.string.midiEmpty), export(main));
        File folder = new File(MainActivity.storageDir, "Song_Engineer");
        assertTrue(!folder.exists() || folder.list().length == 0);
    }

    @Test
    public void anExportedProjectLoadsBackPlaysAndExportsTheSameNotes() throws Exception {
        MainActivity main = AppTest.start();
        // The rows are changed before composing, so describe shows that keys, scales and lengths
        // survive the reload.
        setRow(1, "A", "Minor", 8);
        setRow(2, "F", "Dorian", 2);
        main.findViewById(R.id.generatebutton).performClick();
        export(main);
        List<String> composed = describe();
        File xml = only(".xml");
        File mid = only(".mid");
        Smf first = new Smf(Files.readAllBytes(mid.toPath()));
        // The .mid is deleted so the second export leaves a single .mid to find; the .xml stays
        // for loading.
        assertTrue(mid.delete());

        // A fresh start has the default rows and no song.
        MainScreenTest.Engine engine = new MainScreenTest.Engine();
        MainActivity.audioEngine = engine;
        MainActivity second = AppTest.start();
        assertTrue(AppTest.waitFor(() -> MainActivity.samplesLoaded, 20000));
        assertNull(MainActivity.song);
        Intent result = pickInBrowser(second, xml);
        assertEquals(xml.getPath(), result.getStringExtra("selectedfile"));
        ShadowActivity shadow = shadowOf(second);
        // Hands the Browser's result to the main screen as the answer to its pending request.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        assertTrue(AppTest.waitFor(() -> second.localizedResources.getString(R.string.projectloaded).equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertTrue(MainActivity.project.loaded);
        assertEquals(composed, describe());

        // The loaded song plays, every part of it.
        second.findViewById(R.id.playbutton).performClick();
        assertTrue(AppTest.waitFor(() -> !second.songPlayback.running, 20000));
        // Parts 0 to 7 are each played, all from the loaded song.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7)), new HashSet<>(engine.parts));
        assertEquals(Collections.singleton(MainActivity.song), new HashSet<>(engine.songs));

        // Exported again, the loaded song has the bass, lead, harmony and drum notes it was saved with.
        export(second);
        Smf again = new Smf(Files.readAllBytes(only(".mid").toPath()));
        // Bass, lead, piano and drum channels must match note for note; guitar is not compared.
        for (int channel : new int[]{1, 2, 4, 9}) assertEquals("channel " + channel, first.notesOn.get(channel), again.notesOn.get(channel));
    }

    @Test
    public void aFileThatIsNoProjectLoadsNothing() throws Exception {
        MainActivity main = AppTest.start();
        main.findViewById(R.id.generatebutton).performClick();
        SongExporter composed = MainActivity.song;
        File text = new File(MainActivity.storageDir, "notes.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("verse: A minor, chorus: F\n".getBytes("UTF-8"));
        }
        // Set beforehand so the test can show that a failed load clears it.
        MainActivity.project.loaded = true;
        shadowOf(main).clickMenuItem(R.id.open_project);
        ShadowActivity shadow = shadowOf(main);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("selectedfile", text.getPath()));
        assertTrue(AppTest.waitFor(() -> main.localizedResources.getString(R.string.noproject).equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertFalse(MainActivity.project.loaded);
        // The composed song is still in place after the failed load.
        assertSame(composed, MainActivity.song);
    }

    /** Taps mididownload, confirms the dialog it opens and returns the toast the export shows. */
    static String export(MainActivity main) {
        // Resetting toasts means that the latest toast read below is the one from this export.
        ShadowToast.reset();
        main.findViewById(R.id.mididownload).performClick();
        AppTest.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
        // The export has finished once the button is enabled again and a toast has been shown.
        assertTrue(AppTest.waitFor(() -> main.findViewById(R.id.mididownload).isEnabled() && ShadowToast.getLatestToast() != null, 20000));
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens the project through the options menu: into the export folder, pick the file, confirm. */
    private static Intent pickInBrowser(MainActivity main, File file) {
        shadowOf(main).clickMenuItem(R.id.open_project);
        // Peek leaves the request queued so the caller can answer it with receiveResult.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(Browser.class.getName(), request.getComponent().getClassName());
        Browser browser = Robolectric.buildActivity(Browser.class, request).setup().get();
        // Folders are listed with a trailing "/".
        click(browser, file.getParentFile().getName() + "/");
        click(browser, file.getName());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        assertTrue(browser.isFinishing());
        return shadowOf(browser).getResultIntent();
    }

    static void click(Browser browser, String name) {
        ListView list = browser.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                // Item i is clicked with i as its id.
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail(name + " is not listed");
    }

    private static void setRow(int row, String root, String scale, int bars) {
        TrackInfo t = MainActivity.trackInfos.get(row);
        t.scaleRoot = root;
        t.scaleType = scale;
        t.length = bars;
    }

    static File only(String extension) {
        // Looks only at the top level of the export folder and requires exactly one match.
        File[] files = new File(MainActivity.storageDir, "Song_Engineer").listFiles((dir, name) -> name.endsWith(extension));
        assertEquals(1, files.length);
        return files[0];
    }

    /** The rows, and each part's phrases with the texts that the project file keeps. */
    private static List<String> describe() {
        List<String> lines = new ArrayList<>();
        for (TrackInfo t : MainActivity.trackInfos) lines.add(t.name + " " + t.scaleRoot + " " + t.scaleType + " " + t.length);
        for (ElementTrack section : MainActivity.song.sections) {
            lines.add(section.sectionType + " " + section.scaleRoot + " " + section.scaleType + " " + section.length);
            for (Object o : section.phrases) {
                Phrase p = (Phrase) o;
                lines.add(p.name + " " + p.numSteps + " " + p.noteType + " " + p.scaleRoot + " " + p.scaleType
                        + " " + p.bassNotes + " " + p.leadNotes + " " + p.guitarNotes);
                for (InstrumentTrack t : new InstrumentTrack[]{p.harmonyTrack, p.vocalTrack, p.bassTrack, p.guitarTrack}) {
                    lines.add(t.instrumentName + ": " + t.melodyText + " | " + t.melodyTextAlt
                            + (t.partKind.equals("harmony") ? " | " + t.harmonyText + " | " + t.drumsText : "")
                            + (t.hasLyrics ? " | " + t.lyricsText + " | " + t.wordsText : ""));
                }
            }
        }
        return lines;
    }

    /** MIDI number of a sharp-spelled note with a one-digit octave; 0 for "-", "P" and chords. */
    private static int pitch(String note) {
        if (note.length() < 2) return 0;
        // Drops the octave digit, so "C#4" looks up "C#", index 1.
        int pc = Arrays.asList("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B").indexOf(note.substring(0, note.length() - 1));
        // Notes marked with "*" and names that do not end in a digit give 0.
        if (pc < 0 || note.contains("*") || !Character.isDigit(note.charAt(note.length() - 1))) return 0;
        // For example, "A4" gives (4 + 1 + octaveOffset) * 12 + 9, which is 69 when the offset is
        // 0.
        return (note.charAt(note.length() - 1) - '0' + 1 + MainActivity.octaveOffset) * 12 + pc;
    }

    /** Reads a Standard MIDI File: header, tempo, program changes, note-ons per channel, track lengths. */
    static class Smf {
        int format, division, tempo;
        List<Integer> length = new ArrayList<>();
        List<byte[]> tracks = new ArrayList<>();
        Map<Integer, Integer> program = new HashMap<>();
        Map<Integer, List<Integer>> notesOn = new HashMap<>();
        private final byte[] b;
        private int pos;

        Smf(byte[] bytes) {
            b = bytes;
            assertEquals("MThd", new String(b, 0, 4));
            // The header chunk's length must be 6.
            assertEquals(6, int32(4));
            format = int16(8);
            int count = int16(10);
            division = int16(12);
            pos = 14;
            for (int t = 0; t < count; t++) {
                assertEquals("MTrk", new String(b, pos, 4));
                int size = int32(pos + 4);
                pos += 8;
                int end = pos + size;
                // Keeps each track's raw bytes; the track count is checked through this list.
                tracks.add(Arrays.copyOfRange(b, pos, end));
                readTrack(end);
                // Parsing must end exactly at the chunk's declared end.
                assertEquals(end, pos);
            }
            // No bytes may follow the last track.
            assertEquals(b.length, pos);
            // Gives every channel a list, so a channel with no note-ons reads as empty rather than
            // null.
            for (int ch = 0; ch < 16; ch++) notesOn.putIfAbsent(ch, new ArrayList<>());
        }

        private void readTrack(int end) {
            int time = 0, status = 0;
            while (pos < end) {
                time += vlq();
                // Running status: a data byte with the high bit clear reuses the previous status
                // byte.
                if ((b[pos] & 0x80) != 0) status = b[pos++] & 0xFF;
                if (status == 0xFF) {
                    int type = b[pos++] & 0xFF, len = vlq();
                    // The tempo is three big-endian bytes, read before pos skips the event's data.
                    if (type == 0x51) tempo = (b[pos] & 0xFF) << 16 | (b[pos + 1] & 0xFF) << 8 | b[pos + 2] & 0xFF;
                    pos += len;
                    // At end of track the summed delta times give the track's length in ticks.
                    if (type == 0x2F) {
                        assertEquals(end, pos);
                        length.add(time);
                    }
                } else if (status == 0xF0 || status == 0xF7) {
                    // SysEx events are skipped by their length.
                    pos += vlq();
                } else {
                    int ch = status & 0x0F, kind = status & 0xF0;
                    int data1 = b[pos++] & 0xFF;
                    // Program change and channel pressure carry one data byte; the others carry
                    // two.
                    int data2 = kind == 0xC0 || kind == 0xD0 ? 0 : b[pos++] & 0xFF;
                    if (kind == 0xC0) program.put(ch, data1);
                    // A note-on with velocity 0 is a note-off and is not counted.
                    if (kind == 0x90 && data2 > 0) notesOn.computeIfAbsent(ch, k -> new ArrayList<>()).add(data1);
                }
            }
        }

        private int vlq() {
            int value = 0, c;
            do {
                c = b[pos++] & 0xFF;
                // Seven bits per byte, most significant first; bytes 0x81 0x00 give 128.
                value = value << 7 | c & 0x7F;
            } while ((c & 0x80) != 0);
            return value;
        }

        private int int32(int at) {
            // Big-endian, as the file format stores it.
            return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | b[at + 3] & 0xFF;
        }

        private int int16(int at) {
            return (b[at] & 0xFF) << 8 | b[at + 1] & 0xFF;
        }
    }
}
