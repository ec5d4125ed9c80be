package com.minevan.songengineerlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.midi.MidiDevice;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import devicestandin.ShadowMidiInputPort;
import devicestandin.ShadowMidiServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * MIDI output. The main screen's spinner lists the device's input port and opens it; with
 * MIDI out on, a played song's notes go out on the channels the settings give each instrument.
 */
@RunWith(RobolectricTestRunner.class)
public class MidiOutTest {

    @Before
    public void setUp() {
        ShadowMidiInputPort.clear();
        ShadowMidiServiceManager.reset();
    }

    @After
    public void restore() {
        MainActivity.midiOutput.closePorts();
        ShadowMidiServiceManager.reset();
        MainActivity.midiEnabled = false;
        // Vocal, harmony, guitar and bass go back to channels 0 to 3, since the played-song test
        // sets 4 to 7 through the preferences.
        MainActivity.vocalChannel = 0;
        MainActivity.harmonyChannel = 1;
        MainActivity.guitarChannel = 2;
        MainActivity.bassChannel = 3;
    }

    @Test
    public void thePortIsListedAndOpenedWithATestNote() {
        MainActivity main = AppTest.start();
        Spinner spinner = main.findViewById(R.id.spinner);
        assertEquals(2, spinner.getCount());
        assertEquals("Select midi device", spinner.getItemAtPosition(0));
        assertEquals("Stand In Synth-DeviceStandIn-One Input[0]", spinner.getItemAtPosition(1));

        openPort(main);
        assertEquals("Midi device connected", ShadowToast.getTextOfLatestToast());
        List<byte[]> sent = ShadowMidiInputPort.sent();
        assertEquals(2, sent.size());
        // 0x91 is a note-on (high nibble 9) on channel 1 for key 60 at velocity 127, and 0x81 is
        // the matching note-off.
        assertArrayEquals(new byte[]{(byte) 0x91, 60, 127}, sent.get(0));
        assertArrayEquals(new byte[]{(byte) 0x81, 60, 127}, sent.get(1));
    }

    @Test
    public void eachEntryOpensItsOwnDeviceAlsoNextToATwoPortDeviceOrOnePluggedInLater() throws Exception {
        // a device with two input ports is listed before the stand-in's one
        ShadowMidiServiceManager.plugIn(2, "Two Inputs", 2, 0);
        MainActivity main = AppTest.start();
        Spinner spinner = main.findViewById(R.id.spinner);
        // Entries 1 and 2 are the ports of the two-input device, so entry 3 must open device id 1
        // and not device 2.
        assertEquals("Stand In Synth-DeviceStandIn-Two Inputs[1]", spinner.getItemAtPosition(2));
        assertEquals("Stand In Synth-DeviceStandIn-One Input[0]", spinner.getItemAtPosition(3));
        openPort(main, 3, 1);

        // a device plugged in after the start gets an entry of its own
        ShadowMidiServiceManager.plugIn(3, "Later", 1, 0);
        // Idling lets the device-added callback run, which appends the later device's entry at
        // position 4.
        AppTest.idle();
        assertEquals("Stand In Synth-DeviceStandIn-Later[0]", spinner.getItemAtPosition(4));
        openPort(main, 4, 3);
        assertTrue(main.midiConnected);
    }

    @Test
    public void aPlayedSongsNotesReachThePortOnTheirChannels() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enablemidiout", true)
                .putString("midioutvocalchannel", "4").putString("midioutharmonychannel", "5")
                .putString("midioutguitarchannel", "6").putString("midioutbasschannel", "7").commit();
        MainActivity main = AppTest.start();
        openPort(main);
        main.findViewById(R.id.generatebutton).performClick();
        ShadowMidiInputPort.clear();

        main.findViewById(R.id.playbutton).performClick();
        Set<Integer> channels = new HashSet<>();
        // This polls for up to 20 s. Each pass adds the channel of every note-on to the set, until
        // channels 4 to 7 have all appeared.
        assertTrue(AppTest.waitFor(() -> {
            for (byte[] m : ShadowMidiInputPort.sent()) {
                // For example, status 0x95 gives 0x95 & 0xF0 = 0x90, a note-on, and 0x95 & 0x0F =
                // 5, channel 5.
                if ((m[0] & 0xF0) == 0x90) channels.add(m[0] & 0x0F);
            }
            return channels.containsAll(Arrays.asList(4, 5, 6, 7));
        }, 20000));
        main.findViewById(R.id.pushButtonStop).performClick();
        // Waiting for playback to stop makes sure the closing note-offs are recorded before the
        // check below.
        assertTrue(AppTest.waitFor(() -> !main.songPlayback.running, 5000));

        // only the four instruments' channels, and every note sent is ended again
        assertEquals(new HashSet<>(Arrays.asList(4, 5, 6, 7)), channels);
        Set<Integer> held = new HashSet<>();
        for (byte[] m : ShadowMidiInputPort.sent()) {
            // The channel goes in the high byte and the key in the low byte, so channel 5 with key
            // 60 gives 5 << 8 | 60 = 1340.
            int channelAndKey = (m[0] & 0x0F) << 8 | m[1];
            // A second note-on for a pair that is still held fails the test, a note-off frees the
            // pair, and the set must end empty.
            if ((m[0] & 0xF0) == 0x90) assertTrue("held twice: " + channelAndKey, held.add(channelAndKey));
            if ((m[0] & 0xF0) == 0x80) held.remove(channelAndKey);
        }
        assertEquals(new HashSet<>(), held);
    }

    @Test
    public void aNoteIsSentAsStatusWithChannelThenKeyAndVelocity() {
        MainActivity main = AppTest.start();
        openPort(main);
        main.findViewById(R.id.generatebutton).performClick();
        ShadowMidiInputPort.clear();

        InstrumentTrack lead = ((Phrase) MainActivity.song.sections.get(0).phrases.get(0)).vocalTrack;
        // C#4 is key 61, and channel 15 makes the status bytes 0x9F for the note and 0x8F for its
        // release, which is sent with velocity 0.
        lead.sendNote("C#4", 15);
        lead.sendNoteRelease("C#4", 15);
        List<byte[]> sent = ShadowMidiInputPort.sent();
        assertArrayEquals(new byte[]{(byte) 0x9F, 61, 127}, sent.get(0));
        assertArrayEquals(new byte[]{(byte) 0x8F, 61, 0}, sent.get(1));
    }

    /** Picks the device's port in the spinner, as the user does, and waits until it is open. */
    private static void openPort(MainActivity main) {
        Spinner spinner = main.findViewById(R.id.spinner);
        // Passing false selects the entry without animation. The selection listener then opens the
        // port in the background, which is why the helper waits.
        spinner.setSelection(1, false);
        assertTrue(AppTest.waitFor(() -> main.midiConnected, 5000));
    }

    /** Picks the spinner's entry and waits until the device of that id is open. */
    private static void openPort(MainActivity main, int entry, int deviceId) {
        ((Spinner) main.findViewById(R.id.spinner)).setSelection(entry, false);
        assertTrue(AppTest.waitFor(() -> {
            // The device field stays null until an open completes, so it is checked for null
            // before its id is read.
            MidiDevice open = MainActivity.midiOutput.device;
            return open != null && open.getInfo().getId() == deviceId && main.midiConnected;
        }, 5000));
    }
}
