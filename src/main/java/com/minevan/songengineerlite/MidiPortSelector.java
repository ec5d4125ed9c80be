/*
 * Lists the input ports of attached MIDI devices in a spinner and keeps one chosen port open for
 * sending three-byte messages. The constructor fills the spinner with a prompt entry, then one
 * "name-manufacturer-product[port]" label per port, keeping portDevices aligned with those labels.
 * It also registers a callback that adds and removes labels as devices come and go. Picking a
 * label finds its device by position and calls openDevice, which opens it asynchronously, reads
 * the port number back out of the label and stores the device and port for sendNoteOn and
 * sendNoteOff. Picking the prompt closes both and clears activity.midiConnected.
 */
package com.minevan.songengineerlite;

import android.content.Context;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

public class MidiPortSelector {

    MainActivity activity = null;
    MidiManager midiManager = null;
    MidiDeviceInfo selectedDevice;
    MidiDeviceInfo[] devices = null;
    // The device of each spinner entry after the prompt, in the spinner's order: a device with two
    // input ports has two entries, a device with none has none.
    ArrayList<MidiDeviceInfo> portDevices = new ArrayList<>();
    /**
     * 1 makes portCount report input ports; any other value makes it report output ports.
     */
    int direction = 1;
    /**
     * Stays null until openDevice's listener opens a port; sends made while it is null are
     * dropped.
     */
    MidiInputPort inputPort = null;
    int portIndex = 0;
    MidiDevice device = null;
    /**
     * Reused by every send, so each call overwrites the bytes of the one before.
     */
    byte[] messageBuffer = new byte[3];
    Spinner spinner;
    ArrayAdapter<String> spinnerArrayAdapter;
    MidiManager.DeviceCallback deviceCallback;

    private int portCount(MidiDeviceInfo deviceInfo) {

        if (direction == 1) {

            return deviceInfo.getInputPortCount();
        } else {

            return deviceInfo.getOutputPortCount();
        }
    }

    /**
     * All sends share messageBuffer. If there is no open port, the resulting exception is swallowed
     * and the message is dropped silently.
     */
    private void sendMessage(int status, int data1, int data2) {
        try {

            messageBuffer[0] = (byte) status;

            messageBuffer[1] = (byte) data1;
            messageBuffer[2] = (byte) data2;

            inputPort.send(messageBuffer, 0, 3);
        } catch (Exception e) {

        }

    }

    /**
     * Works like sendMessage, but the timestamp is on the System.nanoTime clock, so the port
     * delivers the message at that time rather than at once.
     */
    private void sendMessageAt(int status, int data1, int data2, long timestamp) {
        try {

            messageBuffer[0] = (byte) status;

            messageBuffer[1] = (byte) data1;
            messageBuffer[2] = (byte) data2;

            inputPort.send(messageBuffer, 0, 3, timestamp);
        } catch (Exception e) {

        }

    }

    /**
     * Each close has its own try, so a null or failing inputPort does not stop the device from
     * closing. A field is set to null only when its close succeeded, and calling this with nothing
     * open just swallows two exceptions.
     */
    void closePorts() {
        try{
            inputPort.close();
            inputPort = null;
        } catch (Exception e){

        }
        try{
            device.close();
            device= null;
        } catch (Exception e){

        }
    }


    /**
     * The open result arrives later, on the main thread, through the listener, so device and
     * inputPort are not set yet when this returns. item must be the chosen spinner label, since
     * the port number is read from it.
     */
    void openDevice(String item ) {

        try {
            closePorts();
        } catch(Exception e){


        }

        try{

            midiManager.openDevice(selectedDevice, new MidiManager.OnDeviceOpenedListener() {
                    public void onDeviceOpened(MidiDevice dev) {
                        if (dev == null) {
                            Toast toast= Toast.makeText(activity,
                                    "Midi device can not be opened.", Toast.LENGTH_SHORT);

                            toast.show();
                            activity.midiConnected = false;
                        } else {
                            // A device still open from an earlier selection is closed first, so
                            // only one device stays open.
                            closePorts();
                            device = dev;
                            try {

                                Toast toast= Toast.makeText(activity,
                                        "Midi device connected", Toast.LENGTH_SHORT);

                                toast.show();
                                // The port defaults to 0 when parsing fails. For "A-B-C[1]" the
                                // text between the first "[" and the first "]" gives 1. A name
                                // that itself contains a bracket makes parsing fail, so port 0 is
                                // used.
                                portIndex = 0;
                                try {
                                    // the port number is written in brackets at the end of the item
                                    portIndex = Integer.parseInt(item.substring(item.indexOf("[") + 1, item.indexOf("]")));
                                } catch (Exception e) {


                                }
                                inputPort = device.openInputPort(portIndex);
                                if (inputPort == null) {
                                    Toast toast2= Toast.makeText(activity,
                                            "Port can not be opened", Toast.LENGTH_SHORT);

                                    toast2.show();
                                    activity.midiConnected = false;
                                } else {
                                    activity.midiConnected = true;


                                    long startTime = System.nanoTime();
                                    // After the byte cast, -111 is status 0x91, a note-on on the
                                    // second channel, for key 60 at velocity 127. The following
                                    // -127 is 0x81, the matching note-off, so a successful
                                    // connection plays a one-second test note.
                                    sendMessageAt(-111, 60, 127, startTime);
                                    // Both messages are timed from the same startTime, and the second is
                                    // scheduled 1,000,000,000 ns (one second) after the first.
                                    sendMessageAt(-127, 60, 127, startTime + 1000000000);

                                }
                            } catch (Exception e) {

                            }
                        }

                    }
                },
                new Handler(Looper.getMainLooper())
        );
        }


        catch (Exception e) {

            // Shows the message of any exception thrown by the openDevice call itself, before any
            // listener runs.
            Toast toast = Toast.makeText(activity,
                    e.getMessage(), Toast.LENGTH_LONG);

            toast.show();


        }
    }

