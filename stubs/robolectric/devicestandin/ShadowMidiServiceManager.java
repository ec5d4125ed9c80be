// Stands in, under Robolectric, for the device's MIDI service: it publishes Context.MIDI_SERVICE
// with one MIDI device that has one input port (and no output port). What the port is sent is
// recorded by ShadowMidiInputPort.
package devicestandin;

import android.content.Context;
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

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ShadowMidiServiceManager extends ShadowServiceManager {

    public static final String NAME = "Stand In Synth";
    public static final String MANUFACTURER = "DeviceStandIn";
    public static final String PRODUCT = "One Input";

    @Implementation
    protected static IBinder getService(String name) {
        if (!Context.MIDI_SERVICE.equals(name)) {
            return ShadowServiceManager.getService(name);
        }
        Binder binder = new Binder();
        binder.attachInterface(new MidiService(), IMidiManager.Stub.DESCRIPTOR);
        return binder;
    }

    /** The service side of MidiManager: it knows the one device and opens it. */
    static class MidiService extends IMidiManager.Default {

        private final MidiDeviceInfo device;

        MidiService() {
            Bundle properties = new Bundle();
            properties.putString(MidiDeviceInfo.PROPERTY_NAME, NAME);
            properties.putString(MidiDeviceInfo.PROPERTY_MANUFACTURER, MANUFACTURER);
            properties.putString(MidiDeviceInfo.PROPERTY_PRODUCT, PRODUCT);
            device = new MidiDeviceInfo(MidiDeviceInfo.TYPE_VIRTUAL, 1, 1, 0,
                    new String[] {"input"}, new String[0], properties, false,
                    MidiDeviceInfo.PROTOCOL_UNKNOWN);
        }

        @Override
        public MidiDeviceInfo[] getDevices() {
            return new MidiDeviceInfo[] {device};
        }

        @Override
        public void openDevice(IBinder token, MidiDeviceInfo info, IMidiDeviceOpenCallback callback)
                throws RemoteException {
            if (info.getId() != device.getId()) {
                throw new IllegalArgumentException("device does not exist: " + info);
            }
            // MidiManager posts the opened device to the caller's handler.
            callback.onDeviceOpened(new DeviceServer(device), new Binder());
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
