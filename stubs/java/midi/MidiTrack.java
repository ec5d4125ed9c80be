// Stand-in for the small MIDI-writer library the app used: one track of a Standard MIDI File
// (format 1, six tracks, 16 ticks per quarter note). Events are kept in memory; every write
// serialises them again and adds End-of-Track at that moment, so a track can be written any
// number of times. The track that writes the file header also carries the tempo.
package midi;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class MidiTrack {
    static final int TRACK_COUNT = 6;
    static final int TICKS_PER_QUARTER = 16;

    private final int bpm;
    private final int channel;
    private final ByteArrayOutputStream events = new ByteArrayOutputStream();
    private final ArrayList<Integer> sounding = new ArrayList<>();

    public MidiTrack(int bpm, int channel) {
        this.bpm = bpm;
        this.channel = channel & 0x0F;
    }

    /** Program Change on this track's channel. */
    public void setInstrument(int program) {
        writeDelta(0);
        events.write(0xC0 | channel);
        events.write(program & 0x7F);
    }

    /** delta is the number of ticks since the previous event on this track. */
    public void noteOn(int delta, int note, int velocity) {
        writeDelta(delta);
        events.write(0x90 | channel);
        events.write(note & 0x7F);
        events.write(velocity & 0x7F);
        if (velocity > 0) {
            sounding.add(note);
        } else {
            sounding.remove(Integer.valueOf(note));
        }
    }

    public void noteOff(int delta, int note) {
        writeDelta(delta);
        events.write(0x80 | channel);
        events.write(note & 0x7F);
        events.write(0);
        sounding.remove(Integer.valueOf(note));
    }

    /** Releases every note still sounding on this track; the track stays writable. */
    public void finish() {
        while (!sounding.isEmpty()) {
            noteOff(0, sounding.get(0));
        }
    }

    /** Creates or truncates the file and writes the header and this track. */
    public void writeFile(String path) throws IOException {
        FileOutputStream out = new FileOutputStream(path, false);
        try {
            writeHeader(out);
            writeChunk(out, true);
        } finally {
            out.close();
        }
    }

    /** Appends this track's chunk to a file started by writeFile. */
    public void appendToFile(String path) throws IOException {
        FileOutputStream out = new FileOutputStream(path, true);
        try {
            writeChunk(out, false);
        } finally {
            out.close();
        }
    }

    /**
     * Creates fileName in the shared Music folder through MediaStore, writes the header and this
     * track, and returns the open stream for the other tracks. The caller closes it.
     */
    public OutputStream openMusicStream(String fileName, ContentResolver resolver) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/midi");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Music/");
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + fileName);
        }
        OutputStream out = resolver.openOutputStream(uri);
        if (out == null) {
            throw new IOException("No stream for " + uri);
        }
        writeHeader(out);
        writeChunk(out, true);
        return out;
    }

    /** Writes this track's chunk only. */
    public void writeTo(OutputStream out) throws IOException {
        writeChunk(out, false);
    }

    private void writeHeader(OutputStream out) throws IOException {
        out.write(new byte[]{'M', 'T', 'h', 'd'});
        writeInt(out, 6);
        writeShort(out, 1);
        writeShort(out, TRACK_COUNT);
        writeShort(out, TICKS_PER_QUARTER);
    }

    private void writeChunk(OutputStream out, boolean withTempo) throws IOException {
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        if (withTempo && bpm > 0) {
            int microsPerQuarter = 60000000 / bpm;
            chunk.write(new byte[]{0x00, (byte) 0xFF, 0x51, 0x03,
                    (byte) (microsPerQuarter >> 16), (byte) (microsPerQuarter >> 8), (byte) microsPerQuarter});
        }
        events.writeTo(chunk);
        chunk.write(new byte[]{0x00, (byte) 0xFF, 0x2F, 0x00});
        out.write(new byte[]{'M', 'T', 'r', 'k'});
        writeInt(out, chunk.size());
        chunk.writeTo(out);
    }

    /** Variable-length quantity: seven bits per byte, high bit set on all but the last. */
    private void writeDelta(int delta) {
        int value = Math.max(delta, 0);
        int buffer = value & 0x7F;
        while ((value >>>= 7) > 0) {
            buffer <<= 8;
            buffer |= 0x80 | (value & 0x7F);
        }
        while (true) {
            events.write(buffer & 0xFF);
            if ((buffer & 0x80) != 0) {
                buffer >>>= 8;
            } else {
                break;
            }
        }
    }

    private static void writeInt(OutputStream out, int value) throws IOException {
        out.write(new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }

    private static void writeShort(OutputStream out, int value) throws IOException {
        out.write(new byte[]{(byte) (value >> 8), (byte) value});
    }
}
