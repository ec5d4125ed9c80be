package com.minevan.songengineerlite;

import android.media.SoundPool;

import java.util.ArrayList;

/**
 * Follows EditPartActivity's life cycle for the SoundPools its tracks play through: pause() holds
 * their streams when the screen leaves, resume() lets them go on, release() stops the streams the
 * tracks still hold. The native engine is started and stopped by the activity itself.
 */
class EditSoundHelper {
    EditPartActivity activity;
    /**
     * When true, pause() leaves the streams playing.
     */
    boolean keepPlaying;
    /**
     * Only tracks of this partKind are handled; an empty string means every track.
     */
    String partKind;

    EditSoundHelper(EditPartActivity activity, boolean keepPlaying, String partKind) {
        this.activity = activity;
        this.keepPlaying = keepPlaying;
        this.partKind = partKind;
    }

    /**
     * The editor's tracks of the chosen kind, from the activity's shared list.
     */
    ArrayList<InstrumentTrack> tracks() {
        ArrayList<InstrumentTrack> list = new ArrayList<>();
        for (InstrumentTrack t : EditPartActivity.instruments) {
            if (partKind.equals("") || partKind.equals(t.partKind)) list.add(t);
        }
        return list;
    }

    /**
     * Each SoundPool once, as the tracks share the pools of their instrument.
     */
    ArrayList<SoundPool> pools() {
        ArrayList<SoundPool> list = new ArrayList<>();
        for (InstrumentTrack t : tracks()) {
            if (t.soundPool != null && !list.contains(t.soundPool)) list.add(t.soundPool);
        }
        return list;
    }

    void pause() {
        if (keepPlaying || !MainActivity.useSoundPool) return;
        for (SoundPool pool : pools()) pool.autoPause();
    }

    void resume() {
        if (keepPlaying || !MainActivity.useSoundPool) return;
        for (SoundPool pool : pools()) pool.autoResume();
    }

    void release() {
        if (MainActivity.useSoundPool) {
            for (InstrumentTrack t : tracks()) {
                if (t.soundPool == null) continue;
                for (int streamId : t.activeStreamIds) t.soundPool.stop(streamId);
            }
        }
        activity = null;
    }
}
