package com.minevan.songengineerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.SoundPool;
import android.widget.TextView;

import com.minevan.mylibrary.PlayerJNI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sounds load at the start, into the native engine (SampleLoader) or into the SoundPools
 * (SoundLoadTask), and the SoundPools report ready only once their last awaited sample has loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundsTest {

    /**
     * The native engine stand-in, watched at its Java side: what each slot was loaded from, whether
     * the engine took it, and the last gain set on it.
     */
    static class EngineSpy extends PlayerJNI {
        final Map<Integer, Integer> sources = new ConcurrentHashMap<>();
        final Map<Integer, Boolean> accepted = new ConcurrentHashMap<>();
        final Map<Integer, Float> gains = new ConcurrentHashMap<>();

        EngineSpy() {
            super(RuntimeEnvironment.getApplication(), 2, 1);
        }

        @Override
        public boolean loadWavAsset(int resourceId, int slot, float fGain) {
            boolean load = super.loadWavAsset(resourceId, slot, fGain);
            sources.put(slot, resourceId);
            accepted.put(slot, load);
            return load;
        }

        @Override
        public void setGain(int slot, float g) {
            super.setGain(slot, g);
            gains.put(slot, g);
        }
    }

    private final PlayerJNI engineBefore = MainActivity.audioEngine;

    @After
    public void restore() {
        MainActivity.audioEngine = engineBefore;
        MainActivity.useSoundPool = false;
    }

    @Test
    public void startLoadsTheSamplesIntoTheEngine() {
        EngineSpy engine = new EngineSpy();
        MainActivity.audioEngine = engine;
        MainActivity main = AppTest.start();

        assertTrue(AppTest.waitFor(() -> MainActivity.samplesLoaded, 20000));
        assertEquals("\u00a9 Example Studio", ((TextView) main.findViewById(R.id.musicalnoteLabel)).getText().toString());
        assertEquals(main.getString(R.string.loading_done), ShadowToast.getTextOfLatestToast());
        // the named sounds and every note of sound set 1 are in slots the engine accepted
        assertEquals(R.raw.click, (int) engine.sources.get(MainActivity.highNotes.get("click")));
        assertEquals(R.raw.padd, (int) engine.sources.get(MainActivity.lowNotes.get("P")));
        assertEquals(R.raw.beating, (int) engine.sources.get(MainActivity.drumNotes.get("kick")));
        assertEquals(main.getResources().getIdentifier("cs4_1", "raw", main.getPackageName()),
                (int) engine.sources.get(MainActivity.highNotes.get("C#4")));
        int slots = 0;
        for (Map<String, Integer> group : Arrays.asList(MainActivity.highNotes, MainActivity.midNotes,
                MainActivity.lowNotes, MainActivity.upperNotes, MainActivity.drumNotes)) {
            for (int slot : group.values()) {
                assertTrue("slot " + slot, engine.accepted.get(slot));
                slots++;
            }
        }
        // one slot per sound: 39 high, 37 mid, 37 low, 49 upper, 12 drums
        assertEquals(174, slots);
        assertEquals(174, engine.sources.size());
        assertEquals(MainActivity.vocalGain / 100f, engine.gains.get(MainActivity.highNotes.get("A5")), 1e-6f);
    }

    @Test
    public void soundPoolsAreReadyOnlyWhenEachAwaitedSampleHasLoaded() {
        MainActivity.useSoundPool = true;
        MainActivity.drumSounds.clear();
        MainActivity main = AppTest.start();
        assertTrue(AppTest.waitFor(() -> MainActivity.drumSounds.containsKey("ride"), 20000));
        TextView textAudio = main.findViewById(R.id.textAudio);
        assertEquals(main.getString(R.string.loading_wait), textAudio.getText().toString());

        // every sample of every pool finishes loading, except the last ones of the melody (B4,
        // its sample 39) and of the harmony (B2, its sample 49)
        int b4 = main.getResources().getIdentifier("b4_1", "raw", main.getPackageName());
        int b2 = main.getResources().getIdentifier("b2_1", "raw", main.getPackageName());
        for (SoundPool pool : new SoundPool[]{MainActivity.harmonySoundPool, MainActivity.bassSoundPool,
                MainActivity.guitarSoundPool, MainActivity.drumSoundPool, MainActivity.vocalSoundPool}) {
            loadAll(pool, pool == MainActivity.vocalSoundPool ? b4 : pool == MainActivity.guitarSoundPool ? b2 : 0);
        }
        assertFalse(MainActivity.soundsLoaded);
        assertEquals(main.getString(R.string.loading_wait), textAudio.getText().toString());

        shadowOf(MainActivity.vocalSoundPool).notifyResourceLoaded(b4, true);
        assertFalse(MainActivity.soundsLoaded);
        shadowOf(MainActivity.guitarSoundPool).notifyResourceLoaded(b2, true);
        assertTrue(MainActivity.soundsLoaded);
        assertEquals("\u00a9 Example Apps", textAudio.getText().toString());
        assertEquals(main.getString(R.string.sounds_ready), ShadowToast.getTextOfLatestToast());
        assertEquals(39, (int) MainActivity.melodySounds.get("B4"));
        assertEquals(49, (int) MainActivity.guitarSounds.get("B2"));
        assertEquals(MainActivity.melodySounds, MainActivity.vocalSoundIds);
    }

    /** Reports every raw sound the pool was asked to load as loaded, except the one left out. */
    private static void loadAll(SoundPool pool, int leftOut) {
        for (Field f : R.raw.class.getFields()) {
            try {
                int id = f.getInt(null);
                if (id != leftOut) shadowOf(pool).notifyResourceLoaded(id, true);
            } catch (IllegalArgumentException notLoaded) {
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
    }
}
