/*
 * Lets the user edit one phrase of a song section and save it back, working on a copy of that
 * phrase the whole time. onCreate reads the section name, phrase index and track-info index from
 * the intent, copies the phrase, collects its tracks into static lists grouped by partKind,
 * unpacks the drum mask into drum steps and builds the row views. Button and menu handlers then
 * act on those lists: select, clear, compose with a confirmation dialog, scroll, and start or stop
 * a PlaybackTask. SavePart puts a fresh copy back at the original index. onPause stops playback
 * and the native audio engine, and onResume restarts the engine and reloads the timing correction
 * settings.
 */
package com.minevan.songengineerlite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;

public class EditPartActivity extends AppCompatActivity {
    LinearLayout topLayout;
    LinearLayout bottomLayout;
    ElementTrack element;
    Phrase part; //Part to be edited
    /**
     * The phrase as it sits in the section's list. part is a copy of it, and every edit goes to
     * that copy.
     */
    Phrase selectedPart;
    TrackInfo uiElement;
    /**
     * Null until the first play. PlaySoundPart replaces it with a new task on each start, so
     * onPause checks it for null before stopping it.
     */
    PlaybackTask playback;
    String elementName = "";
    int defaultBeats = 4;
    boolean lyricsMode = false;
    /**
     * Static, so the value lasts across instances. onCreate reads it from the "calibrateedit"
     * preference (default false), and CalibrateEdit sets it to true.
     */
    static boolean calibrateEdit = true;
    /**
     * Read from string preferences in onCreate and onResume. A missing or non-numeric value falls
     * back to 0.
     */
    static int timingCorrectionMs = 0;
    static int timingCorrectionCycleMs = 0;
    /**
     * Static, so onCreate clears it before refilling it. The order is: a "system" copy of the
     * harmony track, then harmony, vocal, guitar and bass, then each entry of part.tracks.
     */
    static ArrayList<InstrumentTrack> instruments = new ArrayList<>();
    /**
     * These three subsets of instruments are split by partKind. The "system" copy and any other
     * kind go into none of them.
     */
    static ArrayList<InstrumentTrack> drumInstruments = new ArrayList<>();
    static ArrayList<InstrumentTrack> melodyInstruments = new ArrayList<>();
    static ArrayList<InstrumentTrack> harmonyInstruments = new ArrayList<>();
    static int soundLevelY =100;
    static int soundLevelZ =100;
    static int soundLevelA =100;
    static int soundLevelB =100;
    EditSoundHelper soundHelper = null;
    /**
     * Holds part.numSteps. PlaySoundPart uses it as the number of steps to read from each track's
     * rows.
     */
    static int beatCount = 0;
    boolean drumsEnabled = false ;
    boolean melodyEnabled = false ;
    boolean harmonyEnabled = false ;
    boolean partSaved = false;
    // Melody hunt in the editor: off; when on, every melodyHuntInterval-th pass recomposes.
    int melodyHuntInterval = 4;
    boolean melodyHuntEnabled = false, melodyHuntSurpriseMe = false, melodyHuntAutoCompose = false, melodyHuntCompose = false, melodyHuntHarmony = false;
    String partName="";
    int partIndex =0; //Index of the part in the section

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated views pick it
        // up.
        setTheme(R.style.AppTheme_NoActionBarLight);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_part );
        // From API 35 the window is laid out edge to edge. Content is padded by the system bar
        // insets, and the bars get dark icons to suit the light theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            try {
                View contentView = findViewById(android.R.id.content);
                ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, windowInsets) -> applyWindowInsets(v, windowInsets));
                // Dark status and navigation bar icons
                WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView()
                );
                insetsController.setAppearanceLightStatusBars(true);        // Black icons
                insetsController.setAppearanceLightNavigationBars(true);
            } catch (Exception e) {
            }
        }
            try {
                topLayout = findViewById(R.id.linear_layout_fixed);
                bottomLayout = findViewById(R.id.linear_layout);
                // Without extras, elementName stays "" and uiElement stays null, so probably no
                // section matches and part stays null.
                if (getIntent().getExtras() != null) {
                    elementName = getIntent().getStringExtra("element");
                    partName = getIntent().getStringExtra("part");
                    // uielementid is a 1-based string index into MainActivity.trackInfos: "3"
                    // picks trackInfos.get(2). A missing or non-numeric value throws here, and the
                    // outer catch then skips the rest of this setup.
                    String uiElementID = getIntent().getStringExtra("uielementid");
                    setTitle("Song Engineer - Edit " + elementName);
                    uiElement = MainActivity.trackInfos.get(Integer.parseInt(uiElementID) - 1);
                    // partid is the phrase's position in the section's phrase list and defaults to
                    // 0. SavePart writes back to the same position.
                    partIndex = getIntent().getIntExtra("partid", 0) ;

                }
                //Get the part
                for (ElementTrack e : MainActivity.song.sections) {
                    if (e.sectionType.equals(elementName)) {
                        element = e;
                        element.info = uiElement;
                        // An index past the end of the list throws. The outer catch leaves part
                        // null and the screen without tracks.
                        selectedPart = (Phrase)(element.phrases.get(partIndex));
                        // Edits go to a copy, so closing without saving leaves the phrase in the
                        // song unchanged. Only SavePart puts a copy of it back.
                        part = selectedPart.copy();
                        break;
                    }
                }
                //Adding instruments
                if (part != null) {
                    // The lists are static, so entries from a previous edit screen would otherwise
                    // remain.
                    instruments.clear();
                    beatCount = part.numSteps;
                    // This copy gets partKind "system", so it is kept out of the drum, melody and
                    // harmony lists. It still sits in instruments and gets a view, while the real
                    // harmony track is added next as well.
                    InstrumentTrack systemTrack = part.harmonyTrack.copyPart();
                    systemTrack.partKind = "system";
                    instruments.add(systemTrack);
                    instruments.add(part.harmonyTrack);
                    instruments.add(part.vocalTrack);
                    instruments.add(part.guitarTrack);
                    instruments.add(part.bassTrack);
                    for (InstrumentTrack t : (ArrayList<InstrumentTrack>) part.tracks) {
                        instruments.add(t);
                    }
                    //Sort the instruments by kind
                    drumInstruments.clear();
                    melodyInstruments.clear();
                    harmonyInstruments.clear();
                    // A track whose partKind is none of the three stays only in instruments.
                    for (InstrumentTrack t : instruments) {
                        if (t.partKind.equals("drums")) {
                            drumInstruments.add(t);
                        } else if (t.partKind.equals("melody")) {
                            melodyInstruments.add(t);
                        } else if (t.partKind.equals("harmony")) {
                            harmonyInstruments.add(t);
                        }
                    }
                    // drumsText holds one integer per step, separated by spaces. Each bit of an
                    // integer switches one drum instrument, with the lowest bit going to the first
                    // drum in the list. With 3 drums, "5" becomes "101". counter 1 reads the last
                    // character "1" (first drum on), counter 2 reads "0" (second off), and counter
                    // 3 reads "1" (third on).
                    try {
                        String[] beats = part.harmonyTrack.drumsText.split(" ");
                        for (int i = 0; i < beats.length; i++) {
                            String bits = Integer.toBinaryString(Integer.parseInt(beats[i]));
                            // Padding with zeros and keeping the last drumInstruments.size()
                            // characters gives exactly one character per drum, with missing high
                            // bits read as off.
                            bits = ("00000000000000" + bits).substring(("00000000000000" + bits).length() - drumInstruments.size());
                            int counter = 0;
                            for (InstrumentTrack t : drumInstruments) {

                                counter = counter + 1;
                                if (bits.substring(drumInstruments.size() - counter, drumInstruments.size() - counter + 1).equals("1")) {
                                    t.notes.get(i).active = true;
                                } else {
                                    t.notes.get(i).active = false;
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    //Build the instrument views and enter the lyrics text
                    for (InstrumentTrack t : instruments) {
                        if (!t.partKind.equals("drums")) {
                            t.buildView(this);
                        }
                    }
                    if (MainActivity.drawDrums) {
                        for (InstrumentTrack t : instruments) {
                            if (t.partKind.equals("drums")) {
                                t.buildView(this);
                            }
                        }
                    }
                    ((TextView) findViewById(R.id.lyrics_text)).setText(part.vocalTrack.lyricsLines);
                }

                // The timing values are stored as strings, so each is parsed on its own. A bad
                // value resets only that field to 0.
                try {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                    calibrateEdit = settings.getBoolean("calibrateedit", false);
                    try {
                        timingCorrectionMs = Integer.valueOf(settings.getString("timingcorrectionedit2", "0"));
                    } catch (Exception e) {
                        timingCorrectionMs = 0;
                    }
                    try {
                        timingCorrectionCycleMs = Integer.valueOf(settings.getString("timingcorrectioncycleedit2", "0"));
                    } catch (Exception e) {
                        timingCorrectionCycleMs = 0;
                    }
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }
        try {
            ((Button) findViewById(R.id.closePartButton)).setText(MainActivity.closeLabel);
            ((Button) findViewById(R.id.savePartButton)).setText(MainActivity.saveLabel);
            ((Button) findViewById(R.id.playPartButton)).setText(MainActivity.playLabel);
        } catch (Exception e) {}
        try {
            // Closes the loading dialog that MainActivity keeps. A null or already-gone dialog
            // throws, and the exception is ignored.
            MainActivity.loadingDialog.dismiss();
        } catch (Exception e) {}
        try {
            // If construction fails, soundHelper stays null. The release, pause and resume calls
            // later then throw inside their own try blocks and are skipped.
            soundHelper = new EditSoundHelper(this, false,"");
        } catch (Exception e) {}
    }

    /**
     * Pads the content view by the system bar insets and returns CONSUMED, so child views do not
     * apply the same insets again.
     */
    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat windowInsets) {
        try {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Apply padding to prevent content from drawing behind system bars
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        }catch (Exception e){}
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Sets the selected flag and the visible checkbox together. The selection handlers below read
     * only the flag.
     */
    void deselectAllInstruments()
    {
        for(InstrumentTrack t: instruments)
        {
            t.trackRow.selected = false;
            t.trackRow.checkBox.setChecked(false);
        }
    }

    void selectAllInstruments()
    {
        for(InstrumentTrack t: instruments)
        {
            t.trackRow.selected = true;
            t.trackRow.checkBox.setChecked(true);
        }
    }

    /**
     * This and the other public methods taking a View are click handlers. The menu code calls some
     * of them with null, which they do not use.
     */
    public void AllInstrumentsOffPart(View v) {
        for(InstrumentTrack t: instruments)
        {
            t.trackRow.switchOff();
        }
    };

    public void AllInstrumentsOnPart(View v) {
        for(InstrumentTrack t: instruments)
        {
            t.trackRow.switchOn();
        }
    };

    /**
     * Only melody and harmony rows are unchecked here. Drum rows are cleared by ClearDrums.
     */
    public void AllInstrumentsUncheckBeats(View v) {
        for(InstrumentTrack t: melodyInstruments)
        {
            for(PartRowView p: t.rowViews)
            {
                p.enabledCheckBox.setChecked(false);
            }
        }
        for(InstrumentTrack t: harmonyInstruments)
        {
            for(PartRowView p: t.rowViews)
            {
                p.enabledCheckBox.setChecked(false);
            }
        }
    };

    /**
     * Calibration resets the correction to 0 and then starts playback. The button label decides
     * what PlaySoundPart does, so while a task runs, the first call stops it and the call 1000 ms
     * later starts a new one.
     */
    public void CalibrateEdit(View v) {
        try {
            calibrateEdit = true;
            timingCorrectionMs = 0;
            TextView timingText = findViewById(R.id.timing_correction_text_edit);
            timingText.setVisibility(View.VISIBLE);
            timingText.setText("Calibration is running...");
            PlaybackTask task = playback;
            if (task != null && task.running) {
                // Stop the running playback first, then start again a second later
                PlaySoundPart(null);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlaySoundPart(null);
                    }
                }, 1000);
            } else {
                PlaySoundPart(null);
            }
        } catch (Exception e) {}
    }

    /**
     * Selected names are collected first. With none selected, only a toast appears. Otherwise
     * updateCheckboxes runs on each selected track after confirmation, and a failure in one track
     * does not stop the others.
     */
    public void CheckBeatswithNotes(View v) {
        String selected = "";
        for(InstrumentTrack t: instruments) {
            try {
                if (t.trackRow.selected)      selected = selected + t.instrumentName + "\n";
            } catch (Exception e) {}
        }
        if(selected.equals("")) {
            Toast.makeText(this, "No instrument is selected. Select instrument first.", Toast.LENGTH_SHORT).show();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Do you want to check notes for selected instruments?\n" + selected)
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            for(InstrumentTrack t: instruments) {
                                try {
                                    if (t.trackRow.selected) t.updateCheckboxes();
                                } catch (Exception e) {}
                            }
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * After confirmation, resetRows runs on every entry of instruments, including drum tracks and
     * the "system" copy.
     */
    public void ClearAll(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want to clear all instruments?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        for(InstrumentTrack t: instruments) {
                            try {
                                t.resetRows();
                            } catch (Exception e) {}
                        }
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Unchecks the enabled box of every drum row at once, with no confirmation dialog.
     */
    public void ClearDrums(View v) {
        for(InstrumentTrack t: drumInstruments) {
            for(PartRowView p: t.rowViews) {
                p.enabledCheckBox.setChecked(false);
            }
        }
    }

    /**
     * Works the same way as CheckBeatswithNotes, but calls resetRows on the selected tracks.
     */
    public void ClearSelected(View v) {
        String selected = "";
        for(InstrumentTrack t: instruments) {
            try {
                if (t.trackRow.selected)      selected = selected + t.instrumentName + "\n";
            } catch (Exception e) {}
        }
        if(selected.equals("")) {
            Toast.makeText(this, "No instrument is selected. Select instrument first.", Toast.LENGTH_SHORT).show();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Do you want to clear selected instruments?\n" + selected)
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            for(InstrumentTrack t: instruments) {
                                try {
                                    if (t.trackRow.selected) t.resetRows();
                                } catch (Exception e) {}
                            }
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * The selection is captured when the button is pressed, not when the dialog is confirmed.
     * Selected drum tracks get applyRhythmRange over every note index and then syncCheckboxes.
     * With none selected, part.generateDefault runs and every drum track resyncs.
     */
    public void ComposeEditDrumsPart(View v) {
        final ArrayList selected = new ArrayList();
        String checkedInstruments = "Do you want to compose:";
        for (InstrumentTrack tt : drumInstruments) {
            if (tt.trackRow.selected) {
                selected.add(tt);
                checkedInstruments = checkedInstruments + "\n" + tt.instrumentName.toUpperCase();
            }
        }
        try {
            AlertDialog alert;
            if (selected.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(checkedInstruments)
                        .setCancelable(true)
                        .setPositiveButton(MainActivity.positiveLabel, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                for (InstrumentTrack t : (ArrayList<InstrumentTrack>) selected) {
                                    t.applyRhythmRange(0, t.notes.size() - 1);
                                    t.syncCheckboxes();
                                }
                            }
                        })
                        .setNegativeButton(MainActivity.negativeLabel, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                alert = builder.create();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("No instrument is selected. Do you want to recompose all drums instruments?")
                        .setCancelable(true)
                        .setPositiveButton(MainActivity.positiveLabel, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                part.generateDefault();
                                for (InstrumentTrack t: drumInstruments) {
                                    t.syncCheckboxes();
                                }
                            }
                        })
                        .setNegativeButton(MainActivity.negativeLabel, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                alert = builder.create();
            }
            alert.show();
        }
        catch (Exception e){}
    }

    /**
     * A track qualifies if its row is selected or it has enabled rows. A selected bass track with
     * 3 enabled rows adds the line "BASS - 3 notes". Harmony tracks are always listed as "PIANO",
     * with a count of chords.
     */
    public void ComposeEditPart(View v) {
        final ArrayList selected = new ArrayList();
        String checkedInstruments = "Do you want to compose:";
        for (InstrumentTrack t: harmonyInstruments) {
            if (t.partKind.equals("harmony")) {
                int checkedBeats = t.countEnabled();
                if (t.trackRow.selected || checkedBeats > 0) {
                    selected.add(t);
                    checkedInstruments = checkedInstruments + "\nPIANO";
                    if (checkedBeats > 0) {
                        checkedInstruments = checkedInstruments + " - " + String.valueOf(checkedBeats) + " chords";
                    }
                }
            }
        }
        for (InstrumentTrack t: melodyInstruments) {
            int checkedBeats = t.countEnabled();
            if (t.trackRow.selected || checkedBeats > 0) {
                selected.add(t);
                checkedInstruments = checkedInstruments + "\n" + t.instrumentName.toUpperCase();
                if (checkedBeats > 0) {
                    checkedInstruments = checkedInstruments + " - " + String.valueOf(checkedBeats) + " notes";
                }
            }
        }
        try {
            AlertDialog alert;
            if (selected.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(checkedInstruments)
                        .setCancelable(true)
                        .setPositiveButton(MainActivity.positiveLabel, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                for (InstrumentTrack t : (ArrayList<InstrumentTrack>) selected) {
                                    // Each track is recomposed through the part method that
                                    // matches its instrumentName. Whatever the name,
                                    // loadRowsFromNotes then redraws the rows from the notes.
                                    if (t.instrumentName.equals("bass")) part.updateBassTrack();
                                    else if (t.instrumentName.equals("vocal")) part.updateVocalTrack();
                                    else if (t.instrumentName.equals("guitar")) part.updateGuitarTrack();
                                    else if (t.instrumentName.equals("harmony")) {
                                        part.harmonyTrack.regenerateBars();
                                    }
                                    t.loadRowsFromNotes();
                                }
                            }
                        })
                        .setNegativeButton(MainActivity.negativeLabel, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                alert = builder.create();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("No instrument is selected. Do you want to recompose all melody instruments?")
                        .setCancelable(true)
                        .setPositiveButton(MainActivity.positiveLabel, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                // With nothing selected, the whole section is regenerated, but
                                // only the melody tracks reload their rows.
                                part.regenerateSection();
                                for (InstrumentTrack t: melodyInstruments) {
                                    t.loadRowsFromNotes();
                                }
                            }
                        })
                        .setNegativeButton(MainActivity.negativeLabel, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                alert = builder.create();
            }
            alert.show();
        }
        catch (Exception e){}
    }

    /**
     * Scrolls left by 80% of the scroll view's right edge: with getRight() of 1000, that is 800
     * px. The post runs it after pending layout, and HorizontalScrollView clamps the scroll
     * position to its content.
     */
    public void MoveLeftPartPart(View v) {
        final HorizontalScrollView s = findViewById(R.id.horizontal_scroll_view);
        s.post(new Runnable() {
            public void run() {
                try {
                    s.scrollTo(s.getScrollX() - (int)(s.getRight()*0.8),0);
                }catch (Exception e){}
            }
        });
    }

    /**
     * Mirrors MoveLeftPartPart, shifting right by the same 80%.
     */
    public void MoveRightPartPart(View v) {
        final HorizontalScrollView s = findViewById(R.id.horizontal_scroll_view);
        s.post(new Runnable() {
            public void run() {
                try {
                    s.scrollTo(s.getScrollX() + (int)(s.getRight()*0.8),0);
                }catch (Exception e){}
            }
        });
    }

    /**
     * The button label serves as the play state. Showing the pause label means a task is running,
     * so a click stops and cancels it. Otherwise a new task starts.
     */
    public void PlaySoundPart(View v) {
        try {
            Button playPartButton = findViewById(R.id.playPartButton);
            if (playPartButton.getText().equals(MainActivity.pauseLabel)) {
                playPartButton.setText(MainActivity.playLabel);
                playback.stop(true);
                playback.cancelled = true;
            } else {
                playPartButton.setText(MainActivity.pauseLabel);
                // The toast is only a warning. Playback still starts when the sounds are not
                // loaded.
                if (!MainActivity.soundsLoaded && !MainActivity.samplesLoaded) {
                    Toast.makeText(this, "Not all the sounds are loaded yet!", Toast.LENGTH_SHORT).show();
                }
                    // Before playing, each track's rows are written into lastPlayback as "1 " for
                    // a checked step or "  " for an unchecked one. With 4 steps and steps 0 and 2
                    // checked, this gives "1   1   ". A track with fewer rows than beatCount stops
                    // short, because each failing step is skipped.
                    for (InstrumentTrack t : instruments) {
                        t.lastPlayback = "";
                        for (int i = 0; i < beatCount; i++) {
                            try {
                                t.lastPlayback = t.lastPlayback + String.valueOf(t.rowViews.get(i).checked ? "1" : " ") + " ";
                                t.rowViews.get(i).applyBackground();
                            } catch (Exception ex) {
                            }
                        }
                    }
                // A new task is made for every start, since the previous one was stopped or has
                // finished.
                playback = new PlaybackTask(this);
                playback.execute();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The lyrics text is built first, so the copy saved below carries the current lyrics.
     */
    public void SavePart(View v) {
        //Build the text form of the lyrics for the new part
        part.vocalTrack.buildLyricsText();
        // A copy of the edited phrase replaces the phrase at the same index, so the order of
        // phrases is kept, and later edits reach the song only with another save.
        element.phrases.remove(partIndex);
        // As EditActivity's Save: the drum steps go back into the drum mask, and the section's
        // merged phrase, which the export writes, is built again.
        part.buildDrumsText();
        // The copy is taken after buildDrumsText, so the saved phrase holds the current drum mask.
        // part stays on screen for further edits.
        element.phrases.add(partIndex, part.copy());
        element.mutate(-1);
        // Redraws MainActivity's part list so it shows the saved phrase.
        MainActivity.partListView.invalidateViews();
        Toast.makeText(this, elementName + " is saved.", Toast.LENGTH_LONG).show();
    }

    /**
     * Follows the state of the header checkbox, selecting or clearing every instrument row.
     */
    public void SelectUnselectAllPart(View v) {
        CheckBox c = findViewById(R.id.checkAllPart);
        if (c.isChecked()) selectAllInstruments();
        else deselectAllInstruments();
    }

    /**
     * For each track with lyrics, every row's flagR, textS, pendingItems and cachedItems are
     * reset, and that track's lyricsLines is shown. If several tracks have lyrics, the last one's
     * text stays in the view.
     */
    public void WriteLyricsPart(View view) {
        try {
            for (InstrumentTrack track : instruments) {
                if (track.hasLyrics) {
                    for (int i = 0; i < track.rowViews.size(); i++) {
                        track.rowViews.get(i).flagR = false;
                        track.rowViews.get(i).textS = "-";
                        track.rowViews.get(i).pendingItems.clear();
                        track.rowViews.get(i).cachedItems.clear();
                    }
                    ((TextView) findViewById(R.id.lyrics_text)).setText(track.lyricsLines);
                }
            }
        }catch(Exception e){}
    }

    @Override
    public void onDestroy() {
        // Frees the sound helper's resources. A null helper throws, and the exception is ignored.
        try {
            soundHelper.release();
        }catch (Exception e){}
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_part , menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each menu entry runs the same handler as its button, passing a null View. The super result
     * is returned whatever the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();

            switch (id) {
                case R.id.menu_beats_off_part:
                    AllInstrumentsUncheckBeats(null);
                    break;
                case R.id.menu_check_notes:
                    CheckBeatswithNotes(null);
                    break;
                case R.id.menu_all_instuments_clear:
                    ClearAll(null);
                    break;
                case R.id.menu_clear_selected_instruments:
                    ClearSelected(null);
                    break;
            }
        }catch(Exception e){}

        return super.onOptionsItemSelected(item);
    }

    /**
     * System.gc is only a request to the runtime. Going back leaves without saving, so the unsaved
     * copy is dropped and the song keeps its last saved phrase.
     */
    public void BackPart(View v) {
        System.gc();
        onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (playback != null) {
                Button playPartButton = findViewById(R.id.playPartButton);
                playPartButton.setText(MainActivity.playLabel);
                playback.stop(true);
                playback.cancelled = true;
            }

        }catch (Exception ex){}
        try {
            if (!MainActivity.muteAudio && !MainActivity.inBackground) {
                MainActivity.audioEngine.stopNative();
            }
        }catch (Exception ex){}
        try {
            soundHelper.pause();
        }catch (Exception e){}
    }
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (!MainActivity.muteAudio && !MainActivity.inBackground) {
                MainActivity.audioEngine.startNative();
            }
        }catch (Exception ex){}
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            try {
                timingCorrectionMs = Integer.valueOf(settings.getString("timingcorrectionedit2", "0"));
            } catch (Exception e) {
                timingCorrectionMs = 0;
            }
            try {
                timingCorrectionCycleMs = Integer.valueOf(settings.getString("timingcorrectioncycleedit2", "0"));
            } catch (Exception e) {
                timingCorrectionCycleMs = 0;
            }
            TextView timingText = findViewById(R.id.timing_correction_text_edit);
            // The label shows whenever either value is above 0. Values of 20 and 0 display "Timing
            // correction: 20ms, 0ms".
            if (timingCorrectionMs > 0 || timingCorrectionCycleMs > 0) {
                timingText.setVisibility(View.VISIBLE);
                timingText.setText("Timing correction: " + String.valueOf(timingCorrectionMs) + "ms, " + String.valueOf(timingCorrectionCycleMs) + "ms");
            } else timingText.setVisibility(View.GONE);
        }catch (Exception ex){}
        try {
            soundHelper.resume();
        }catch (Exception e){}

    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
