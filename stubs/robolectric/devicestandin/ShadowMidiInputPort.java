// Stands in, under Robolectric, for the receiving end of a MIDI device's input port: every
// message sent to an open MidiInputPort is recorded, in order, with its timestamp.
package devicestandin;

import android.media.midi.MidiInputPort;

import dalvik.system.CloseGuard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(MidiInputPort.class)
public class ShadowMidiInputPort {

    private static final List<byte[]> messages = new ArrayList<>();
    private static final List<Long> timestamps = new ArrayList<>();

    @RealObject
    private MidiInputPort realPort;
    private boolean closed;

    @Implementation
    protected void onSend(byte[] msg, int offset, int count, long timestamp) throws IOException {
        if (offset < 0 || count < 0 || offset + count > msg.length) {
            throw new IllegalArgumentException("offset or count out of range");
        }
        if (closed) {
            throw new IOException("MidiInputPort is closed");
        }
        synchronized (messages) {
            messages.add(Arrays.copyOfRange(msg, offset, offset + count));
            timestamps.add(timestamp);
        }
    }

    @Implementation
    protected void close() {
        // The real close releases the port's file descriptor through libcore, which needs java.io
        // opened to Robolectric; this port has no descriptor, only its close guard to close.
        if (!closed) {
            closed = true;
            ((CloseGuard) ReflectionHelpers.getField(realPort, "mGuard")).close();
        }
    }

    /** The messages sent so far, oldest first, each as the bytes of one send. */
    public static List<byte[]> sent() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    /** The timestamp of each message in sent() (0 when it was sent without one). */
    public static List<Long> timestamps() {
        synchronized (messages) {
            return new ArrayList<>(timestamps);
        }
    }

    public static void clear() {
        synchronized (messages) {
            messages.clear();
            timestamps.clear();
        }
    }
}
