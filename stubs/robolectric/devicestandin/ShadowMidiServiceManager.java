// Stands in, under Robolectric, for the device's MIDI service: it publishes Context.MIDI_SERVICE
// with one MIDI device that has one input port (and no output port). A test can plug in more
// devices (plugIn) and go back to the one (reset). What the ports are sent is recorded by
// ShadowMidiInputPort.
package devicestandin;

import android.content.Context;
import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ShadowMidiServiceManager extends ShadowServiceManager {

    public static final String NAME = "Stand In Synth";
    public static final String MANUFACTURER = "DeviceStandIn";
    public static final String PRODUCT = "One Input";

    private static final List<MidiDeviceInfo> devices = new ArrayList<>();
    // Held weakly: a screen's MidiManager holds its listener for as long as the screen lives.
    private static final Set<IMidiDeviceListener> listeners =
            Collections.newSetFromMap(new WeakHashMap<IMidiDeviceListener, Boolean>());

    static {
        reset();
    }

    /** Back to the one device, with no device listeners. */
    public static synchronized void reset() {
        devices.clear();
        listeners.clear();
        devices.add(device(1, NAME, MANUFACTURER, PRODUCT, 1, 0));
    }

    /**
     * Plugs in a device with these ports, listed before the devices already there, and tells the
     * registered listeners; returns it.
     */
    public static synchronized MidiDeviceInfo plugIn(int id, String product, int inputPorts, int outputPorts)
            throws RemoteException {
        MidiDeviceInfo info = device(id, NAME, MANUFACTURER, product, inputPorts, outputPorts);
        devices.add(0, info);
        for (IMidiDeviceListener listener : listeners) listener.onDeviceAdded(info);
        return info;
    }

    private static MidiDeviceInfo device(int id, String name, String manufacturer, String product,
            int inputPorts, int outputPorts) {
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, name);
        properties.putString(MidiDeviceInfo.PROPERTY_MANUFACTURER, manufacturer);
        properties.putString(MidiDeviceInfo.PROPERTY_PRODUCT, product);
        return new MidiDeviceInfo(MidiDeviceInfo.TYPE_VIRTUAL, id, inputPorts, outputPorts,
                names("input", inputPorts), names("output", outputPorts), properties, false,
                MidiDeviceInfo.PROTOCOL_UNKNOWN);
    }

    private static String[] names(String name, int count) {
        String[] names = new String[count];
        for (int i = 0; i < count; i++) names[i] = name;
        return names;
    }

    @Implementation
    protected static IBinder getService(String name) {
        if (!Context.MIDI_SERVICE.equals(name)) {
            return ShadowServiceManager.getService(name);
        }
        Binder binder = new Binder();
        binder.attachInterface(new MidiService(), IMidiManager.Stub.DESCRIPTOR);
        return binder;
    }

    /** The service side of MidiManager: it knows the devices, tells of new ones and opens them. */
    static class MidiService extends IMidiManager.Default {

        @Override
        public MidiDeviceInfo[] getDevices() {
            synchronized (ShadowMidiServiceManager.class) {
                return devices.toArray(new MidiDeviceInfo[0]);
            }
        }

        @Override
        public void registerListener(IBinder token, IMidiDeviceListener listener) {
            synchronized (ShadowMidiServiceManager.class) {
                listeners.add(listener);
            }
        }

        @Override
        public void unregisterListener(IBinder token, IMidiDeviceListener listener) {
            synchronized (ShadowMidiServiceManager.class) {
                listeners.remove(listener);
            }
        }

        @Override
        public void openDevice(IBinder token, MidiDeviceInfo info, IMidiDeviceOpenCallback callback)
                throws RemoteException {
            synchronized (ShadowMidiServiceManager.class) {
                if (!devices.contains(info)) {
                    throw new IllegalArgumentException("device does not exist: " + info);
                }
            }
            // MidiManager posts the opened device to the caller's handler.
            callback.onDeviceOpened(new DeviceServer(info), new Binder());
        }
    }

    /** The device side of MidiDevice: it hands out its input port. */
    static class DeviceServer extends IMidiDeviceServer.Default {

        private final MidiDeviceInfo info;

        DeviceServer(MidiDeviceInfo info) {
            this.info = info;
        }

        @Override
        public FileDescriptor openInputPort(IBinder token, int portNumber) {
            // MidiInputPort writes nowhere: ShadowMidiInputPort records what it is sent.
            return portNumber >= 0 && portNumber < info.getInputPortCount() ? new FileDescriptor() : null;
        }

        @Override
        public MidiDeviceInfo getDeviceInfo() {
            return info;
        }
    }
}