    /**
     * Subtracting 128 gives a note-off status after the byte cast: channel 0 gives -128, which is
     * byte 0x80, and channel 15 gives 0x8F.
     */
    void sendNoteOff(int midiChannel, int note, int velocity) {
        sendMessage(midiChannel - 128, note, velocity);
    }

    /**
     * Subtracting 112 gives a note-on status: channel 0 gives -112, which is byte 0x90, and
     * channel 15 gives 0x9F.
     */
    void sendNoteOn(int midiChannel, int note, int velocity) {
        sendMessage(midiChannel - 112, note, velocity);
    }

    /**
     * context must be a MainActivity whose layout holds R.id.spinner. The whole body sits in one
     * try, so a failure partway leaves the selector partly set up and shows no error.
     */
    public MidiPortSelector( Context context ) {
        try {

        activity = (MainActivity) context;
        midiManager = (MidiManager) activity.getSystemService(Context.MIDI_SERVICE);
        spinner = activity.findViewById(R.id.spinner);

        spinnerArrayAdapter = new ArrayAdapter<String>(spinner.getContext(), android.R.layout.simple_spinner_item); //selected item will look like a spinner set from XML
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setVisibility(View.VISIBLE);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                String item= parent.getItemAtPosition(position).toString();

                try {


                    // The prompt occupies position 0, so position - 1 indexes portDevices, which
                    // holds one entry per label after it.
                    if (!item.equals("Select midi device")) {


                        selectedDevice = portDevices.get(position - 1);

                        openDevice(item);

                    } else {
                        activity.midiConnected = false;
                        closePorts();

                    }

                } catch (Exception e) {

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        // Devices attached at this point are listed here; devices attached later come in through
        // onDeviceAdded.
        devices = midiManager.getDevices();

        spinnerArrayAdapter.add("Select midi device");

        spinnerArrayAdapter.notifyDataSetChanged();

        if (devices.length > 0) {

            try {
                for (MidiDeviceInfo deviceInfo : devices) {

                    String name = deviceInfo.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);
                    String manufacturer = deviceInfo.getProperties().getString(MidiDeviceInfo.PROPERTY_MANUFACTURER);
                    String product = deviceInfo.getProperties().getString(MidiDeviceInfo.PROPERTY_PRODUCT);
                    int portCount = portCount(deviceInfo);

                    for (int portNumber = 0; portNumber < portCount; portNumber++) {
                        // Only ports of input type get an entry, and each label is added together
                        // with its portDevices entry so that their positions keep matching.
                        if (deviceInfo.getPorts()[portNumber].getType() == MidiDeviceInfo.PortInfo.TYPE_INPUT) {

                            spinnerArrayAdapter.add(name + "-" + manufacturer + "-" + product + "[" + String.valueOf(portNumber) + "]");
                            portDevices.add(deviceInfo);
                            spinnerArrayAdapter.notifyDataSetChanged();
                        }

                    }

                }
            } catch (Exception e) {
            }
        }


        // The callbacks run on the main looper, so the adapter is only changed on the UI thread.
        midiManager.registerDeviceCallback(deviceCallback = new MidiManager.DeviceCallback() {

            // Builds the same labels as the constructor loop and appends them at the end, in step
            // with portDevices.
            public void onDeviceAdded(MidiDeviceInfo deviceInfo) {

                try {

                    String name = deviceInfo.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);
                    String manufacturer = deviceInfo.getProperties().getString(MidiDeviceInfo.PROPERTY_MANUFACTURER);
                    String product = deviceInfo.getProperties().getString(MidiDeviceInfo.PROPERTY_PRODUCT);
                    int portCount = portCount(deviceInfo);

                    for (int portNumber = 0; portNumber < portCount; portNumber++) {
                        if (deviceInfo.getPorts()[portNumber].getType() == MidiDeviceInfo.PortInfo.TYPE_INPUT) {

                            spinnerArrayAdapter.add(name + "-" + manufacturer + "-" + product + "[" + String.valueOf(portNumber) + "]");
                            portDevices.add(deviceInfo);
                            spinnerArrayAdapter.notifyDataSetChanged();
                        }

                    }

                } catch (Exception e) {

                }

            }

            @Override
            public void onDeviceRemoved(MidiDeviceInfo device) {
                try {

                    String name = device.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);

                    String manufacturer = device.getProperties().getString(MidiDeviceInfo.PROPERTY_MANUFACTURER);
                    String product = device.getProperties().getString(MidiDeviceInfo.PROPERTY_PRODUCT);
                    int portCount = portCount(device);

                    for (int portNumber = 0; portNumber < portCount; portNumber++) {
                        if (device.getPorts()[portNumber].getType() == MidiDeviceInfo.PortInfo.TYPE_INPUT) {

                            spinnerArrayAdapter.remove(name + "-" + manufacturer + "-" + product + "[" + String.valueOf(portNumber) + "]");
                            portDevices.remove(device);
                            spinnerArrayAdapter.notifyDataSetChanged();
                        }

                    }
                } catch (Exception e) {
                }
            }

        }, new Handler(Looper.getMainLooper()));



    } catch(Exception e){

        }
    }
}
