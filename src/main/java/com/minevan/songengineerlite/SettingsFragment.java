/*
 * onCreate loads the preference XML and sets titles and summaries key by key. Below API 35 it then
 * removes any preference left without a title. The change listener is registered only between
 * onResume and onPause, so volume edits reach the audio engine only while the screen is resumed.
 * Each volume key turns its stored percentage and a mix value from MainActivity into a gain. Every
 * error in these steps is caught and ignored.
 */
package com.minevan.songengineerlite;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

/**
 * Builds the settings screen from R.xml.pref_general with titles and summaries from MainActivity,
 * and pushes saved volume changes to MainActivity.audioEngine through setGain.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    // Recursively removes preferences that have no title
    void hideEmptyPreferences(PreferenceScreen screen) {
        int i;
        try {
            // A null screen throws here, and the method returns without removing anything.
            i = screen.getPreferenceCount() - 1;
        }
        catch (Exception e){return;}
        // Walks from the last index down, so removing item i does not shift the items still to be
        // visited. With three items, removing index 2 leaves 1 and 0 in place.
        while (i >= 0) {
            try {
                Preference p = screen.getPreference(i);
                // Nested screens are searched but never removed, even when left empty. Categories
                // are not PreferenceScreen instances, so they are judged by their own title and
                // their children are not visited.
                if (p instanceof PreferenceScreen)
                    hideEmptyPreferences((PreferenceScreen) p);
                else if(p.getTitle()==null || p.getTitle().toString().trim().isEmpty())
                    screen.removePreference(p);
            }
            catch (Exception e){
                // A failure on one item skips just that item, and the loop goes on.
                ;} //Ignored
            i--;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // findPreference returns null for a key missing from the XML. The call on it then throws,
        // and every later line in this block is skipped.
        try {
            addPreferencesFromResource(R.xml.pref_general);
            // Category headers come first, then each setting's title and summary, all taken from
            // static strings in MainActivity.
            findPreference("settingscategory_playbacksettings").setTitle(MainActivity.playbackCategoryTitle);
            findPreference("settingscategory_midisettings").setTitle(MainActivity.midiCategoryTitle);
            findPreference("settingscategory_edit").setTitle(MainActivity.editCategoryTitle);
            findPreference("settingscategory_midiout").setTitle(MainActivity.midiOutCategoryTitle);

            findPreference("selectedsoundnumberharmonyplay2").setTitle(MainActivity.harmonySoundTitle);
            findPreference("selectedsoundnumberharmonyplay2").setSummary(MainActivity.harmonySoundSummary);
            findPreference("selectedsoundnumbervocalplay2").setTitle(MainActivity.vocalSoundTitle);
            findPreference("selectedsoundnumbervocalplay2").setSummary(MainActivity.vocalSoundSummary);
            findPreference("selectedsoundnumberguitarplay2").setTitle(MainActivity.guitarSoundTitle);
            findPreference("selectedsoundnumberguitarplay2").setSummary(MainActivity.guitarSoundSummary);
            findPreference("selectedsoundnumberbassplay2").setTitle(MainActivity.bassSoundTitle);
            findPreference("selectedsoundnumberbassplay2").setSummary(MainActivity.bassSoundSummary);
            findPreference("harmonyvolume2").setTitle(MainActivity.harmonyVolumeTitle);
            findPreference("harmonyvolume2").setSummary(MainActivity.harmonyVolumeSummary);
            findPreference("leadvolume2").setTitle(MainActivity.leadVolumeTitle);
            findPreference("leadvolume2").setSummary(MainActivity.leadVolumeSummary);
            findPreference("guitarvolume2").setTitle(MainActivity.guitarVolumeTitle);
            findPreference("guitarvolume2").setSummary(MainActivity.guitarVolumeSummary);
            findPreference("bassvolume2").setTitle(MainActivity.bassVolumeTitle);
            findPreference("bassvolume2").setSummary(MainActivity.bassVolumeSummary);
            findPreference("kickvolume2").setTitle(MainActivity.kickVolumeTitle);
            findPreference("kickvolume2").setSummary(MainActivity.kickVolumeSummary);
            findPreference("snarevolume2").setTitle(MainActivity.snareVolumeTitle);
            findPreference("snarevolume2").setSummary(MainActivity.snareVolumeSummary);
            findPreference("closedhatsvolume2").setTitle(MainActivity.closedHatsVolumeTitle);
            findPreference("closedhatsvolume2").setSummary(MainActivity.closedHatsVolumeSummary);
            findPreference("openhatsvolume2").setTitle(MainActivity.openHatsVolumeTitle);
            findPreference("openhatsvolume2").setSummary(MainActivity.openHatsVolumeSummary);
            findPreference("pedalhihatvolume2").setTitle(MainActivity.pedalHihatVolumeTitle);
            findPreference("pedalhihatvolume2").setSummary(MainActivity.pedalHihatVolumeSummary);
            findPreference("crashvolume2").setTitle(MainActivity.crashVolumeTitle);
            findPreference("crashvolume2").setSummary(MainActivity.crashVolumeSummary);
            findPreference("ridevolume2").setTitle(MainActivity.rideVolumeTitle);
            findPreference("ridevolume2").setSummary(MainActivity.rideVolumeSummary);
            findPreference("handclapvolume2").setTitle(MainActivity.handclapVolumeTitle);
            findPreference("handclapvolume2").setSummary(MainActivity.handclapVolumeSummary);
            findPreference("tom1volume2").setTitle(MainActivity.tom1VolumeTitle);
            findPreference("tom1volume2").setSummary(MainActivity.tom1VolumeSummary);
            findPreference("tom2volume2").setTitle(MainActivity.tom2VolumeTitle);
            findPreference("tom2volume2").setSummary(MainActivity.tom2VolumeSummary);
            // Of the keys above, only those ending in "volume2" are handled in
            // onSharedPreferenceChanged. The keys from here on only get their text.
            findPreference("selectedsoundnumbervocal").setTitle(MainActivity.vocalInstrumentTitle);
            findPreference("selectedsoundnumbervocal").setSummary(MainActivity.vocalInstrumentSummary);
            findPreference("selectedsoundnumberbass").setTitle(MainActivity.bassInstrumentTitle);
            findPreference("selectedsoundnumberbass").setSummary(MainActivity.bassInstrumentSummary);
            findPreference("selectedsoundnumberguitar").setTitle(MainActivity.guitarInstrumentTitle);
            findPreference("selectedsoundnumberguitar").setSummary(MainActivity.guitarInstrumentSummary);
            findPreference("selectedsoundnumberharmony").setTitle(MainActivity.harmonyInstrumentTitle);
            findPreference("selectedsoundnumberharmony").setSummary(MainActivity.harmonyInstrumentSummary);
            findPreference("drawdrums").setTitle(MainActivity.drawDrumsTitle);
            findPreference("drawdrums").setSummary(MainActivity.drawDrumsSummary);
            // The MIDI-out and timing keys likewise only get text here. Nothing in this class
            // reads their values.
            findPreference("enablemidiout").setTitle(MainActivity.enableMidiOutTitle);
            findPreference("enablemidiout").setSummary(MainActivity.enableMidiOutSummary);
            findPreference("muteapponmidiout").setTitle(MainActivity.muteAppOnMidiOutTitle);
            findPreference("muteapponmidiout").setSummary(MainActivity.muteAppOnMidiOutSummary);
            findPreference("midioutbasschannel").setTitle(MainActivity.midiOutBassChannelTitle);
            findPreference("midioutbasschannel").setSummary(MainActivity.midiOutBassChannelSummary);
            findPreference("midioutvocalchannel").setTitle(MainActivity.midiOutVocalChannelTitle);
            findPreference("midioutvocalchannel").setSummary(MainActivity.midiOutVocalChannelSummary);
            findPreference("midioutharmonychannel").setTitle(MainActivity.midiOutHarmonyChannelTitle);
            findPreference("midioutharmonychannel").setSummary(MainActivity.midiOutHarmonyChannelSummary);
            findPreference("midioutguitarchannel").setTitle(MainActivity.midiOutGuitarChannelTitle);
            findPreference("midioutguitarchannel").setSummary(MainActivity.midiOutGuitarChannelSummary);
            findPreference("timingcorrection").setTitle(MainActivity.timingCorrectionTitle);
            findPreference("timingcorrection").setSummary(MainActivity.timingCorrectionSummary);
        }
        catch (Exception e){;}
        try {
            // Running after the titles are set means that, below API 35, a null or blank
            // MainActivity string hides its preference. On API 35 and up, untitled preferences
            // stay.
            if(Build.VERSION.SDK_INT<35)
                hideEmptyPreferences(getPreferenceScreen());
        }
        catch (Exception e){;}
    }
    /**
     * Unregistering here pairs with registering in onResume. A change saved while the fragment is
     * paused never reaches setGain.
     */
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key, which SharedPreferences passes on recent Android releases after clear(),
        // makes key.equals throw. The outer catch swallows it, and no gain changes.
        try {
            if (key.equals("harmonyvolume2")){
                // Gain is two percentages multiplied: MainActivity.harmonyMix of 80 and a stored "50" give
                // 0.8 * 0.5 = 0.4. The defaults differ per key: 50 here, 80 for guitar, 100
                // elsewhere. Every sound number in the group gets the same gain.
                float val = MainActivity.harmonyMix / 100F * (Integer.parseInt(sharedPreferences.getString(key,"50")) / 100F);
                // Each setGain has its own try, so a failure on one sound number still lets the
                // rest of the group update.
                for (int sNum : MainActivity.midNotes.values()){
                    try{MainActivity.audioEngine.setGain(sNum, val);} catch (Exception e){}
                }
            }else if (key.equals("leadvolume2")){
                // Lead volume scales MainActivity.vocalMix and applies to every value in
                // highNotes. With vocalMix 90 and "100", each gets 0.9.
                float val = MainActivity.vocalMix / 100F * (Integer.parseInt(sharedPreferences.getString(key, "100")) / 100F);
                for (int sNum : MainActivity.highNotes.values()){
                    try{MainActivity.audioEngine.setGain(sNum, val);} catch (Exception e){}
                }
            }else if (key.equals("guitarvolume2")){
                // Guitar volume uses guitarMix over upperNotes. With guitarMix 100 and the default
                // "80", the gain is 0.8.
                float val = MainActivity.guitarMix / 100F * (Integer.parseInt(sharedPreferences.getString(key, "80")) / 100F);
                for (int sNum : MainActivity.upperNotes.values()){
                    try{MainActivity.audioEngine.setGain(sNum, val);} catch (Exception e){}
                }
            }else if (key.equals("bassvolume2")){
                // Bass volume uses bassMix over lowNotes.
                float val = MainActivity.bassMix / 100F * (Integer.parseInt(sharedPreferences.getString(key, "100")) / 100F);
                for (int sNum : MainActivity.lowNotes.values()){
                    try{MainActivity.audioEngine.setGain(sNum, val);} catch (Exception e){}
                }
            }else
            if (key.equals("kickvolume2")){
                // Every drum key is scaled by MainActivity.drumsMix and maps to one sound through
                // MainActivity.drumNotes; a missing name unboxes null and throws, which the outer catch
                // swallows.
                float val = MainActivity.drumsMix / 100F * (Integer.parseInt(sharedPreferences.getString(key, "100")) / 100F);
                // This single setGain has no inner try, unlike the groups above, so any failure
                // goes straight to the outer catch.
                MainActivity.audioEngine.setGain(MainActivity.drumNotes.get("kick"), val);
            }
            else if (key.equals("snarevolume2")){
                float val = MainActivity.drumsMix / 100F * (Integer.parseInt(sharedPreferences.getString(key, "100")) / 100F);
                MainActivity.audioEngine.setGain(MainActivity.drumNotes.get("snare"), val);
            }
            else if (key.equals("closedhatsvolume2")){
                float val = MainActivity.drumsMix / 100F * (Integer.parseInt(sharedPreferences.getString(key, "100")) / 100F);
                // The closed-hats key maps to the drum name "hats".
                MainActivity.audioEngine.setGain(MainActivity.drumNotes.get("hats"), val);
            }
            else if (key.equals("openhatsvolume2")){
                float val = MainActivity.drumsMix / 100F * (Integer.parseInt(sharedPreferences.getString(key, "100")) / 100F);
                // Open and pedal hi-hat keys map to "hihatsopen" and "hihatspedal".
                MainActivity.audioEngine.setGain(MainActivity.drumNotes.get("hihatsopen"), val);
            }
            else if (key.equals("pedalhihatvolume2")){
                float val = MainActivity.drumsMix / 100F * (Integer.parseInt(sharedPreferences.getString(key, "100")) / 100F);
                MainActivity.audioEngine.setGain(MainActivity.drumNotes.get("hihatspedal"), val);
            }
            else if (key.equals("crashvolume2")){
                float val = MainActivity.drumsMix / 100F * (Integer.parseInt(sharedPreferences.getString(key, "100")) / 100F);
                // The crash key maps to "cymbal".
                MainActivity.audioEngine.setGain(MainActivity.drumNotes.get("cymbal"), val);
            }
            else if (key.equals("ridevolume2")){
                float val = MainActivity.drumsMix / 100F * (Integer.parseInt(sharedPreferences.getString(key, "100")) / 100F);
                MainActivity.audioEngine.setGain(MainActivity.drumNotes.get("ride"), val);
            }
            else if (key.equals("handclapvolume2")){
                float val = MainActivity.drumsMix / 100F * (Integer.parseInt(sharedPreferences.getString(key, "100")) / 100F);
                MainActivity.audioEngine.setGain(MainActivity.drumNotes.get("handclap"), val);
            }
            else if (key.equals("tom1volume2")){
                float val = MainActivity.drumsMix / 100F * (Integer.parseInt(sharedPreferences.getString(key, "100")) / 100F);
                // tom1 maps to "midtom", and tom2 below maps to "hightom".
                MainActivity.audioEngine.setGain(MainActivity.drumNotes.get("midtom"), val);
            }
            else if (key.equals("tom2volume2")){
                float val = MainActivity.drumsMix / 100F * (Integer.parseInt(sharedPreferences.getString(key, "100")) / 100F);
                MainActivity.audioEngine.setGain(MainActivity.drumNotes.get("hightom"), val);
            }
        }
        catch (Exception ex){;}
    }
}
