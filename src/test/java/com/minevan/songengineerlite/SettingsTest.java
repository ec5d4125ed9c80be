package com.minevan.songengineerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.minevan.mylibrary.PlayerJNI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

/**
 * The settings screen, opened from the main screen's menu. Its volumes reach the engine at
 * once, and on return the values reach MainActivity's statics (a changed sound number reloads the
 * samples).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final PlayerJNI engineBefore = MainActivity.audioEngine;

    @After
    public void restore() {
        MainActivity.audioEngine = engineBefore;
        MainActivity.vocalVolume = 100;
        MainActivity.vocalGain = 80;
        MainActivity.vocalSampleSet = 1;
    }

    @Test
    public void settingsShowTheirTitlesAndAVolumeChangeReachesTheEngine() {
        SoundsTest.EngineSpy engine = new SoundsTest.EngineSpy();
        MainActivity.audioEngine = engine;
        MainActivity main = AppTest.start();
        assertTrue(AppTest.waitFor(() -> MainActivity.samplesLoaded, 20000));

        SettingsActivity settings = openSettings(main);
        ListView list = settings.findViewById(android.R.id.list);
        ListAdapter items = list.getAdapter();
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < items.getCount(); i++) {
            CharSequence title = ((Preference) items.getItem(i)).getTitle();
            assertFalse("item " + i, title == null || title.toString().trim().isEmpty());
            titles.add(title.toString());
        }
        // pref_general: 4 categories and 40 preferences
        assertEquals(44, items.getCount());
        assertTrue(titles.contains(main.getString(R.string.pref_cat_midiout)));
        assertTrue(titles.contains(main.getString(R.string.pref_title_leadvolume2)));
        assertTrue(titles.contains(main.getString(R.string.pref_title_timingcorrection)));

        // the user sets the lead volume to 40: the lead's slots get 80% mix x 40%
        engine.gains.clear();
        enter(list, "leadvolume2", "40");
        assertEquals(MainActivity.highNotes.size(), engine.gains.size());
        for (int slot : MainActivity.highNotes.values()) {
            assertEquals(0.32f, engine.gains.get(slot), 1e-6f);
        }

        // back on the main screen the value reaches the static the players read; no sound number
        // changed, so nothing reloads
        engine.sources.clear();
        close(main, settings);
        assertEquals(40, MainActivity.vocalVolume);
        assertEquals(32, MainActivity.vocalGain);
        assertTrue(MainActivity.samplesLoaded && engine.sources.isEmpty());
    }

    @Test
    public void aSoundNumberChangeReloadsTheSamples() {
        SoundsTest.EngineSpy engine = new SoundsTest.EngineSpy();
        MainActivity.audioEngine = engine;
        MainActivity main = AppTest.start();
        assertTrue(AppTest.waitFor(() -> MainActivity.samplesLoaded, 20000));

        SettingsActivity settings = openSettings(main);
        enter(settings.findViewById(android.R.id.list), "selectedsoundnumbervocalplay2", "2");
        engine.sources.clear();
        close(main, settings);

        assertEquals(2, MainActivity.vocalSampleSet);
        assertTrue(AppTest.waitFor(() -> MainActivity.samplesLoaded && !engine.sources.isEmpty(), 20000));
        // the lead's notes now come from sound set 2, of which the app has no files
        assertEquals(R.raw.click, (int) engine.sources.get(MainActivity.highNotes.get("click")));
        assertEquals(0, (int) engine.sources.get(MainActivity.highNotes.get("C5")));
    }

    private Intent settingsIntent;

    private SettingsActivity openSettings(MainActivity main) {
        assertTrue(shadowOf(main).clickMenuItem(R.id.settings));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        settingsIntent = started.intent;
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        AppTest.idle();
        return settings;
    }

    /** Taps the preference in the list, types the value into its dialog and confirms. */
    private static void enter(ListView list, String key, String value) {
        ListAdapter items = list.getAdapter();
        int position = -1;
        for (int i = 0; i < items.getCount(); i++) {
            if (key.equals(((Preference) items.getItem(i)).getKey())) position = i;
        }
        assertTrue(key, position >= 0);
        list.performItemClick(null, position, items.getItemId(position));
        AppTest.idle();
        EditTextPreference preference = (EditTextPreference) items.getItem(position);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        preference.getEditText().setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.idle();
    }

    /** Leaves the settings screen as the back key does; the main screen gets its result. */
    private void close(MainActivity main, SettingsActivity settings) {
        settings.finish();
        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
        AppTest.idle();
    }
}
