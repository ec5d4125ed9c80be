/*
 * Turns the song's ordered part list into generated ElementTrack parts, joined text lines, XML and
 * a multi-track MIDI file. rebuildSections or loadSections build one ElementTrack per distinct
 * name in MainActivity.trackInfos into a named field, then fill sections in song order.
 * rebuildPhraseList refills that list after regenerateSection swaps in a new instance.
 * recomposeTrack and resetTrack change a part in place, so they need no relisting. exportMidi
 * walks sections phrase by phrase, converts step strings with noteToMidi, parseChordNotes and
 * drumPitchesFromBits, and then writes the MIDI file and an XML file from songXml or sectionXml.
 */
package com.minevan.songengineerlite;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Xml;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class SongExporter
{
    /**
     * Parts in song order, one entry per recognized TrackInfo row. A name that occurs several
     * times appears as the same ElementTrack object at each of its positions. clearSections
     * releases the entries and sets the list itself to null.
     */
    ArrayList <ElementTrack> sections;
    /**
     * These five strings are the song-wide joins of the matching text field of every listed
     * section. Only buildTexts fills them, and it resets them to empty strings first.
     */
    String bassText;
    String vocalText;
    String harmonyText;
    String guitarText;
    String guitarAltText;
    List velocities;
    /**
     * Copied into multiPass of each part that rebuildSections builds, so a change only reaches
     * parts built after it. loadSections and regenerateSection do not assign multiPass.
     */
    boolean repeated;
    /**
     * One instance per distinct part name, built from MainActivity.trackInfos, and null while that
     * part has not been built.
     */
    ElementTrack intro, verse, chorus, preChorus, bridge, outro, section1, section2, section3, section4;
    /**
     * These are the numbered phrase parts, four each for verse, chorus, pre-chorus, bridge, intro
     * and outro. Like the main parts, each stays null until a TrackInfo row with exactly its name
     * is built.
     */
    ElementTrack versePhrase1, versePhrase2, versePhrase3, versePhrase4, chorusPhrase1, chorusPhrase2, chorusPhrase3, chorusPhrase4;
    ElementTrack preChorusPhrase1, preChorusPhrase2, preChorusPhrase3, preChorusPhrase4, bridgePhrase1, bridgePhrase2, bridgePhrase3, bridgePhrase4;
    ElementTrack introPhrase1, introPhrase2, introPhrase3, introPhrase4, outroPhrase1, outroPhrase2, outroPhrase3, outroPhrase4;
    /**
     * context and activity refer to the same object. activity is kept with its concrete type for
     * toasts, localizedResources and scanFile.
     */
    Context context;
    MainActivity activity;

    /**
     * Starts with empty texts, no parts, repeated off and an empty sections list. Parts come only
     * from the rebuild and load methods, so export and text building have nothing to work on until
     * one of those has run.
     */
    public SongExporter(Context c)
    {
        sections = new ArrayList <ElementTrack>();
        bassText = "";
        vocalText = "";
        harmonyText = "";
        guitarText = "";
        guitarAltText = "";
        velocities = new ArrayList();
        repeated = false;

        // These explicit nulls match the Java defaults. The build methods test each field against
        // null to decide whether its part exists yet, so null must mean "not built".
        intro = null;
        verse = null;
        chorus = null;
        preChorus = null;
        bridge = null;
        outro = null;
        section1 = null;
        section2 = null;
        section3 = null;
        section4 = null;
        versePhrase1 = null;
        versePhrase2 = null;
        versePhrase3 = null;
        versePhrase4 = null;
        chorusPhrase1 = null;
        chorusPhrase2 = null;
        chorusPhrase3 = null;
        chorusPhrase4 = null;
        preChorusPhrase1 = null;
        preChorusPhrase2 = null;
        preChorusPhrase3 = null;
        preChorusPhrase4 = null;
        bridgePhrase1 = null;
        bridgePhrase2 = null;
        bridgePhrase3 = null;
        bridgePhrase4 = null;
        introPhrase1 = null;
        introPhrase2 = null;
        introPhrase3 = null;
        introPhrase4 = null;
        outroPhrase1 = null;
        outroPhrase2 = null;
        outroPhrase3 = null;
        outroPhrase4 = null;

        context = c;
        // The cast throws ClassCastException unless c is the MainActivity, so this exporter can
        // only be created from that activity.
        activity = (MainActivity)c;

        // Adds 1000 boxed zeros, so indexes 0 to 999 exist in velocities from the start.
        for(int i = 0; i < 1000; i++)
            velocities.add(0);
    }

    /**
     * Converts one chord symbol into MIDI pitches, one array slot for each note symbol the Chord
     * object lists. "-" and "P" give null, and so does any exception while building the Chord. A
     * slot whose note fails to convert stays 0, and exportMidi only looks at slot 0 to decide
     * whether the chord is played.
     */
    int[] parseChordNotes(String chord)
    {
        int result[] = null;

        try
        {
            // "-" and "P" are step markers, not chords, so they skip parsing and leave the result
            // null. exportMidi tests for both strings itself before it would call here.
            if(!chord.equals("-") && !chord.equals("P"))
            {
                // The "*" chord mark is removed before parsing, so "Am*" and "Am" are read the
                // same way. The numbers 1 and 3 are passed to Chord as given.
                Chord chordRegular = new Chord(chord.replace("*", ""), 1, 3);
                // The array is sized from noteSymbols before any note is converted. Its length is
                // therefore the chord's note count even when some conversions fail.
                result = new int[chordRegular.noteSymbols.size()];

                for(int i = 0; i < chordRegular.noteSymbols.size(); i++)
                    try
                    {
                        // The inner catch skips only the failing note: its slot keeps Java's
                        // default 0 and the remaining notes still convert. For a three-note chord
                        // whose second symbol cannot be read, the result is {first, 0, third}.
                        result[i] = new Note(chordRegular.noteSymbols.get(i)).toMidi();
                    } catch(Exception ex)
                    {

                    }
            }
        }
        catch(Exception e)
        {

        }

        // The caller gets null for "-", "P" or a chord that cannot be parsed. Otherwise it gets an
        // array that may contain zeros in place of notes that failed to convert.
        return result;
    }

    /**
     * Builds one ElementTrack per distinct part name in MainActivity.trackInfos, then lists them in
     * song order. The first loop builds and prepares each part at its first occurrence. The second
     * loop adds the fields, so a part that repeats in the song is the same instance at every
     * position. Names not listed here are skipped by both loops.
     */
    void rebuildSections()
    {
        // One try covers the whole rebuild. An exception in any constructor or prepare call stops
        // the build at that row: later parts stay null, and the sections list keeps its previous
        // contents because clearing happens only after the build loop.
        try
        {
            // All 34 fields are reset first so the null test in the loop below treats every name
            // as unbuilt. Without this reset, a part from an earlier build would be kept and any
            // changed TrackInfo values would be ignored.
            intro = null;
            verse = null;
            chorus = null;
            preChorus = null;
            bridge = null;
            outro = null;
            section1 = null;
            section2 = null;
            section3 = null;
            section4 = null;
            versePhrase1 = null;
            versePhrase2 = null;
            versePhrase3 = null;
            versePhrase4 = null;
            chorusPhrase1 = null;
            chorusPhrase2 = null;
            chorusPhrase3 = null;
            chorusPhrase4 = null;
            preChorusPhrase1 = null;
            preChorusPhrase2 = null;
            preChorusPhrase3 = null;
            preChorusPhrase4 = null;
            bridgePhrase1 = null;
            bridgePhrase2 = null;
            bridgePhrase3 = null;
            bridgePhrase4 = null;
            introPhrase1 = null;
            introPhrase2 = null;
            introPhrase3 = null;
            introPhrase4 = null;
            outroPhrase1 = null;
            outroPhrase2 = null;
            outroPhrase3 = null;
            outroPhrase4 = null;

            // Only the first TrackInfo with a given name is built. Later entries with that name
            // reuse the instance, and their own scale root, scale type and length are ignored.
            for (TrackInfo t : MainActivity.trackInfos)
                if (t.name.equals("INTRO"))
                    if (intro == null)
                    {
                        // The first row with this name supplies the scale root, scale type, length
                        // and enabled flag. info keeps a reference to that same TrackInfo object.
                        intro = new ElementTrack("INTRO", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        intro.info = t;
                        // info and multiPass are both assigned before prepare is called, so they
                        // are already set when prepare runs.
                        intro.multiPass = repeated;
                        // prepare runs once per distinct name. A part that appears three times in
                        // the song is prepared once, and all three positions share that one
                        // object.
                        intro.prepare();
                    }
                    else
                    {
                    }
                else if (t.name.equals("VERSE"))
                    if (verse == null)
                    {
                        verse = new ElementTrack("VERSE", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        verse.info = t;
                        verse.multiPass = repeated;
                        verse.prepare();
                    }
                    else
                    {
                    }
                else if (t.name.equals("CHORUS"))
                    if (chorus == null)
                    {
                        chorus = new ElementTrack("CHORUS", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        chorus.info = t;
                        chorus.multiPass = repeated;
                        chorus.prepare();
                    }
                    else
                    {
                    }
                else if (t.name.equals("PRE-CHORUS"))
                    if (preChorus == null)
                    {
                        preChorus = new ElementTrack("PRE-CHORUS", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        preChorus.info = t;
                        preChorus.multiPass = repeated;
                        preChorus.prepare();
                    }
                    else
                    {
                    }
                else if (t.name.equals("BRIDGE"))
                    if (bridge == null)
                    {
                        bridge = new ElementTrack("BRIDGE", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        bridge.info = t;
                        bridge.multiPass = repeated;
                        bridge.prepare();
                    }
                    else
                    {
                    }
                else if (t.name.equals("OUTRO"))
                    if (outro == null)
                    {
                        outro = new ElementTrack("OUTRO", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        outro.info = t;
                        outro.multiPass = repeated;
                        outro.prepare();
                    }
                    else
                    {
                    }
                else if (t.name.equals("SECTION1"))
                    if (section1 == null)
                    {
                        // The same build steps repeat for every name below; only the field and the
                        // name string change. Each string must match the one used in the listing
                        // loop further down, or that part is built but never listed.
                        section1 = new ElementTrack("SECTION1", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        section1.info = t;
                        section1.multiPass = repeated;
                        section1.prepare();
                    }
                    else
                    {
                    }
                else if (t.name.equals("SECTION2"))
                    if (section2 == null)
                    {
                        section2 = new ElementTrack("SECTION2", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        section2.info = t;
                        section2.multiPass = repeated;
                        section2.prepare();
                    }
                    else
                    {
                    }
                else if (t.name.equals("SECTION3"))
                    if (section3 == null)
                    {
                        section3 = new ElementTrack("SECTION3", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        section3.info = t;
                        section3.multiPass = repeated;
                        section3.prepare();
                    }
                    else
                    {
                    }
                else if (t.name.equals("SECTION4"))
                    if (section4 == null)
                    {
                        section4 = new ElementTrack("SECTION4", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        section4.info = t;
                        section4.multiPass = repeated;
                        section4.prepare();
                    }
                    else
                    {
                    }
                else if (t.name.equals("VERSE PHRASE1"))
                    if (versePhrase1 == null)
                    {
                        // Phrase names contain a space and a digit and must match TrackInfo.name
                        // exactly. equals is case-sensitive, so "verse phrase1" falls through
                        // every branch and is skipped by both loops.
                        versePhrase1 = new ElementTrack("VERSE PHRASE1", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        versePhrase1.info = t;
                        versePhrase1.multiPass = repeated;
                        versePhrase1.prepare();
                    }
                    else
                    {
                    }
                else if (t.name.equals("VERSE PHRASE2"))
                    if (versePhrase2 == null)
                    {
                        versePhrase2 = new ElementTrack("VERSE PHRASE2", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        versePhrase2.info = t;
                        versePhrase2.multiPass = repeated;
                        versePhrase2.prepare();
                    }
                    else
                    {
                    }
                else if (t.name.equals("VERSE PHRASE3"))
                    if (versePhrase3 == null)
                    {
                        versePhrase3 = new ElementTrack("VERSE PHRASE3", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        versePhrase3.info = t;
                        versePhrase3.multiPass = repeated;
                        versePhrase3.prepare();
                    }
                    else
                    {
                    }
                else if (t.name.equals("VERSE PHRASE4"))
                    if (versePhrase4 == null)
                    {
                        versePhrase4 = new ElementTrack("VERSE PHRASE4", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        versePhrase4.info = t;
                        versePhrase4.multiPass = repeated;
                        versePhrase4.prepare();
                    }
                    else
                    {
                    }
                else if (t.name.equals("CHORUS PHRASE1"))
                    if (chorusPhrase1 == null)
                    {
                        chorusPhrase1 = new ElementTrack("CHORUS PHRASE1", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        chorusPhrase1.info = t;
                        chorusPhrase1.multiPass = repeated;
                        chorusPhrase1.prepare();
                    }
                    else
                    {
                    }
                else if (t.name.equals("CHORUS PHRASE2"))
                    if (chorusPhrase2 == null)
                    {
                        chorusPhrase2 = new ElementTrack("CHORUS PHRASE2", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        chorusPhrase2.info = t;
                        chorusPhrase2.multiPass = repeated;
                        chorusPhrase2.prepare();
                    }
                    else
                    {
                    }
                else if (t.name.equals("CHORUS PHRASE3"))
                    if (chorusPhrase3 == null)
                    {
                        chorusPhrase3 = new ElementTrack("CHORUS PHRASE3", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        chorusPhrase3.info = t;
                        chorusPhrase3.multiPass = repeated;
                        chorusPhrase3.prepare();
                    }
                    else
                    {
                    }
                else if (t.name.equals("CHORUS PHRASE4"))
                    if (chorusPhrase4 == null)
                    {
                        chorusPhrase4 = new ElementTrack("CHORUS PHRASE4", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        chorusPhrase4.info = t;
                        chorusPhrase4.multiPass = repeated;
                        chorusPhrase4.prepare();
                    }
                    else
                    {
                    }
                else if (t.name.equals("PRE-CHORUS PHRASE1"))
                    if (preChorusPhrase1 == null)
                    {
                        preChorusPhrase1 = new ElementTrack("PRE-CHORUS PHRASE1", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        preChorusPhrase1.info = t;
                        preChorusPhrase1.multiPass = repeated;
                        preChorusPhrase1.prepare();
                    }
                    else
                    {
                    }
                else if (t.name.equals("PRE-CHORUS PHRASE2"))
                    if (preChorusPhrase2 == null)
                    {
                        preChorusPhrase2 = new ElementTrack("PRE-CHORUS PHRASE2", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        preChorusPhrase2.info = t;
                        preChorusPhrase2.multiPass = repeated;
                        preChorusPhrase2.prepare();
                    }
                    else
                    {
                    }
                else if (t.name.equals("PRE-CHORUS PHRASE3"))
                    if (preChorusPhrase3 == null)
                    {
                        preChorusPhrase3 = new ElementTrack("PRE-CHORUS PHRASE3", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        preChorusPhrase3.info = t;
                        preChorusPhrase3.multiPass = repeated;
                        preChorusPhrase3.prepare();
                    }
                    else
                    {
                    }
                else if (t.name.equals("PRE-CHORUS PHRASE4"))
                    if (preChorusPhrase4 == null)
                    {
                        preChorusPhrase4 = new ElementTrack("PRE-CHORUS PHRASE4", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        preChorusPhrase4.info = t;
                        preChorusPhrase4.multiPass = repeated;
                        preChorusPhrase4.prepare();
                    }
                    else
                    {
                    }
                else if (t.name.equals("BRIDGE PHRASE1"))
                    if (bridgePhrase1 == null)
                    {
                        bridgePhrase1 = new ElementTrack("BRIDGE PHRASE1", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        bridgePhrase1.info = t;
                        bridgePhrase1.multiPass = repeated;
                        bridgePhrase1.prepare();
                    }
                    else
                    {
                    }
                else if (t.name.equals("BRIDGE PHRASE2"))
                    if (bridgePhrase2 == null)
                    {
                        bridgePhrase2 = new ElementTrack("BRIDGE PHRASE2", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        bridgePhrase2.info = t;
                        bridgePhrase2.multiPass = repeated;
                        bridgePhrase2.prepare();
                    }
                    else
                    {
                    }
                else if (t.name.equals("BRIDGE PHRASE3"))
                    if (bridgePhrase3 == null)
                    {
                        bridgePhrase3 = new ElementTrack("BRIDGE PHRASE3", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        bridgePhrase3.info = t;
                        bridgePhrase3.multiPass = repeated;
                        bridgePhrase3.prepare();
                    }
                    else
                    {
                    }
                else if (t.name.equals("BRIDGE PHRASE4"))
                    if (bridgePhrase4 == null)
                    {
                        bridgePhrase4 = new ElementTrack("BRIDGE PHRASE4", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        bridgePhrase4.info = t;
                        bridgePhrase4.multiPass = repeated;
                        bridgePhrase4.prepare();
                    }
                    else
                    {
                    }
                else if (t.name.equals("INTRO PHRASE1"))
                    if (introPhrase1 == null)
                    {
                        introPhrase1 = new ElementTrack("INTRO PHRASE1", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        introPhrase1.info = t;
                        introPhrase1.multiPass = repeated;
                        introPhrase1.prepare();
                    }
                    else
                    {
                    }
                else if (t.name.equals("INTRO PHRASE2"))
                    if (introPhrase2 == null)
                    {
                        introPhrase2 = new ElementTrack("INTRO PHRASE2", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        introPhrase2.info = t;
                        introPhrase2.multiPass = repeated;
                        introPhrase2.prepare();
                    }
                    else
                    {
                    }
                else if (t.name.equals("INTRO PHRASE3"))
                    if (introPhrase3 == null)
                    {
                        introPhrase3 = new ElementTrack("INTRO PHRASE3", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        introPhrase3.info = t;
                        introPhrase3.multiPass = repeated;
                        introPhrase3.prepare();
                    }
                    else
                    {
                    }
                else if (t.name.equals("INTRO PHRASE4"))
                    if (introPhrase4 == null)
                    {
                        introPhrase4 = new ElementTrack("INTRO PHRASE4", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        introPhrase4.info = t;
                        introPhrase4.multiPass = repeated;
                        introPhrase4.prepare();
                    }
                    else
                    {
                    }
                else if (t.name.equals("OUTRO PHRASE1"))
                    if (outroPhrase1 == null)
                    {
                        outroPhrase1 = new ElementTrack("OUTRO PHRASE1", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        outroPhrase1.info = t;
                        outroPhrase1.multiPass = repeated;
                        outroPhrase1.prepare();
                    }
                    else
                    {
                    }
                else if (t.name.equals("OUTRO PHRASE2"))
                    if (outroPhrase2 == null)
                    {
                        outroPhrase2 = new ElementTrack("OUTRO PHRASE2", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        outroPhrase2.info = t;
                        outroPhrase2.multiPass = repeated;
                        outroPhrase2.prepare();
                    }
                    else
                    {
                    }
                else if (t.name.equals("OUTRO PHRASE3"))
                    if (outroPhrase3 == null)
                    {
                        outroPhrase3 = new ElementTrack("OUTRO PHRASE3", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        outroPhrase3.info = t;
                        outroPhrase3.multiPass = repeated;
                        outroPhrase3.prepare();
                    }
                    else
                    {
                    }
                else if (t.name.equals("OUTRO PHRASE4"))
                    if (outroPhrase4 == null)
                    {
                        outroPhrase4 = new ElementTrack("OUTRO PHRASE4", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        outroPhrase4.info = t;
                        outroPhrase4.multiPass = repeated;
                        outroPhrase4.prepare();
                    }
                    else
                    {
                    }
            // The list is emptied here and refilled below, so calling rebuildSections twice does
            // not double its entries.
            sections.clear();

            // Adds one entry per recognized TrackInfo row, and a repeated name adds the same field
            // again. For trackInfos VERSE, CHORUS, VERSE the list becomes [verse, chorus, verse],
            // with entries 0 and 2 being the same object.
            for (TrackInfo t : MainActivity.trackInfos)
                if (t.name.equals("INTRO"))
                    sections.add(intro);
                else if (t.name.equals("VERSE"))
                    sections.add(verse);
                else if (t.name.equals("CHORUS"))
                    sections.add(chorus);
                else if (t.name.equals("PRE-CHORUS"))
                    sections.add(preChorus);
                else if (t.name.equals("BRIDGE"))
                    sections.add(bridge);
                else if (t.name.equals("OUTRO"))
                    sections.add(outro);
                else if (t.name.equals("SECTION1"))
                    sections.add(section1);
                else if (t.name.equals("SECTION2"))
                    sections.add(section2);
                else if (t.name.equals("SECTION3"))
                    sections.add(section3);
                else if (t.name.equals("SECTION4"))
                    sections.add(section4);
                else if (t.name.equals("VERSE PHRASE1"))
                    sections.add(versePhrase1);
                else if (t.name.equals("VERSE PHRASE2"))
                    sections.add(versePhrase2);
                else if (t.name.equals("VERSE PHRASE3"))
                    sections.add(versePhrase3);
                else if (t.name.equals("VERSE PHRASE4"))
                    sections.add(versePhrase4);
                else if (t.name.equals("CHORUS PHRASE1"))
                    sections.add(chorusPhrase1);
                else if (t.name.equals("CHORUS PHRASE2"))
                    sections.add(chorusPhrase2);
                else if (t.name.equals("CHORUS PHRASE3"))
                    sections.add(chorusPhrase3);
                else if (t.name.equals("CHORUS PHRASE4"))
                    sections.add(chorusPhrase4);
                else if (t.name.equals("PRE-CHORUS PHRASE1"))
                    sections.add(preChorusPhrase1);
                else if (t.name.equals("PRE-CHORUS PHRASE2"))
                    sections.add(preChorusPhrase2);
                else if (t.name.equals("PRE-CHORUS PHRASE3"))
                    sections.add(preChorusPhrase3);
                else if (t.name.equals("PRE-CHORUS PHRASE4"))
                    sections.add(preChorusPhrase4);
                else if (t.name.equals("BRIDGE PHRASE1"))
                    sections.add(bridgePhrase1);
                else if (t.name.equals("BRIDGE PHRASE2"))
                    sections.add(bridgePhrase2);
                else if (t.name.equals("BRIDGE PHRASE3"))
                    sections.add(bridgePhrase3);
                else if (t.name.equals("BRIDGE PHRASE4"))
                    sections.add(bridgePhrase4);
                else if (t.name.equals("INTRO PHRASE1"))
                    sections.add(introPhrase1);
                else if (t.name.equals("INTRO PHRASE2"))
                    sections.add(introPhrase2);
                else if (t.name.equals("INTRO PHRASE3"))
                    sections.add(introPhrase3);
                else if (t.name.equals("INTRO PHRASE4"))
                    sections.add(introPhrase4);
                else if (t.name.equals("OUTRO PHRASE1"))
                    sections.add(outroPhrase1);
                else if (t.name.equals("OUTRO PHRASE2"))
                    sections.add(outroPhrase2);
                else if (t.name.equals("OUTRO PHRASE3"))
                    sections.add(outroPhrase3);
                else if (t.name.equals("OUTRO PHRASE4"))
                    sections.add(outroPhrase4);

        }
        catch(Exception e)
        {

        }
    }

    /**
     * Joins the five value fields of all listed sections in song order, one space between
     * sections. A repeated part contributes its values each time it occurs: sections "C G" and "Am
     * F" give bassText "C G Am F".
     */
    void buildTexts()
    {
        // Reads only sections, so call it after a rebuild or load method has filled the list. If
        // an exception occurs part way, for example on a null entry, the texts are left joined up
        // to that section and untrimmed.
        try
        {
            bassText = "";
            vocalText = "";
            harmonyText = "";
            guitarText = "";
            guitarAltText = "";

            for (ElementTrack section : sections)
            {
                // Every piece gets a trailing space, even an empty one. Section bass texts "C", ""
                // and "F" give "C  F" after trimming, with a double space where the empty section
                // was.
                bassText = bassText + section.bassText + " ";
                vocalText = vocalText + section.vocalText + " ";
                harmonyText = harmonyText + section.harmonyText + " ";
                guitarText = guitarText + section.guitarText + " ";
                guitarAltText = guitarAltText + section.guitarAltText + " ";
            }

            // trim removes only the leading and trailing spaces. Inner double spaces left by empty
            // sections stay in the result.
            bassText = bassText.trim();
            vocalText = vocalText.trim();
            harmonyText = harmonyText.trim();
            guitarText = guitarText.trim();
            guitarAltText = guitarAltText.trim();
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Builds parts the same way as rebuildSections but without prepare(). It also copies each
     * part's scale root, scale type, length and position from its first TrackInfo into MainActivity, where
     * regenerateSection reads them back. Only the six main parts are set to null first; the
     * numbered sections and phrases keep any instance they already hold.
     */
    void loadSections()
    {
        // If any constructor throws, the loop stops at that row, and the sections list keeps its
        // old contents because clearing comes after the loop.
        try
        {
            // Only these six fields are reset. A numbered section that already holds an instance
            // is not rebuilt, so its TrackInfo values are also not copied into the MainActivity
            // fields.
            intro = null;
            verse = null;
            chorus = null;
            preChorus = null;
            bridge = null;
            outro = null;

            // Only the six main names and SECTION1 to SECTION4 are recognized. Phrase names fall
            // through, so phrase fields are listed below with whatever they held before, which is
            // null on a fresh exporter or after clearSections.
            for (TrackInfo t : MainActivity.trackInfos)
                if (t.name.equals("INTRO"))
                    if (intro == null)
                    {
                        intro = new ElementTrack("INTRO", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        intro.info = t;
                        // Copied only for the first occurrence, together with the instance built
                        // above. Later rows with the same name never overwrite these MainActivity
                        // values.
                        MainActivity.introScaleRoot = t.scaleRoot;
                        MainActivity.introScaleType = t.scaleType;
                        MainActivity.introLength = t.length;
                        MainActivity.introPosition = t.position;
                    }
                    else
                    {
                    }
                else if (t.name.equals("VERSE"))
                    if (verse == null)
                    {
                        verse = new ElementTrack("VERSE", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        verse.info = t;
                        MainActivity.verseScaleRoot = t.scaleRoot;
                        MainActivity.verseScaleType = t.scaleType;
                        MainActivity.verseLength = t.length;
                        MainActivity.versePosition = t.position;
                    }
                    else
                    {
                    }
                else if (t.name.equals("CHORUS"))
                    if (chorus == null)
                    {
                        chorus = new ElementTrack("CHORUS", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        chorus.info = t;
                        MainActivity.chorusScaleRoot = t.scaleRoot;
                        MainActivity.chorusScaleType = t.scaleType;
                        MainActivity.chorusLength = t.length;
                        MainActivity.chorusPosition = t.position;
                    }
                    else
                    {
                    }
                else if (t.name.equals("PRE-CHORUS"))
                    if (preChorus == null)
                    {
                        preChorus = new ElementTrack("PRE-CHORUS", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        preChorus.info = t;
                        MainActivity.preChorusScaleRoot = t.scaleRoot;
                        MainActivity.preChorusScaleType = t.scaleType;
                        MainActivity.preChorusLength = t.length;
                        MainActivity.preChorusPosition = t.position;
                    }
                    else
                    {
                    }
                else if (t.name.equals("BRIDGE"))
                    if (bridge == null)
                    {
                        bridge = new ElementTrack("BRIDGE", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        bridge.info = t;
                        MainActivity.bridgeScaleRoot = t.scaleRoot;
                        MainActivity.bridgeScaleType = t.scaleType;
                        MainActivity.bridgeLength = t.length;
                        MainActivity.bridgePosition = t.position;
                    }
                    else
                    {
                    }
                else if (t.name.equals("OUTRO"))
                    if (outro == null)
                    {
                        outro = new ElementTrack("OUTRO", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        outro.info = t;
                        MainActivity.outroScaleRoot = t.scaleRoot;
                        MainActivity.outroScaleType = t.scaleType;
                        MainActivity.outroLength = t.length;
                        MainActivity.outroPosition = t.position;
                    }
                    else
                    {
                    }
                else if (t.name.equals("SECTION1"))
                    if (section1 == null)
                    {
                        section1 = new ElementTrack("SECTION1", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        section1.info = t;
                        MainActivity.section1ScaleRoot = t.scaleRoot;
                        MainActivity.section1ScaleType = t.scaleType;
                        MainActivity.section1Length = t.length;
                        MainActivity.section1Position = t.position;
                    }
                    else
                    {
                    }
                else if (t.name.equals("SECTION2"))
                    if (section2 == null)
                    {
                        section2 = new ElementTrack("SECTION2", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        section2.info = t;
                        MainActivity.section2ScaleRoot = t.scaleRoot;
                        MainActivity.section2ScaleType = t.scaleType;
                        MainActivity.section2Length = t.length;
                        MainActivity.section2Position = t.position;
                    }
                    else
                    {
                    }
                else if (t.name.equals("SECTION3"))
                    if (section3 == null)
                    {
                        section3 = new ElementTrack("SECTION3", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        section3.info = t;
                        MainActivity.section3ScaleRoot = t.scaleRoot;
                        MainActivity.section3ScaleType = t.scaleType;
                        MainActivity.section3Length = t.length;
                        MainActivity.section3Position = t.position;
                    }
                    else
                    {
                    }
                else if (t.name.equals("SECTION4"))
                    if (section4 == null)
                    {
                        section4 = new ElementTrack("SECTION4", t.scaleRoot, t.scaleType, t.length, t.enabled);
                        section4.info = t;
                        MainActivity.section4ScaleRoot = t.scaleRoot;
                        MainActivity.section4ScaleType = t.scaleType;
                        MainActivity.section4Length = t.length;
                        MainActivity.section4Position = t.position;
                    }
                    else
                    {
                    }

            // This is the same listing pass as in rebuildSections. It must come after the build
            // loop, because listing first would add null for every main part just reset above.
            sections.clear();

            for (TrackInfo t : MainActivity.trackInfos)
                if (t.name.equals("INTRO"))
                    sections.add(intro);
                else if (t.name.equals("VERSE"))
                    sections.add(verse);
                else if (t.name.equals("CHORUS"))
                    sections.add(chorus);
                else if (t.name.equals("PRE-CHORUS"))
                    sections.add(preChorus);
                else if (t.name.equals("BRIDGE"))
                    sections.add(bridge);
                else if (t.name.equals("OUTRO"))
                    sections.add(outro);
                else if (t.name.equals("SECTION1"))
                    sections.add(section1);
                else if (t.name.equals("SECTION2"))
                    sections.add(section2);
                else if (t.name.equals("SECTION3"))
                    sections.add(section3);
                else if (t.name.equals("SECTION4"))
                    sections.add(section4);
                else if (t.name.equals("VERSE PHRASE1"))
                    sections.add(versePhrase1);
                else if (t.name.equals("VERSE PHRASE2"))
                    sections.add(versePhrase2);
                else if (t.name.equals("VERSE PHRASE3"))
                    sections.add(versePhrase3);
                else if (t.name.equals("VERSE PHRASE4"))
                    sections.add(versePhrase4);
                else if (t.name.equals("CHORUS PHRASE1"))
                    sections.add(chorusPhrase1);
                else if (t.name.equals("CHORUS PHRASE2"))
                    sections.add(chorusPhrase2);
                else if (t.name.equals("CHORUS PHRASE3"))
                    sections.add(chorusPhrase3);
                else if (t.name.equals("CHORUS PHRASE4"))
                    sections.add(chorusPhrase4);
                else if (t.name.equals("PRE-CHORUS PHRASE1"))
                    sections.add(preChorusPhrase1);
                else if (t.name.equals("PRE-CHORUS PHRASE2"))
                    sections.add(preChorusPhrase2);
                else if (t.name.equals("PRE-CHORUS PHRASE3"))
                    sections.add(preChorusPhrase3);
                else if (t.name.equals("PRE-CHORUS PHRASE4"))
                    sections.add(preChorusPhrase4);
                else if (t.name.equals("BRIDGE PHRASE1"))
                    sections.add(bridgePhrase1);
                else if (t.name.equals("BRIDGE PHRASE2"))
                    sections.add(bridgePhrase2);
                else if (t.name.equals("BRIDGE PHRASE3"))
                    sections.add(bridgePhrase3);
                else if (t.name.equals("BRIDGE PHRASE4"))
                    sections.add(bridgePhrase4);
                else if (t.name.equals("INTRO PHRASE1"))
                    sections.add(introPhrase1);
                else if (t.name.equals("INTRO PHRASE2"))
                    sections.add(introPhrase2);
                else if (t.name.equals("INTRO PHRASE3"))
                    sections.add(introPhrase3);
                else if (t.name.equals("INTRO PHRASE4"))
                    sections.add(introPhrase4);
                else if (t.name.equals("OUTRO PHRASE1"))
                    sections.add(outroPhrase1);
                else if (t.name.equals("OUTRO PHRASE2"))
                    sections.add(outroPhrase2);
                else if (t.name.equals("OUTRO PHRASE3"))
                    sections.add(outroPhrase3);
                else if (t.name.equals("OUTRO PHRASE4"))
                    sections.add(outroPhrase4);

        }
        catch(Exception e)
        {

        }
    }

    /**
     * Writes the XML declaration and then the toXml of the first listed section whose sectionType
     * matches section, with no root element. count is that section's position in the song. With no
     * match only the declaration and blank lines are written.
     */
    String sectionXml(String name, ElementTrack section)
    {
        // Stays empty if any step in the try throws, so the caller then writes an empty XML file.
        String result = "";

        org.xmlpull.v1.XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try
        {
            xmlSerializer.setOutput(writer);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            // flush moves the declaration from the serializer into writer. Without it, the raw
            // text appended next could land in writer before the declaration.
            xmlSerializer.flush();

            // Text appended to writer bypasses the serializer, so the serializer neither escapes
            // nor indents it.
            writer.append("\r\n\r\n");

            // count ends as the index of the first match in sections. For sections [intro, verse,
            // chorus] and a chorus argument, two non-matches raise count to 2, and toXml(2) is
            // written.
            int count = 0;

            // Parts are matched by sectionType, not by object, and break stops at the first match.
            // A part repeated in the song is therefore written once, with the index of its first
            // occurrence.
            for(ElementTrack sec : sections)
                if(sec.sectionType.equals(section.sectionType))
                {
                    writer.append(sec.toXml(count));
                    writer.append("\r\n\r\n");
                    break;
                }
                else
                    count++;

            // No tag was opened through the serializer here, so closing the document adds no
            // element around the appended section text.
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            result = writer.toString();
        }
        catch(Exception e)
        {

        }

        return result;
    }

    /**
     * Builds the whole-song XML: a song element carrying name, tempo, samplingnote and tonality,
     * holding every entry of sections as written by its own toXml, in list order and numbered from
     * 0. A repeated part is written once per position, each time with its own index. The result is
     * empty if anything throws.
     */
    String songXml(String name)
    {
        String result = "";

        org.xmlpull.v1.XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try
        {
            xmlSerializer.setOutput(writer);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            // Attributes go through the serializer, which escapes them. Their values are the
            // MainActivity static settings at call time.
            xmlSerializer.startTag("", "song");
            xmlSerializer.attribute("", "name", name);
            xmlSerializer.attribute("", "tempo", String.valueOf(MainActivity.tempo));
            xmlSerializer.attribute("", "samplingnote", String.valueOf(MainActivity.samplingNote));
            xmlSerializer.attribute("", "tonality", String.valueOf(MainActivity.songKey));

            // flush makes the serializer finish the pending start tag before raw text is appended.
            // Without it, the section text could end up inside the song tag or ahead of it.
            xmlSerializer.flush();

            writer.append("\r\n\r\n");

            // count is the position passed to toXml. For [intro, verse, verse] the calls are
            // toXml(0), toXml(1) and toXml(2), and the last two run on the same object.
            int count = 0;

            for(ElementTrack section : sections)
            {
                // Each section's XML is appended as raw text, not as serializer events, so the
                // serializer's indentation and escaping do not touch it.
                writer.append(section.toXml(count));
                count++;
                writer.append("\r\n\r\n");
            }

            // The serializer still tracks the song tag it opened above, so endTag closes it after
            // all the appended section text.
            xmlSerializer.endTag("", "song");

            xmlSerializer.endDocument();
            xmlSerializer.flush();

            result = writer.toString();
        }
        catch(Exception e)
        {

        }

        return result;
    }

    /**
     * Drops every part reference, calls release on each listed section, clears its info and sets
     * the list to null. Only the constructor creates the list, so afterwards the list-based
     * methods of this instance end in their catch blocks.
     */
    void clearSections()
    {
        try
        {
            intro = null;
            verse = null;
            chorus = null;
            preChorus = null;
            bridge = null;
            outro = null;
            section1 = null;
            section2 = null;
            section3 = null;
            section4 = null;
            versePhrase1 = null;
            versePhrase2 = null;
            versePhrase3 = null;
            versePhrase4 = null;
            chorusPhrase1 = null;
            chorusPhrase2 = null;
            chorusPhrase3 = null;
            chorusPhrase4 = null;
            preChorusPhrase1 = null;
            preChorusPhrase2 = null;
            preChorusPhrase3 = null;
            preChorusPhrase4 = null;
            bridgePhrase1 = null;
            bridgePhrase2 = null;
            bridgePhrase3 = null;
            bridgePhrase4 = null;
            introPhrase1 = null;
            introPhrase2 = null;
            introPhrase3 = null;
            introPhrase4 = null;
            outroPhrase1 = null;
            outroPhrase2 = null;
            outroPhrase3 = null;
            outroPhrase4 = null;

            // A repeated part is listed several times, so release runs once per occurrence on the
            // same object. If a release throws, the loop stops there, later sections are not
            // released, and sections stays non-null.
            for (ElementTrack section : sections)
            {
                section.release();
                // The section no longer refers to its TrackInfo row after this.
                section.info = null;
            }

            sections = null;
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Converts a sharp-spelled note with a one-digit octave to a MIDI number, moved by
     * MainActivity.octaveOffset octaves. "E4" with shift 0 gives (4 + 1 + 0) * 12 + 4 = 64. Flats,
     * "-", "P", unknown names and results outside 0..127 all give 0.
     */
    int noteToMidi(String note)
    {
        // 0 is the result for every rejected or failed input. Callers treat any value of 1 or less
        // as "no note".
        int result = 0;

        try
        {
            // A "*" marks a chord symbol. The "m" and "5" marks are dropped and a fixed octave is
            // added: roots containing C or D get octave 3, all others octave 2. "Am*" becomes "A2"
            // (45) and "D#m*" becomes "D#3" (51), so roots land between E2 (40) and D#3 (51)
            // before octaveOffset.
            if(note.contains("*") && note.length() > 1)
                if(note.contains("C") || note.contains("D"))
                    note = note.replace("*", "").replace("m", "").replace("5", "") + "3";
                else
                    note = note.replace("*", "").replace("m", "").replace("5", "") + "2";

            // After the chord step, "-" and "P" skip conversion and give 0. An empty string
            // reaches the substring calls below, throws there, and also gives 0.
            if (!note.equals("-") && !note.equals("P"))
            {
                // Only the last character is read as the octave, so only octaves 0 to 9 work.
                // "C10" reads octave 0 with the name "C1", which matches no branch, so the result
                // is 0. A non-digit last character throws NumberFormatException, which is caught,
                // and the result is 0.
                int octave = Integer.parseInt(note.substring(note.length() - 1));
                String noteName = note.substring(0, note.length() - 1);

                // Each branch adds the name's semitone within the octave, C = 0 up to B = 11, to
                // 12 times (octave + 1 + octaveOffset). "A2" with octaveOffset 1 gives (2 + 1 + 1)
                // * 12 + 9 = 57.
                if (noteName.equals("C"))
                    result = (octave + 1 + MainActivity.octaveOffset) * 12;
                else if (noteName.equals("C#"))
                    result = (octave + 1 + MainActivity.octaveOffset) * 12 + 1;
                else if (noteName.equals("D"))
                    result = (octave + 1 + MainActivity.octaveOffset) * 12 + 2;
                else if (noteName.equals("D#"))
                    result = (octave + 1 + MainActivity.octaveOffset) * 12 + 3;
                else if (noteName.equals("E"))
                    result = (octave + 1 + MainActivity.octaveOffset) * 12 + 4;
                else if (noteName.equals("F"))
                    result = (octave + 1 + MainActivity.octaveOffset) * 12 + 5;
                else if (noteName.equals("F#"))
                    result = (octave + 1 + MainActivity.octaveOffset) * 12 + 6;
                else if (noteName.equals("G"))
                    result = (octave + 1 + MainActivity.octaveOffset) * 12 + 7;
                else if (noteName.equals("G#"))
                    result = (octave + 1 + MainActivity.octaveOffset) * 12 + 8;
                else if (noteName.equals("A"))
                    result = (octave + 1 + MainActivity.octaveOffset) * 12 + 9;
                else if (noteName.equals("A#"))
                    result = (octave + 1 + MainActivity.octaveOffset) * 12 + 10;
                else if (noteName.equals("B"))
                    result = (octave + 1 + MainActivity.octaveOffset) * 12 + 11;
            }

            // This is checked after octaveOffset is applied, so a shift that pushes a pitch out of
            // MIDI range gives 0 rather than a clipped value.
            if(result < 0 || result > 127)
                result = 0;
        }
        catch(Exception ex)
        {

        }

        return result;
    }

    /**
     * Maps the low ten bits of a decimal number to drum pitches. Bits 0 to 3 give kickNote, snareNote,
     * hatsNote and cymbalNote, bits 4 to 9 fixed pitches, and a cleared bit gives 0. "5" (binary 101) yields
     * kickNote and hatsNote.
     */
    int[] drumPitchesFromBits(String mask)
    {
        // Starts at all zeros, so a parse failure returns ten zeros, which exportMidi treats as no
        // drum hit on that step.
        int pitches[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        try
        {
            // parseInt rejects anything that is not a decimal integer, such as "-", "P" or an
            // empty entry. The catch then returns the zeros unchanged.
            String bitVal = Integer.toBinaryString(Integer.parseInt(mask));

            // Padding to at least 14 characters and keeping the last ten gives a fixed
            // ten-character string, so index 9 always holds bit 0. For "5", "101" gets 14 zeros in
            // front and becomes "0000000101". Bits above 9 are cut off, so 1024 gives all zeros.
            bitVal = "00000000000000" + bitVal;
            bitVal = bitVal.substring(bitVal.length() - 10);

            // String index 9 is the lowest bit and maps to the first slot. Each later check moves
            // one index left and one bit up.
            if(bitVal.substring(9, 10).equals("1"))
                pitches[0] = MainActivity.kickNote;
            else
                pitches[0] = 0;

            if(bitVal.substring(8, 9).equals("1"))
                pitches[1] = MainActivity.snareNote;
            else
                pitches[1] = 0;

            if(bitVal.substring(7, 8).equals("1"))
                pitches[2] = MainActivity.hatsNote;
            else
                pitches[2] = 0;

            if(bitVal.substring(6, 7).equals("1"))
                pitches[3] = MainActivity.cymbalNote;
            else
                pitches[3] = 0;

            // Bits 4 to 9 use fixed pitches that do not follow the drum note settings.
            if(bitVal.substring(5, 6).equals("1"))
                pitches[4] = 46;
            else
                pitches[4] = 0;

            if(bitVal.substring(4, 5).equals("1"))
                pitches[5] = 51;
            else
                pitches[5] = 0;

            if(bitVal.substring(3, 4).equals("1"))
                pitches[6] = 44;
            else
                pitches[6] = 0;

            if(bitVal.substring(2, 3).equals("1"))
                pitches[7] = 39;
            else
                pitches[7] = 0;

            if(bitVal.substring(1, 2).equals("1"))
                pitches[8] = 45;
            else
                pitches[8] = 0;

            // Index 0 holds bit 9, the highest bit kept, so a mask of "512" fills only pitches[9].
            if(bitVal.substring(0, 1).equals("1"))
                pitches[9] = 47;
            else
                pitches[9] = 0;
        }
        catch(Exception ex)
        {

        }

        return(pitches);
    }

    /**
     * The thread pool executor lets several regenerations run at once, unlike AsyncTask.execute(),
     * which runs tasks one after another.
     */
    void regenerateSectionAsync(String name, boolean msg)
    {
        // The name and the toast flag are stored on the task before executeOnExecutor starts it.
        ComposeTask task = new ComposeTask(this);
        task.sectionName = name;
        task.showToast = msg;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Replaces one main part, or SECTION1 to SECTION4, with a newly constructed and prepared
     * ElementTrack built from the values held in MainActivity. It then relists sections, so every
     * position of that part points at the new object. Phrase names and unknown names replace
     * nothing but still relist and toast. There is no try here, so an exception from
     * updateSettings, a constructor or prepare reaches the caller and skips the relist and the
     * toast.
     */
    void regenerateSection(String name, boolean msg)
    {
        // Runs before any part is rebuilt, so whatever it changes in MainActivity is already in
        // place when the constructor arguments are read.
        MainActivity.updateSettings();

        if (name.equals("INTRO"))
        {
            // A part with no built instance stays unbuilt; the null test stops this method from
            // creating a part the current song has no row for.
            if (intro != null)
            {
                // Only prepare is called on the new object; info and multiPass are not assigned
                // here, unlike in rebuildSections.
                intro = new ElementTrack("INTRO", MainActivity.introScaleRoot, MainActivity.introScaleType, MainActivity.introLength, MainActivity.introEnabled);
                intro.prepare();
            }
        }
        else if (name.equals("VERSE"))
        {
            if (verse != null)
            {
                verse = new ElementTrack("VERSE", MainActivity.verseScaleRoot, MainActivity.verseScaleType, MainActivity.verseLength, MainActivity.verseEnabled);
                verse.prepare();
            }
        }
        else if (name.equals("CHORUS"))
        {
            if (chorus != null)
            {
                chorus = new ElementTrack("CHORUS", MainActivity.chorusScaleRoot, MainActivity.chorusScaleType, MainActivity.chorusLength, MainActivity.chorusEnabled);
                chorus.prepare();
            }
        }
        else if (name.equals("PRE-CHORUS"))
        {
            if (preChorus != null)
            {
                preChorus = new ElementTrack("PRE-CHORUS", MainActivity.preChorusScaleRoot, MainActivity.preChorusScaleType, MainActivity.preChorusLength, MainActivity.preChorusEnabled);
                preChorus.prepare();
            }
        }
        else if (name.equals("BRIDGE"))
        {
            if (bridge != null)
            {
                bridge = new ElementTrack("BRIDGE", MainActivity.bridgeScaleRoot, MainActivity.bridgeScaleType, MainActivity.bridgeLength, MainActivity.bridgeEnabled);
                bridge.prepare();
            }
        }
        else if (name.equals("OUTRO"))
        {
            if (outro != null)
            {
                outro = new ElementTrack("OUTRO", MainActivity.outroScaleRoot, MainActivity.outroScaleType, MainActivity.outroLength, MainActivity.outroEnabled);
                outro.prepare();
            }
        }
        else if (name.equals("SECTION1"))
        {
            if (section1 != null)
            {
                // The numbered sections read the MainActivity fields that loadSections fills from
                // their first TrackInfo row.
                section1 = new ElementTrack("SECTION1", MainActivity.section1ScaleRoot, MainActivity.section1ScaleType, MainActivity.section1Length, MainActivity.section1Enabled);
                section1.prepare();
            }
        }
        else if (name.equals("SECTION2"))
        {
            if (section2 != null)
            {
                section2 = new ElementTrack("SECTION2", MainActivity.section2ScaleRoot, MainActivity.section2ScaleType, MainActivity.section2Length, MainActivity.section2Enabled);
                section2.prepare();
            }
        }
        else if (name.equals("SECTION3"))
        {
            if (section3 != null)
            {
                section3 = new ElementTrack("SECTION3", MainActivity.section3ScaleRoot, MainActivity.section3ScaleType, MainActivity.section3Length, MainActivity.section3Enabled);
                section3.prepare();
            }
        }
        else if (name.equals("SECTION4"))
        {
            if (section4 != null)
            {
                section4 = new ElementTrack("SECTION4", MainActivity.section4ScaleRoot, MainActivity.section4ScaleType, MainActivity.section4Length, MainActivity.section4Enabled);
                section4.prepare();
            }
        }

        // Needed because sections still holds the old object at every position of the part;
        // relisting puts the new one in each of those places.
        rebuildPhraseList();

        if(msg)
           Toast.makeText(activity, name + " " + activity.localizedResources.getString(R.string.random), Toast.LENGTH_LONG).show();
    }

    /**
     * Calls mutate(trackIndex) in place on the one part whose name matches. Every position of a
     * repeated part changes together, and the list needs no relisting. A name that is unknown or
     * not built yet changes nothing, but the toast still shows when msg is set.
     */
    void recomposeTrack(String name, int trackIndex, boolean msg)
    {
        String trackName = "";

        // trackName is used only in the toast. Indexes 0 to 4 map to PIANO, BASS, LEAD, GUITAR and
        // DRUMS; any other index leaves it empty but is still passed to mutate unchanged.
        if (trackIndex == 1)
            trackName = "BASS";
        else if (trackIndex == 2)
            trackName = "LEAD";
        else if (trackIndex == 3)
            trackName = "GUITAR";
        else if (trackIndex == 0)
            trackName = "PIANO";
        else if (trackIndex == 4)
            trackName = "DRUMS";

        // Covers all 34 names, phrases included, whereas regenerateSection handles only the six
        // main parts and the four numbered sections.
        if (name.equals("INTRO"))
        {
            if (intro != null)
                intro.mutate(trackIndex);
        }
        else if (name.equals("VERSE"))
        {
            if (verse != null)
                verse.mutate(trackIndex);
        }
        else if (name.equals("CHORUS"))
        {
            if (chorus != null)
                chorus.mutate(trackIndex);
        }
        else if (name.equals("PRE-CHORUS"))
        {
            if (preChorus != null)
                preChorus.mutate(trackIndex);
        }
        else if (name.equals("BRIDGE"))
        {
            if (bridge != null)
                bridge.mutate(trackIndex);
        }
        else if (name.equals("OUTRO"))
        {
            if (outro != null)
                outro.mutate(trackIndex);
        }
        else if (name.equals("SECTION1"))
        {
            if (section1 != null)
                section1.mutate(trackIndex);
        }
        else if (name.equals("SECTION2"))
        {
            if (section2 != null)
                section2.mutate(trackIndex);
        }
        else if (name.equals("SECTION3"))
        {
            if (section3 != null)
                section3.mutate(trackIndex);
        }
        else if (name.equals("SECTION4"))
        {
            if (section4 != null)
                section4.mutate(trackIndex);
        }
        else if (name.equals("VERSE PHRASE1"))
        {
            // The phrase branches follow the same pattern: a null field means that phrase was
            // never built, and the call is skipped.
            if (versePhrase1 != null)
                versePhrase1.mutate(trackIndex);
        }
        else if (name.equals("VERSE PHRASE2"))
        {
            if (versePhrase2 != null)
                versePhrase2.mutate(trackIndex);
        }
        else if (name.equals("VERSE PHRASE3"))
        {
            if (versePhrase3 != null)
                versePhrase3.mutate(trackIndex);
        }
        else if (name.equals("VERSE PHRASE4"))
        {
            if (versePhrase4 != null)
                versePhrase4.mutate(trackIndex);
        }
        else if (name.equals("CHORUS PHRASE1"))
        {
            if (chorusPhrase1 != null)
                chorusPhrase1.mutate(trackIndex);
        }
        else if (name.equals("CHORUS PHRASE2"))
        {
            if (chorusPhrase2 != null)
                chorusPhrase2.mutate(trackIndex);
        }
        else if (name.equals("CHORUS PHRASE3"))
        {
            if (chorusPhrase3 != null)
                chorusPhrase3.mutate(trackIndex);
        }
        else if (name.equals("CHORUS PHRASE4"))
        {
            if (chorusPhrase4 != null)
                chorusPhrase4.mutate(trackIndex);
        }
        else if (name.equals("PRE-CHORUS PHRASE1"))
        {
            if (preChorusPhrase1 != null)
                preChorusPhrase1.mutate(trackIndex);
        }
        else if (name.equals("PRE-CHORUS PHRASE2"))
        {
            if (preChorusPhrase2 != null)
                preChorusPhrase2.mutate(trackIndex);
        }
        else if (name.equals("PRE-CHORUS PHRASE3"))
        {
            if (preChorusPhrase3 != null)
                preChorusPhrase3.mutate(trackIndex);
        }
        else if (name.equals("PRE-CHORUS PHRASE4"))
        {
            if (preChorusPhrase4 != null)
                preChorusPhrase4.mutate(trackIndex);
        }
        else if (name.equals("BRIDGE PHRASE1"))
        {
            if (bridgePhrase1 != null)
                bridgePhrase1.mutate(trackIndex);
        }
        else if (name.equals("BRIDGE PHRASE2"))
        {
            if (bridgePhrase2 != null)
                bridgePhrase2.mutate(trackIndex);
        }
        else if (name.equals("BRIDGE PHRASE3"))
        {
            if (bridgePhrase3 != null)
                bridgePhrase3.mutate(trackIndex);
        }
        else if (name.equals("BRIDGE PHRASE4"))
        {
            if (bridgePhrase4 != null)
                bridgePhrase4.mutate(trackIndex);
        }
        else if (name.equals("INTRO PHRASE1"))
        {
            if (introPhrase1 != null)
                introPhrase1.mutate(trackIndex);
        }
        else if (name.equals("INTRO PHRASE2"))
        {
            if (introPhrase2 != null)
                introPhrase2.mutate(trackIndex);
        }
        else if (name.equals("INTRO PHRASE3"))
        {
            if (introPhrase3 != null)
                introPhrase3.mutate(trackIndex);
        }
        else if (name.equals("INTRO PHRASE4"))
        {
            if (introPhrase4 != null)
                introPhrase4.mutate(trackIndex);
        }
        else if (name.equals("OUTRO PHRASE1"))
        {
            if (outroPhrase1 != null)
                outroPhrase1.mutate(trackIndex);
        }
        else if (name.equals("OUTRO PHRASE2"))
        {
            if (outroPhrase2 != null)
                outroPhrase2.mutate(trackIndex);
        }
        else if (name.equals("OUTRO PHRASE3"))
        {
            if (outroPhrase3 != null)
                outroPhrase3.mutate(trackIndex);
        }
        else if (name.equals("OUTRO PHRASE4"))
        {
            if (outroPhrase4 != null)
                outroPhrase4.mutate(trackIndex);
        }

        // This message ends in a fixed English phrase, while regenerateSection and resetTrack use
        // the localized random string.
        if(msg)
           Toast.makeText(activity, name + " " + trackName + " is recomposed.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Dispatches the same way as recomposeTrack, but calls varyParts(trackIndex) on the matching
     * part. The change is made in place, so all positions of a repeated part see it and no
     * relisting is needed.
     */
    void resetTrack(String name, int trackIndex, boolean msg)
    {
        String trackName = "";

        // This is the same index-to-name mapping as in recomposeTrack; keep both in step if the
        // track indexes change.
        if (trackIndex == 1)
            trackName = "BASS";
        else if (trackIndex == 2)
            trackName = "LEAD";
        else if (trackIndex == 3)
            trackName = "GUITAR";
        else if (trackIndex == 0)
            trackName = "PIANO";
        else if (trackIndex == 4)
            trackName = "DRUMS";

        // A null field is skipped silently; only the toast, if requested, still appears.
        if (name.equals("INTRO"))
        {
            if (intro != null)
                intro.varyParts(trackIndex);
        }
        else if (name.equals("VERSE"))
        {
            if (verse != null)
                verse.varyParts(trackIndex);
        }
        else if (name.equals("CHORUS"))
        {
            if (chorus != null)
                chorus.varyParts(trackIndex);
        }
        else if (name.equals("PRE-CHORUS"))
        {
            if (preChorus != null)
                preChorus.varyParts(trackIndex);
        }
        else if (name.equals("BRIDGE"))
        {
            if (bridge != null)
                bridge.varyParts(trackIndex);
        }
        else if (name.equals("OUTRO"))
        {
            if (outro != null)
                outro.varyParts(trackIndex);
        }
        else if (name.equals("SECTION1"))
        {
            if (section1 != null)
                section1.varyParts(trackIndex);
        }
        else if (name.equals("SECTION2"))
        {
            if (section2 != null)
                section2.varyParts(trackIndex);
        }
        else if (name.equals("SECTION3"))
        {
            if (section3 != null)
                section3.varyParts(trackIndex);
        }
        else if (name.equals("SECTION4"))
        {
            if (section4 != null)
                section4.varyParts(trackIndex);
        }
        else if (name.equals("VERSE PHRASE1"))
        {
            if (versePhrase1 != null)
                versePhrase1.varyParts(trackIndex);
        }
        else if (name.equals("VERSE PHRASE2"))
        {
            if (versePhrase2 != null)
                versePhrase2.varyParts(trackIndex);
        }
        else if (name.equals("VERSE PHRASE3"))
        {
            if (versePhrase3 != null)
                versePhrase3.varyParts(trackIndex);
        }
        else if (name.equals("VERSE PHRASE4"))
        {
            if (versePhrase4 != null)
                versePhrase4.varyParts(trackIndex);
        }
        else if (name.equals("CHORUS PHRASE1"))
        {
            if (chorusPhrase1 != null)
                chorusPhrase1.varyParts(trackIndex);
        }
        else if (name.equals("CHORUS PHRASE2"))
        {
            if (chorusPhrase2 != null)
                chorusPhrase2.varyParts(trackIndex);
        }
        else if (name.equals("CHORUS PHRASE3"))
        {
            if (chorusPhrase3 != null)
                chorusPhrase3.varyParts(trackIndex);
        }
        else if (name.equals("CHORUS PHRASE4"))
        {
            if (chorusPhrase4 != null)
                chorusPhrase4.varyParts(trackIndex);
        }
        else if (name.equals("PRE-CHORUS PHRASE1"))
        {
            if (preChorusPhrase1 != null)
                preChorusPhrase1.varyParts(trackIndex);
        }
        else if (name.equals("PRE-CHORUS PHRASE2"))
        {
            if (preChorusPhrase2 != null)
                preChorusPhrase2.varyParts(trackIndex);
        }
        else if (name.equals("PRE-CHORUS PHRASE3"))
        {
            if (preChorusPhrase3 != null)
                preChorusPhrase3.varyParts(trackIndex);
        }
        else if (name.equals("PRE-CHORUS PHRASE4"))
        {
            if (preChorusPhrase4 != null)
                preChorusPhrase4.varyParts(trackIndex);
        }
        else if (name.equals("BRIDGE PHRASE1"))
        {
            if (bridgePhrase1 != null)
                bridgePhrase1.varyParts(trackIndex);
        }
        else if (name.equals("BRIDGE PHRASE2"))
        {
            if (bridgePhrase2 != null)
                bridgePhrase2.varyParts(trackIndex);
        }
        else if (name.equals("BRIDGE PHRASE3"))
        {
            if (bridgePhrase3 != null)
                bridgePhrase3.varyParts(trackIndex);
        }
        else if (name.equals("BRIDGE PHRASE4"))
        {
            if (bridgePhrase4 != null)
                bridgePhrase4.varyParts(trackIndex);
        }
        else if (name.equals("INTRO PHRASE1"))
        {
            if (introPhrase1 != null)
                introPhrase1.varyParts(trackIndex);
        }
        else if (name.equals("INTRO PHRASE2"))
        {
            if (introPhrase2 != null)
                introPhrase2.varyParts(trackIndex);
        }
        else if (name.equals("INTRO PHRASE3"))
        {
            if (introPhrase3 != null)
                introPhrase3.varyParts(trackIndex);
        }
        else if (name.equals("INTRO PHRASE4"))
        {
            if (introPhrase4 != null)
                introPhrase4.varyParts(trackIndex);
        }
        else if (name.equals("OUTRO PHRASE1"))
        {
            if (outroPhrase1 != null)
                outroPhrase1.varyParts(trackIndex);
        }
        else if (name.equals("OUTRO PHRASE2"))
        {
            if (outroPhrase2 != null)
                outroPhrase2.varyParts(trackIndex);
        }
        else if (name.equals("OUTRO PHRASE3"))
        {
            if (outroPhrase3 != null)
                outroPhrase3.varyParts(trackIndex);
        }
        else if (name.equals("OUTRO PHRASE4"))
        {
            if (outroPhrase4 != null)
                outroPhrase4.varyParts(trackIndex);
        }

        // Uses LENGTH_SHORT with the localized random string, while regenerateSection shows that
        // same string with LENGTH_LONG.
        if(msg)
           Toast.makeText(activity, name + " " + trackName + " " + activity.localizedResources.getString(R.string.random), Toast.LENGTH_SHORT).show();
    }

    /**
     * Refills the list from the current fields in trackInfos order, so call it after any field is
     * replaced. A name added to trackInfos since the last build still has a null field and goes
     * into the list as null, so run rebuildSections first in that case.
     */
    void rebuildPhraseList()
    {
        try
        {
            // Clearing happens inside the try, so a null list, as after clearSections, throws here
            // and the method does nothing.
            sections.clear();

            // Unknown names add no entry, so sections can be shorter than trackInfos, and an index
            // in one list then need not match the same index in the other.
            for (TrackInfo t : MainActivity.trackInfos)
                if (t.name.equals("INTRO"))
                    sections.add(intro);
                else if (t.name.equals("VERSE"))
                    sections.add(verse);
                else if (t.name.equals("CHORUS"))
                    sections.add(chorus);
                else if (t.name.equals("PRE-CHORUS"))
                    sections.add(preChorus);
                else if (t.name.equals("BRIDGE"))
                    sections.add(bridge);
                else if (t.name.equals("OUTRO"))
                    sections.add(outro);
                else if (t.name.equals("SECTION1"))
                    sections.add(section1);
                else if (t.name.equals("SECTION2"))
                    sections.add(section2);
                else if (t.name.equals("SECTION3"))
                    sections.add(section3);
                else if (t.name.equals("SECTION4"))
                    sections.add(section4);
                else if (t.name.equals("VERSE PHRASE1"))
                    sections.add(versePhrase1);
                else if (t.name.equals("VERSE PHRASE2"))
                    sections.add(versePhrase2);
                else if (t.name.equals("VERSE PHRASE3"))
                    sections.add(versePhrase3);
                else if (t.name.equals("VERSE PHRASE4"))
                    sections.add(versePhrase4);
                else if (t.name.equals("CHORUS PHRASE1"))
                    sections.add(chorusPhrase1);
                else if (t.name.equals("CHORUS PHRASE2"))
                    sections.add(chorusPhrase2);
                else if (t.name.equals("CHORUS PHRASE3"))
                    sections.add(chorusPhrase3);
                else if (t.name.equals("CHORUS PHRASE4"))
                    sections.add(chorusPhrase4);
                else if (t.name.equals("PRE-CHORUS PHRASE1"))
                    sections.add(preChorusPhrase1);
                else if (t.name.equals("PRE-CHORUS PHRASE2"))
                    sections.add(preChorusPhrase2);
                else if (t.name.equals("PRE-CHORUS PHRASE3"))
                    sections.add(preChorusPhrase3);
                else if (t.name.equals("PRE-CHORUS PHRASE4"))
                    sections.add(preChorusPhrase4);
                else if (t.name.equals("BRIDGE PHRASE1"))
                    sections.add(bridgePhrase1);
                else if (t.name.equals("BRIDGE PHRASE2"))
                    sections.add(bridgePhrase2);
                else if (t.name.equals("BRIDGE PHRASE3"))
                    sections.add(bridgePhrase3);
                else if (t.name.equals("BRIDGE PHRASE4"))
                    sections.add(bridgePhrase4);
                else if (t.name.equals("INTRO PHRASE1"))
                    sections.add(introPhrase1);
                else if (t.name.equals("INTRO PHRASE2"))
                    sections.add(introPhrase2);
                else if (t.name.equals("INTRO PHRASE3"))
                    sections.add(introPhrase3);
                else if (t.name.equals("INTRO PHRASE4"))
                    sections.add(introPhrase4);
                else if (t.name.equals("OUTRO PHRASE1"))
                    sections.add(outroPhrase1);
                else if (t.name.equals("OUTRO PHRASE2"))
                    sections.add(outroPhrase2);
                else if (t.name.equals("OUTRO PHRASE3"))
                    sections.add(outroPhrase3);
                else if (t.name.equals("OUTRO PHRASE4"))
                    sections.add(outroPhrase4);

        }
        catch(Exception e)
        {

        }
    }

    /**
     * Drops the first part row named name from MainActivity.trackInfos, refills the list and
     * redraws the part list.
     */
    void removeElement(String name, boolean msg)
    {
        // Removing and then breaking at once keeps the for-each loop from taking another step.
        // After remove, the iterator of a standard list can throw ConcurrentModificationException
        // on its next step. Only the first row with that name goes, and a name with no row leaves
        // trackInfos unchanged but still relists.
        for (TrackInfo t : MainActivity.trackInfos)
            if (t.name.equals(name))
            {
                MainActivity.trackInfos.remove(t);
                break;
            }
        // The field for that name is not cleared. If another row with the same name remains, it
        // keeps using the same object.
        rebuildPhraseList();
        // partAdapter is a static that can be null; in that case the refresh is skipped.
        if (MainActivity.partAdapter != null)
            MainActivity.partAdapter.notifyDataSetChanged();
    }

    /**
     * Writes the whole song, or with section set only that part, as a MIDI file plus an .xml file
     * under storageDir/Song_Engineer (in its subfolder path when path is not empty), and returns the
     * message to show. An empty song falls back to a timestamped name.
     */
    public String exportMidi(String path, String song, ElementTrack section)
    {
        // Holds the success text. An exception in the second try replaces it with that exception's
        // message, which Java allows to be null.
        String resultMessage = "";

        try
        {
            String noteArray[] = {};

            // noteArray is overwritten in every pass, so the check only sees the harmonyText of
            // the very last phrase. A song with no phrases keeps the empty array and returns
            // midiEmpty. Any exception here, such as sections being null after clearSections,
            // returns midiCreateError.
            for (ElementTrack s : sections)
                for (Phrase phrase : (ArrayList<Phrase>) s.result)
                    noteArray = phrase.harmonyTrack.harmonyText.split(" ");

            if(noteArray.length == 0)
                return(activity.localizedResources.getString(R.string.midiEmpty));
        }
        catch(Exception ex)
        {
            return(activity.localizedResources.getString(R.string.midiCreateError));
        }

        try
        {
            // The default name combines a timestamp, the song key with every "m" removed, and
            // songLabel. It is used only when song is empty.
            String midiSongName = "Song_" + DateFormat.format("yyyy.MM.dd_kk.mm.ss", new java.util.Date()) + "_" + MainActivity.songKey.replace("m", "") + "_" + MainActivity.songLabel;
            // The base folder is Song_Engineer under storageDir. A non-empty path picks a
            // subfolder of it instead, and mkdirs below creates any missing levels.
            File folder = new File(MainActivity.storageDir + "/", "Song_Engineer");

            if(!path.equals(""))
                folder = new File(MainActivity.storageDir + "/Song_Engineer/", path);

            if(song.equals(""))
                song = midiSongName;

            if(!folder.exists())
                folder.mkdirs();

            // A single-part export appends the part's details to the name. Song "demo",
            // sectionType VERSE and length 8 give a name starting "demo_VERSE_8_", followed by the
            // scale root and scale type joined by an underscore.
            if(section != null)
                song = song + "_" + section.sectionType + "_" + String.valueOf(section.length) + "_" + section.scaleRoot + "_" + section.scaleType;

            // song, now with any part suffix, is also the base of the .xml name, so the two files
            // differ only in extension.
            midiSongName = song + ".mid";
            int scaledTempo = MainActivity.tempo;

            // Swing and reverse swing export at three quarters of the tempo. The cast truncates,
            // so tempo 120 gives 90 and tempo 125 gives 93.
            if(MainActivity.swing || MainActivity.reverseSwing)
               scaledTempo = (int)(MainActivity.tempo * 0.75);

            // All six tracks take scaledTempo, and the second argument is passed to each as given.
            // tempoTrack receives no note events; it is written first and the others are appended
            // after it.
            midi.MidiTrack tempoTrack = new midi.MidiTrack(scaledTempo, 0);
            midi.MidiTrack bassTrack = new midi.MidiTrack(scaledTempo, 1);
            midi.MidiTrack leadTrack = new midi.MidiTrack(scaledTempo, 2);
            midi.MidiTrack guitarTrack = new midi.MidiTrack(scaledTempo, 3);
            midi.MidiTrack drumTrack = new midi.MidiTrack(scaledTempo, 9);
            midi.MidiTrack pianoTrack = new midi.MidiTrack(scaledTempo, 4);

            // Only these four tracks get an instrument; tempoTrack and drumTrack have none set.
            bassTrack.setInstrument(MainActivity.bassInstrument);
            leadTrack.setInstrument(MainActivity.leadInstrument);
            guitarTrack.setInstrument(MainActivity.guitarInstrument);
            pianoTrack.setInstrument(MainActivity.pianoInstrument);

            // pianoNotes holds the pitches sounding on the piano track and guitarNotes those on the
            // guitar track. Both lists are kept so every held pitch can be released when the next chord
            // or a "P" arrives.
            List <Integer> guitarNotes = new ArrayList();
            List <Integer> pianoNotes = new ArrayList();

            // currentBass and currentLead hold the pitch now sounding on those single-note tracks,
            // with 0 meaning none. The next note or "P" uses them to send the matching note-off.
            int currentBass = 0;
            // There is one slot per drum bit from drumPitchesFromBits. Each holds the pitch
            // started on the previous step, so the next step can stop it before starting its own
            // hits.
            int currentDrum1 = 0;
            int currentDrum2 = 0;
            int currentDrum3 = 0;
            int currentDrum4 = 0;
            int currentDrum5 = 0;
            int currentDrum6 = 0;
            int currentDrum7 = 0;
            int currentDrum8 = 0;
            int currentDrum9 = 0;
            int currentDrum10 = 0;
            int currentLead = 0;

            // With section null, every listed part is exported in song order. Otherwise only parts
            // whose sectionType matches are exported, and the break further down stops after the
            // first match.
            for (ElementTrack s : sections)
                if(section == null || section.sectionType.equals(s.sectionType))
                {
                    // Each phrase's track lines are split on single spaces into one entry per
                    // step, and the five arrays are read with the same step index.
                    for (Phrase phrase : (ArrayList<Phrase>) s.result)
                    {
                        String bassArray[];
                        String vocData[];
                        String harmonyArray[];
                        String drumArray[];
                        String guitarArray[];

                        try
                        {
                            // If a phrase lacks any of these tracks, the split throws and continue
                            // skips the phrase without advancing any track. The next phrase then
                            // follows with no gap.
                            bassArray = phrase.bassTrack.melodyText.split(" ");
                            vocData = phrase.vocalTrack.melodyText.split(" ");
                            harmonyArray = phrase.harmonyTrack.melodyText.split(" ");
                            drumArray = phrase.harmonyTrack.drumsText.split(" ");
                            guitarArray = phrase.guitarTrack.melodyText.split(" ");
                            // a phrase without lead notes is skipped, the lead notes themselves are not exported
                            phrase.guitarTrack.melodyTextAlt.split(" ");
                        }
                        catch(Exception ex)
                        {
                            continue;
                        }

                        // The loop has no condition; it ends only through one of its breaks,
                        // normally when i passes the end of harmonyArray. For 16 harmony entries,
                        // steps 0 to 15 are written and i = 16 closes the phrase.
                        for (int i = 0; ; i++)
                        {
                            if (i >= harmonyArray.length)
                            {
                                // end of the phrase: release the sounding notes and save what is written so far
                                try
                                {
                                    // A failure here leaves the step loop at once and skips the
                                    // rest of the phrase end, including the file write.
                                    bassTrack.noteOff(0, currentBass);
                                }
                                catch(Exception ex)
                                {
                                    break;
                                }

                                try
                                {
                                    for(int j = 0; j < pianoNotes.size(); j++)
                                        pianoTrack.noteOff(0, pianoNotes.get(j));

                                    pianoNotes.clear();
                                    pianoTrack.noteOff(0, 0);
                                    leadTrack.noteOff(0, currentLead);

                                    try
                                    {
                                        for(int j = 0; j < guitarNotes.size(); j++)
                                            guitarTrack.noteOff(0, guitarNotes.get(j));

                                        guitarNotes.clear();

                                        // The MIDI file is written at the end of every phrase, not
                                        // once after the loop. With three phrases, writeFile and
                                        // the five appends run three times on the same path, the
                                        // last time after the final phrase.
                                        String midiPath = folder + "/" + midiSongName;

                                        try
                                        {
                                            // tempoTrack goes first through writeFile, and the
                                            // others are appended in the order bass, lead, piano,
                                            // guitar, drums. The music-folder copy below uses the
                                            // same order.
                                            tempoTrack.writeFile(midiPath);
                                            bassTrack.appendToFile(midiPath);
                                            leadTrack.appendToFile(midiPath);
                                            pianoTrack.appendToFile(midiPath);
                                            guitarTrack.appendToFile(midiPath);
                                            drumTrack.appendToFile(midiPath);
                                        }
                                        catch(Exception ex)
                                        {

                                        }
                                    }
                                    catch(Exception ex)
                                    {

                                    }

                                    // The lead is reset here and the bass just below, so the next
                                    // phrase's first note-off goes to pitch 0 rather than to a
                                    // note this phrase end already stopped.
                                    currentLead = 0;
                                }
                                catch(Exception ex)
                                {

                                }

                                currentBass = 0;
                                break;
                            }

                            int stepTicks;

                            try
                            {
                                // Integer division: noteType 16 gives 4 ticks per step and 8 gives
                                // 8. A noteType of 0 throws ArithmeticException, which ends the
                                // phrase's steps without the end-of-phrase release and file write.
                                stepTicks = 64 / phrase.noteType;
                            }
                            catch(Exception ex)
                            {
                                break;
                            }

                            // swing: the step is halved and every other step doubled again
                            if(MainActivity.swing || MainActivity.reverseSwing)
                                stepTicks = stepTicks / 2;

                            if(MainActivity.swing)
                            {
                                if(i % 2 == 0)
                                    stepTicks = stepTicks * 2;
                            }
                            else if(MainActivity.reverseSwing)
                            {
                                if(i % 2 != 0)
                                    stepTicks = stepTicks * 2;
                            }

                            try
                            {
                                try
                                {
                                    // noteToMidi gives 0 for "-", "P" and anything it cannot read,
                                    // so only values above 1 start a note. "-" leaves the current
                                    // bass note sounding through the step.
                                    int bass = noteToMidi(bassArray[i]);

                                    if(bass > 1)
                                    {
                                        bassTrack.noteOff(0, currentBass);
                                        // Velocity 127 is used for every note start in this
                                        // export.
                                        bassTrack.noteOn(0, bass, 127);
                                        currentBass = bass;
                                    }
                                    else if(bassArray[i].equals("P"))
                                    {
                                        // "P" stops the note without starting another, so the
                                        // track stays silent until the next pitch.
                                        bassTrack.noteOff(0, currentBass);
                                        currentBass = 0;
                                    }

                                    // Every track gets exactly one stepTicks-delayed event per
                                    // step, here and again in the catch. A bad or missing entry
                                    // still moves that track forward, so the five tracks stay
                                    // aligned in time. The event carries pitch 0 with velocity 0.
                                    bassTrack.noteOn(stepTicks, 0, 0);
                                }
                                catch(Exception ex)
                                {
                                    bassTrack.noteOn(stepTicks, 0, 0);
                                }

                                try
                                {
                                    // The guitar track's melody line feeds pianoTrack here, while
                                    // harmonyArray feeds guitarTrack further down. "P" releases
                                    // every held pitch; "-" keeps them sounding.
                                    if (guitarArray[i].equals("P"))
                                    {
                                        for(int j = 0; j < pianoNotes.size(); j++)
                                            pianoTrack.noteOff(0, pianoNotes.get(j));

                                        pianoNotes.clear();
                                    }
                                    else if (guitarArray[i].equals("-"))
                                    {

                                    }
                                    else
                                    {
                                        // A "*" marks a chord in this line. Chords and single
                                        // notes both release every pitch in pianoNotes before starting,
                                        // so only one chord or note sounds at a time.
                                        if(guitarArray[i].contains("*"))
                                        {
                                            int chordNotes[] = parseChordNotes(guitarArray[i]);

                                            // parseChordNotes returns null for a chord it cannot
                                            // read, so chordNotes[0] throws and the catch still advances
                                            // time. A first pitch of 0 (that note failed to
                                            // convert) leaves the previous chord sounding.
                                            if(chordNotes[0] > 0)
                                            {
                                                // The old pitches stop before the new ones start,
                                                // both with delay 0. A pitch shared by the two
                                                // chords therefore ends and restarts on the same
                                                // tick.
                                                for (int j = 0; j < pianoNotes.size(); j++)
                                                    pianoTrack.noteOff(0, pianoNotes.get(j));

                                                for (int j = 0; j < chordNotes.length; j++)
                                                    pianoTrack.noteOn(0, chordNotes[j], 127);

                                                // pianoNotes is replaced rather than extended, so it
                                                // lists exactly the chord just started.
                                                pianoNotes.clear();

                                                for (int j = 0; j < chordNotes.length; j++)
                                                    pianoNotes.add(chordNotes[j]);

                                            }
                                        }
                                        else
                                        {
                                            // An entry without "*" is read as a single note. A
                                            // result of 1 or less changes nothing, and earlier
                                            // pitches keep sounding.
                                            int note = noteToMidi(guitarArray[i]);

                                            if (note > 1)
                                            {
                                                for (int j = 0; j < pianoNotes.size(); j++)
                                                    pianoTrack.noteOff(0, pianoNotes.get(j));

                                                pianoNotes.clear();
                                                pianoTrack.noteOn(0, note, 127);
                                                pianoNotes.add(note);
                                            }
                                        }
                                    }

                                    pianoTrack.noteOn(stepTicks, 0, 0);
                                }
                                catch(Exception ex)
                                {
                                    pianoTrack.noteOn(stepTicks, 0, 0);
                                }

                                try
                                {
                                    // The lead uses the same single-note logic as the bass,
                                    // applied to the vocal track's melody line.
                                    int lead = noteToMidi(vocData[i]);

                                    if (lead > 1)
                                    {
                                        leadTrack.noteOff(0, currentLead);
                                        leadTrack.noteOn(0, lead, 127);
                                        currentLead = lead;
                                    }
                                    else if(vocData[i].equals("P"))
                                    {
                                        leadTrack.noteOff(0, currentLead);
                                        currentLead = 0;
                                    }

                                    leadTrack.noteOn(stepTicks, 0, 0);
                                }
                                catch(Exception ex)
                                {
                                    leadTrack.noteOn(stepTicks, 0, 0);
                                }

                                try
                                {
                                    if (harmonyArray[i].equals("P"))
                                    {
                                        for(int j = 0; j < guitarNotes.size(); j++)
                                            guitarTrack.noteOff(0, guitarNotes.get(j));

                                        guitarNotes.clear();
                                    }
                                    else if (harmonyArray[i].equals("-"))
                                    {

                                    }
                                    else
                                    {
                                        // harmonyArray entries go straight to parseChordNotes with
                                        // no "*" test, so every entry other than "P" or "-" is
                                        // read as a chord name.
                                        int chordNotes[] = parseChordNotes(harmonyArray[i]);

                                        if (chordNotes[0] > 0)
                                        {
                                            // As on the piano track, the previous chord stops
                                            // before the new one starts on the same tick, and
                                            // guitarNotes is then replaced with the new chord.
                                            for (int j = 0; j < guitarNotes.size(); j++)
                                                guitarTrack.noteOff(0, guitarNotes.get(j));

                                            for (int j = 0; j < chordNotes.length; j++)
                                                guitarTrack.noteOn(0, chordNotes[j], 127);

                                            guitarNotes.clear();

                                            for (int j = 0; j < chordNotes.length; j++)
                                                guitarNotes.add(chordNotes[j]);

                                        }
                                    }

                                    guitarTrack.noteOn(stepTicks, 0, 0);
                                }
                                catch(Exception ex)
                                {
                                    guitarTrack.noteOn(stepTicks, 0, 0);
                                }

                                try
                                {
                                    // Each drumsText entry is a decimal bit mask of the drums hit
                                    // on this step.
                                    int drums[] = drumPitchesFromBits(drumArray[i]);

                                    // Every drum started on the previous step is stopped before
                                    // this step's hits, so each hit lasts one step. A slot that
                                    // was 0 sends a note-off for pitch 0.
                                    drumTrack.noteOff(0, currentDrum1);
                                    drumTrack.noteOff(0, currentDrum2);
                                    drumTrack.noteOff(0, currentDrum3);
                                    drumTrack.noteOff(0, currentDrum4);
                                    drumTrack.noteOff(0, currentDrum5);
                                    drumTrack.noteOff(0, currentDrum6);
                                    drumTrack.noteOff(0, currentDrum7);
                                    drumTrack.noteOff(0, currentDrum8);
                                    drumTrack.noteOff(0, currentDrum9);
                                    drumTrack.noteOff(0, currentDrum10);

                                    // A zero entry means that bit was clear, so it starts nothing.
                                    if(drums[0] != 0)
                                      drumTrack.noteOn(0, drums[0], 127);

                                    if(drums[1] != 0)
                                      drumTrack.noteOn(0, drums[1], 127);

                                    if(drums[2] != 0)
                                      drumTrack.noteOn(0, drums[2], 127);

                                    if(drums[3] != 0)
                                      drumTrack.noteOn(0, drums[3], 127);

                                    if(drums[4] != 0)
                                      drumTrack.noteOn(0, drums[4], 127);

                                    if(drums[5] != 0)
                                      drumTrack.noteOn(0, drums[5], 127);

                                    if(drums[6] != 0)
                                      drumTrack.noteOn(0, drums[6], 127);

                                    if(drums[7] != 0)
                                      drumTrack.noteOn(0, drums[7], 127);

                                    if(drums[8] != 0)
                                      drumTrack.noteOn(0, drums[8], 127);

                                    if(drums[9] != 0)
                                      drumTrack.noteOn(0, drums[9], 127);

                                    // All ten slots are overwritten, zeros included, so the next
                                    // step's note-offs match exactly what started here.
                                    currentDrum1 = drums[0];
                                    currentDrum2 = drums[1];
                                    currentDrum3 = drums[2];
                                    currentDrum4 = drums[3];
                                    currentDrum5 = drums[4];
                                    currentDrum6 = drums[5];
                                    currentDrum7 = drums[6];
                                    currentDrum8 = drums[7];
                                    currentDrum9 = drums[8];
                                    currentDrum10 = drums[9];

                                    drumTrack.noteOn(stepTicks, 0, 0);
                                }
                                catch(Exception ex)
                                {
                                    drumTrack.noteOn(stepTicks, 0, 0);
                                }
                            }
                            catch(Exception ex)
                            {
                                // the rest of this step is skipped
                            }
                        }
                    }

                    // For a single-part export, only the first matching part is written. Without
                    // this break, a repeated part would be exported once per occurrence.
                    if(section != null)
                       break;
                }

            tempoTrack.finish();
            // scanFile runs once per export, after the loop, on the .mid path built above.
            activity.scanFile(new File(folder, midiSongName));

            try
            {
                String xml;

                // The XML follows the same choice as the MIDI: the whole song through songXml, or
                // only the chosen part through sectionXml.
                if(section == null)
                  xml = songXml(song);
                else
                    xml = sectionXml(song, section);

                File xmlFile = new File(folder, song + ".xml");
                // createNewFile returns false when the file exists. The FileOutputStream below
                // then truncates it, so an earlier export with the same name is replaced.
                xmlFile.createNewFile();
                // Written as UTF-8, the same encoding named in the declaration that songXml and
                // sectionXml write.
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(xmlFile), "UTF8"));
                // finally closes the writer even if append or flush throws. The exception then
                // reaches the catch below, and the media scan is skipped.
                try {
                    bw.append(xml);
                    bw.flush();
                } finally {
                    bw.close();
                }

                activity.scanFile(xmlFile);
            }
            catch(Exception ex)
            {

            }

            // The copy to the shared Music directory is made only for whole-song exports, and only
            // when saveToMusicFolder is set.
            if(section == null)
            {
                try
                {
                    if(MainActivity.saveToMusicFolder)
                        if(Build.VERSION.SDK_INT >= 29)
                        {
                            // The five note tracks are written to this stream in the same order as
                            // the on-disk file.
                            OutputStream os = tempoTrack.openMusicStream(midiSongName, activity.getContentResolver());
                            try {
                                bassTrack.writeTo(os);
                                leadTrack.writeTo(os);
                                pianoTrack.writeTo(os);
                                guitarTrack.writeTo(os);
                                drumTrack.writeTo(os);
                            } finally {
                                // Closing in finally releases the stream even if a track write
                                // throws.
                                os.close();
                            }
                        }
                        else
                        {
                            // The public Music directory is created if missing before the file
                            // path under it is written.
                            File musicFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString());

                            if (!musicFolder.exists())
                                musicFolder.mkdirs();

                            String musicPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString() + File.separator + midiSongName;
                            tempoTrack.writeFile(musicPath);
                            bassTrack.appendToFile(musicPath);
                            leadTrack.appendToFile(musicPath);
                            pianoTrack.appendToFile(musicPath);
                            guitarTrack.appendToFile(musicPath);
                            drumTrack.appendToFile(musicPath);
                            // Only this branch scans the copied file; the API 29 branch makes no
                            // scanFile call.
                            activity.scanFile(new File(musicPath));
                        }
                }
                catch(Exception ex)
                {

                }
            }

            // Whole-song messages replace the internal storage prefix of the folder path with a
            // placeholder, and add a note when saveToMusicFolder is set. Single-part messages show
            // the folder path in full.
            if(section == null)
            {
              if(MainActivity.saveToMusicFolder)
                  resultMessage = activity.localizedResources.getString(R.string.songCreatedUser) + " " + folder.getPath().replace("/storage/emulated/0", " <phone_storage>") + "/" + midiSongName + "\n\nThe song midi file is also saved in device MUSIC folder";
              else
                  resultMessage = activity.localizedResources.getString(R.string.songCreatedUser) + " " + folder.getPath().replace("/storage/emulated/0", " <phone_storage>") + "/" + midiSongName;
            }
            else
                resultMessage = activity.localizedResources.getString(R.string.midiUser) + " " + folder + "/" + midiSongName;
        }
        catch(Exception e)
        {
            // Reached by failures outside the inner try blocks, for example while building the
            // folder or the tracks, or in tempoTrack.finish.
            resultMessage = e.getMessage();
        }

        return resultMessage;
    }
}
