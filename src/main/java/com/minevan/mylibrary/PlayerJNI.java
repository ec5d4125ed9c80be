/*
 * Bridges Java to the native library "libraryplayer". The constructor loads the library, reads the
 * device's output sample rate and frames per buffer from AudioManager, hands them to native code,
 * then sets up and starts the stream with audioType. loadWavAsset copies a raw resource into a
 * byte array for a numbered slot and sends it with voiceCount. play and stop pass a slot number to
 * the native trigger calls.
 */
package com.minevan.mylibrary;

import android.content.Context;
import android.media.AudioManager;

import java.io.InputStream;

public class PlayerJNI {
    Context context;
    int audioType = 2;
    int voiceCount = 1;

    public void play(int slot){
        trigger(slot);
    }
    public void stop(int slot){
        triggerStop(slot);
    }
    public boolean loadWavAsset(int resourceId, int slot, float fGain) {
        boolean load = false;
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            // available() is taken as the whole resource length, and the buffer is sized from it.
            int size = in.available();
            byte[] buffer = new byte[size];
            in.read(buffer, 0, size);
            load=loadWavAssetNative(buffer, slot,  fGain,  voiceCount);
        }
        catch (Exception e){
            ;}
        return load;
    }
    public PlayerJNI(Context con, int audioType2, int voiceCount2) {
        context=con;
        // Every native method below needs this library loaded, so it is loaded before the first
        // native call.
        System.loadLibrary("libraryplayer"); // библиотеката от C++
        audioType=audioType2;
        voiceCount=voiceCount2;

        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);// Get the audio manager  from its system service
        String samplingRate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE); // Get the relevant property
        // If getProperty returns null or a non-numeric string, parseInt throws and the constructor
        // fails before any stream setup.
        int sampleRate = Integer.parseInt(samplingRate); // Convert to a readable value
        String burstSizeStr= audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER); // Get the audio manager property
        int burstSize=Integer.parseInt(burstSizeStr);
        // The default rate and burst size are passed before the stream is set up and started.
        setDefaultStreamValues(sampleRate, burstSize); // Pass these back to the C++ module
        setupAudioStreamNative(audioType);
        startAudioStreamNative();
    }

    public native void setupAudioStreamNative(int audioApi); // Route calls through to the C++ audio engine
    public native void startAudioStreamNative();
    public native int startNative();
    public native int stopNative();
    public native boolean loadWavAssetNative(byte[] byteArray,int slot, float fGain, int voiceCount);
    public native void unloadWavAssetsNative();
    public native void setDefaultStreamValues(int defaultSampleRate, int defaultFramesPerBurst);
    public native void trigger(int slot);
    public native void triggerStop(int slot);
    public native void setGain(int slot, float g);
}
