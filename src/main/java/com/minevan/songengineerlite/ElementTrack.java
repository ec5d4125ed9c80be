/*
 * Builds one song section as a list of generated phrases. prepare picks the section's note
 * settings from MainActivity and calls addPhrases, which chooses a part count and part length from
 * length, tempo and random rolls. buildPhrase then creates a base part, and the variant builders
 * pick a second part and an arrangement, appending each arranged entry to phrases and returning
 * their merge, which becomes result's only entry. mutate and varyParts later edit one track across
 * phrases and rebuild result by merging the list in order, and updateSummaries refreshes the text
 * fields from result.
 */
package com.minevan.songengineerlite;

import android.os.AsyncTask;
import android.util.Xml;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.xmlpull.v1.XmlSerializer;

/**
 * One song section of a given length and scale. phrases holds the individual parts in arrangement
 * order, possibly with repeats. result holds the merged section. The six ...Text strings are
 * text summaries of result, refreshed by updateSummaries.
 */
public class ElementTrack {
    boolean dirty;
    boolean enabled;
    /**
     * When true, prepare runs all six mutate edits, and the variant builders list named copies of
     * the base part (_A, _B and so on) instead of a random arrangement.
     */
    boolean multiPass;
    /**
     * Compared with each base part's humanize flag. When they differ and the builder may add to
     * phrases, the second part is a humanized copy marked (F).
     */
    boolean variation;
    /**
     * Arranged parts in play order. Without multiPass, arrangements add the base and second parts
     * themselves rather than copies, so one Phrase object can sit at several positions.
     */
    ArrayList phrases;
    /**
     * After addPhrases, mutate or varyParts this holds the merged section as its only entry.
     * addPhrases leaves it empty for an unsupported length.
     */
    ArrayList result;
    String bassText;
    String strumText;
    /**
     * Set only by computePhraseCount, so it holds the count seen by the last build; toXml writes
     * it as the phrases attribute. It stays 0 until the first call.
     */
    int phraseCount;
    int lastBeatCount = -1;
    /**
     * Multiplied by beatUnit to size each part. Only 1, 2, 4, 8, 10, 12, 16, 20, 24 and 32 produce
     * parts; addPhrases builds nothing for other values.
     */
    int length;
    String scaleRoot;
    String scaleType;
    /**
     * Matched by exact string in prepare and computePhraseCount, so case and spacing must match
     * those keys. toXml also writes it as the element's name attribute.
     */
    String sectionType;
    String vocalText;
    String guitarAltText;
    String harmonyText;
    String guitarText;
    /**
     * varyParts blanks its label, key and scale when it rebuilds vocals, and release sets it to
     * null.
     */
    TrackInfo info;

    /**
     * Applies the edit selected by i to every entry of phrases, then replaces result with the
     * in-order merge of all entries and refreshes the summaries. An exception inside the loop is
     * swallowed; entries edited before it stay edited, but result is left as it was, because
     * result is only replaced after the loop.
     */
    void mutate(int i) {
        try {
            Phrase merged = null;
            int count = 0;
            for (int index = 0; index < this.phrases.size(); index++) {
                // Entries of the same name may differ (a composed part's later entries end
                // otherwise), so each is edited and merged as it is, as playback plays it.
                Phrase phrase = (Phrase) this.phrases.get(index);
                // i selects the edit. 1 bass, 2 vocal, 3 guitar and 4 harmony are cleared; 5
                // clears the harmony played flags; 0 applies the drums text. Other values only
                // rebuild result.
                if (i == 1) {
                    phrase.bassTrack.clearAll();
                } else if (i == 2) {
                    phrase.vocalTrack.clearAll();
                } else if (i == 3) {
                    phrase.guitarTrack.clearAll();
                } else if (i == 4) {
                    phrase.harmonyTrack.clearAll();
                } else if (i == 5) {
                    phrase.harmonyTrack.clearPlayedFlags();
                } else if (i == 0) {
                    phrase.harmonyTrack.applyDrumsText();
                }
                // The first entry is copied rather than used as the start of the chain, so the
                // merge never starts from an object that is also listed in phrases.
                if (count == 0) {
                    merged = phrase.copy();
                } else {
                    merged = merged.merge(phrase);
                }
                count = count + 1;
            }
            // With no phrases, merged stays null and result holds a single null entry.
            // updateSummaries then leaves every summary empty.
            this.result.clear();
            this.result.add(merged);
            updateSummaries();
        } catch (Exception e) {
        }
    }

    /**
     * Counts the generation, builds the section from the settings matching sectionType, then
     * applies all six edits when multiPass is set. An unmatched sectionType builds nothing, so
     * phrases and result keep their previous contents, though multiPass still edits them.
     */
    void prepare() {
        MainActivity.generationCount++;
        if (this.sectionType.equals("VERSE")) {
            // Every branch passes the section's BassNotes before its LeadNotes, and
            // addPhrases takes them as bassNotes and leadNotes. Keep the same order when
            // adding a section type.
            addPhrases("Verse", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.verseBassNotes, MainActivity.verseLeadNotes, MainActivity.verseGuitarNotes);
        } else if (this.sectionType.equals("CHORUS")) {
            addPhrases("Chorus", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.chorusBassNotes, MainActivity.chorusLeadNotes, MainActivity.chorusGuitarNotes);
        } else if (this.sectionType.equals("PRE-CHORUS")) {
            addPhrases("PreChorus", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.preChorusBassNotes, MainActivity.preChorusLeadNotes, MainActivity.preChorusGuitarNotes);
        } else if (this.sectionType.equals("BRIDGE")) {
            addPhrases("Bridge", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.bridgeBassNotes, MainActivity.bridgeLeadNotes, MainActivity.bridgeGuitarNotes);
        } else if (this.sectionType.equals("INTRO")) {
            addPhrases("Intro", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.introBassNotes, MainActivity.introLeadNotes, MainActivity.introGuitarNotes);
        } else if (this.sectionType.equals("OUTRO")) {
            addPhrases("Outro", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.outroBassNotes, MainActivity.outroLeadNotes, MainActivity.outroGuitarNotes);
        } else if (this.sectionType.equals("SECTION1")) {
            addPhrases("Section1", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.section1BassNotes, MainActivity.section1LeadNotes, MainActivity.section1GuitarNotes);
        } else if (this.sectionType.equals("SECTION2")) {
            addPhrases("Section2", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.section2BassNotes, MainActivity.section2LeadNotes, MainActivity.section2GuitarNotes);
        } else if (this.sectionType.equals("SECTION3")) {
            addPhrases("Section3", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.section3BassNotes, MainActivity.section3LeadNotes, MainActivity.section3GuitarNotes);
        } else if (this.sectionType.equals("SECTION4")) {
            addPhrases("Section4", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.section4BassNotes, MainActivity.section4LeadNotes, MainActivity.section4GuitarNotes);
        } else if (this.sectionType.equals("VERSE PHRASE1")) {
            addPhrases("VersePhrase1", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.verseBassNotes, MainActivity.verseLeadNotes, MainActivity.verseGuitarNotes);
        } else if (this.sectionType.equals("VERSE PHRASE2")) {
            addPhrases("VersePhrase2", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.verseBassNotes, MainActivity.verseLeadNotes, MainActivity.verseGuitarNotes);
        } else if (this.sectionType.equals("VERSE PHRASE3")) {
            addPhrases("VersePhrase3", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.verseBassNotes, MainActivity.verseLeadNotes, MainActivity.verseGuitarNotes);
        } else if (this.sectionType.equals("VERSE PHRASE4")) {
            addPhrases("VersePhrase4", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.verseBassNotes, MainActivity.verseLeadNotes, MainActivity.verseGuitarNotes);
        } else if (this.sectionType.equals("CHORUS PHRASE1")) {
            addPhrases("ChorusPhrase1", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.chorusBassNotes, MainActivity.chorusLeadNotes, MainActivity.chorusGuitarNotes);
        } else if (this.sectionType.equals("CHORUS PHRASE2")) {
            addPhrases("ChorusPhrase2", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.chorusBassNotes, MainActivity.chorusLeadNotes, MainActivity.chorusGuitarNotes);
        } else if (this.sectionType.equals("CHORUS PHRASE3")) {
            addPhrases("ChorusPhrase3", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.chorusBassNotes, MainActivity.chorusLeadNotes, MainActivity.chorusGuitarNotes);
        } else if (this.sectionType.equals("CHORUS PHRASE4")) {
            addPhrases("ChorusPhrase4", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.chorusBassNotes, MainActivity.chorusLeadNotes, MainActivity.chorusGuitarNotes);
        } else if (this.sectionType.equals("PRE-CHORUS PHRASE1")) {
            addPhrases("PreChorusPhrase1", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.preChorusBassNotes, MainActivity.preChorusLeadNotes, MainActivity.preChorusGuitarNotes);
        } else if (this.sectionType.equals("PRE-CHORUS PHRASE2")) {
            addPhrases("PreChorusPhrase2", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.preChorusBassNotes, MainActivity.preChorusLeadNotes, MainActivity.preChorusGuitarNotes);
        } else if (this.sectionType.equals("PRE-CHORUS PHRASE3")) {
            addPhrases("PreChorusPhrase3", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.preChorusBassNotes, MainActivity.preChorusLeadNotes, MainActivity.preChorusGuitarNotes);
        } else if (this.sectionType.equals("PRE-CHORUS PHRASE4")) {
            addPhrases("PreChorusPhrase4", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.preChorusBassNotes, MainActivity.preChorusLeadNotes, MainActivity.preChorusGuitarNotes);
        } else if (this.sectionType.equals("BRIDGE PHRASE1")) {
            addPhrases("BridgePhrase1", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.bridgeBassNotes, MainActivity.bridgeLeadNotes, MainActivity.bridgeGuitarNotes);
        } else if (this.sectionType.equals("BRIDGE PHRASE2")) {
            addPhrases("BridgePhrase2", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.bridgeBassNotes, MainActivity.bridgeLeadNotes, MainActivity.bridgeGuitarNotes);
        } else if (this.sectionType.equals("BRIDGE PHRASE3")) {
            addPhrases("BridgePhrase3", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.bridgeBassNotes, MainActivity.bridgeLeadNotes, MainActivity.bridgeGuitarNotes);
        } else if (this.sectionType.equals("BRIDGE PHRASE4")) {
            addPhrases("BridgePhrase4", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.bridgeBassNotes, MainActivity.bridgeLeadNotes, MainActivity.bridgeGuitarNotes);
        } else if (this.sectionType.equals("INTRO PHRASE1")) {
            addPhrases("IntroPhrase1", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.introBassNotes, MainActivity.introLeadNotes, MainActivity.introGuitarNotes);
        } else if (this.sectionType.equals("INTRO PHRASE2")) {
            addPhrases("IntroPhrase2", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.introBassNotes, MainActivity.introLeadNotes, MainActivity.introGuitarNotes);
        } else if (this.sectionType.equals("INTRO PHRASE3")) {
            addPhrases("IntroPhrase3", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.introBassNotes, MainActivity.introLeadNotes, MainActivity.introGuitarNotes);
        } else if (this.sectionType.equals("INTRO PHRASE4")) {
            addPhrases("IntroPhrase4", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.introBassNotes, MainActivity.introLeadNotes, MainActivity.introGuitarNotes);
        } else if (this.sectionType.equals("OUTRO PHRASE1")) {
            addPhrases("OutroPhrase1", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.outroBassNotes, MainActivity.outroLeadNotes, MainActivity.outroGuitarNotes);
        } else if (this.sectionType.equals("OUTRO PHRASE2")) {
            addPhrases("OutroPhrase2", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.outroBassNotes, MainActivity.outroLeadNotes, MainActivity.outroGuitarNotes);
        } else if (this.sectionType.equals("OUTRO PHRASE3")) {
            addPhrases("OutroPhrase3", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.outroBassNotes, MainActivity.outroLeadNotes, MainActivity.outroGuitarNotes);
        } else if (this.sectionType.equals("OUTRO PHRASE4")) {
            addPhrases("OutroPhrase4", MainActivity.stepsPerBar, this.scaleRoot, this.scaleType, MainActivity.outroBassNotes, MainActivity.outroLeadNotes, MainActivity.outroGuitarNotes);
        }
        try {
            // Edits run in this order: the drums text is applied (0) before the harmony track is
            // cleared (4), and played flags are cleared last (5). Each call rebuilds result from
            // phrases.
            if (this.multiPass) {
                mutate(0);
                mutate(1);
                mutate(2);
                mutate(3);
                mutate(4);
                mutate(5);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Picks a part count and part length whose product is the section length, builds the section
     * through buildPhrase, runs makeFill on it with a per-length fill value and stores what
     * makeFill returns. The random choice is replaced whenever computePhraseCount returns a
     * positive value. Lengths 2 and 1 skip makeFill.
     */
    void addPhrases(String prefix, int beatUnit, String root, String type, int bassNotes, int leadNotes, int guitarNotes) {
        this.result.clear();
        this.phrases.clear();
        // fill stays 4 for lengths 32, 16, 12 and 10; it becomes 2 for 8 and 1 for 24, 20 and 4.
        int fill = 4;
        String name;
        int partCount;
        int partLength;
        if (this.length == 32) {
            // chance takes one of 101 values, 0 to 100, and is compared with longPartsPercent
            // below.
            int chance = randomInRange(0, 100);
            name = prefix + "_32";
            // A tempo of 180 or more always gives two halves of 16 for this length, whatever
            // chance is.
            if (MainActivity.tempo >= 180) {
                partCount = 2;
                partLength = 16;
            } else if (chance > MainActivity.longPartsPercent) {
                if (chance <= MainActivity.longPartsPercent + (100 - MainActivity.longPartsPercent) / 2) {
                    partCount = 4;
                    partLength = 8;
                } else {
                    partCount = 8;
                    partLength = 4;
                }
            } else {
                partCount = 2;
                partLength = 16;
            }
        } else if (this.length == 24) {
            int chance = randomInRange(0, 100);
            name = prefix + "_24";
            fill = 1;
            // Below tempo 180, a chance at or below longPartsPercent gives the longer parts, 3 of
            // 8, and otherwise 6 of 4. Faster tempos get 2 of 12.
            if (MainActivity.tempo < 180) {
                if (chance <= MainActivity.longPartsPercent) {
                    partCount = 3;
                    partLength = 8;
                } else {
                    partCount = 6;
                    partLength = 4;
                }
            } else {
                partCount = 2;
                partLength = 12;
            }
        } else if (this.length == 20) {
            int chance = randomInRange(0, 100);
            name = prefix + "_20";
            fill = 1;
            // 5 parts of 4 need both a tempo under 180 and a chance above longPartsPercent; every
            // other case is 2 of 10.
            if (MainActivity.tempo < 180) {
                if (chance <= MainActivity.longPartsPercent) {
                    partCount = 2;
                    partLength = 10;
                } else {
                    partCount = 5;
                    partLength = 4;
                }
            } else {
                partCount = 2;
                partLength = 10;
            }
        } else if (this.length == 16) {
            int chance = randomInRange(0, 100);
            name = prefix + "_16";
            // As for lengths 12, 10 and 8 below, the shorter split needs both a tempo under 180
            // and a chance above longPartsPercent; failing either gives two halves.
            if (MainActivity.tempo < 180 && chance > MainActivity.longPartsPercent) {
                partCount = 4;
                partLength = 4;
            } else {
                partCount = 2;
                partLength = 8;
            }
        } else if (this.length == 12) {
            int chance = randomInRange(0, 100);
            name = prefix + "_12";
            if (MainActivity.tempo < 180 && chance > MainActivity.longPartsPercent) {
                partCount = 3;
                partLength = 4;
            } else {
                partCount = 2;
                partLength = 6;
            }
        } else if (this.length == 10) {
            int chance = randomInRange(0, 100);
            name = prefix + "_10";
            if (MainActivity.tempo < 180 && chance > MainActivity.longPartsPercent) {
                partCount = 5;
                partLength = 2;
            } else {
                partCount = 2;
                partLength = 5;
            }
        } else if (this.length == 8) {
            int chance = randomInRange(0, 100);
            name = prefix + "_8";
            fill = 2;
            if (MainActivity.tempo < 180 && chance > MainActivity.longPartsPercent) {
                partCount = 4;
                partLength = 2;
            } else {
                partCount = 2;
                partLength = 4;
            }
        } else if (this.length == 4) {
            name = prefix + "_4";
            fill = 1;
            // The single part needs chance at or below longPartsPercent minus 70, so it can occur
            // only when longPartsPercent is 70 or more. With 80, chance 0 to 10 picks it, 11 of
            // the 101 values.
            if (randomInRange(0, 100) <= MainActivity.longPartsPercent - 70) {
                partCount = 1;
                partLength = 4;
            } else {
                partCount = 2;
                partLength = 2;
            }
        } else if (this.length == 2) {
            // Lengths 2 and 1 pass a part length of 1 with counts 2 and 1, which a positive
            // configured count still replaces inside buildPhrase.
            this.result.add(buildPhrase(0, prefix + "_2", 1, 2, this.length, this.length, beatUnit, root, type, bassNotes, leadNotes, guitarNotes));
            updateSummaries();
            return;
        } else if (this.length == 1) {
            this.result.add(buildPhrase(0, prefix + "_1", 1, 1, this.length, this.length, beatUnit, root, type, bassNotes, leadNotes, guitarNotes));
            updateSummaries();
            return;
        } else {
            // Both lists were already cleared above, so an unsupported length leaves the section
            // empty and the summaries become empty strings.
            updateSummaries();
            return;
        }
        // buildPhrase gets the whole length as both fullLength and spanLength.
        this.result.add(buildPhrase(0, name, partLength, partCount, this.length, this.length, beatUnit, root, type, bassNotes, leadNotes, guitarNotes).makeFill(fill));
        updateSummaries();
    }

    // Splits the span recursively until a part fits the part length, then builds and varies the parts.
    Phrase buildPhrase(int depth, String name, int partLength, int partCount, int fullLength, int spanLength, int beatUnit, String root, String type, int bassNotes, int leadNotes, int guitarNotes) {
        // At the top level a positive configured count replaces both values, using integer
        // division. A 32-length VERSE with count 4 gets 4 parts of 8; a 20-length one with count 3
        // gets a part length of 6, the child's span is 20 / 3 = 6, and the leaf builds 3 parts of
        // 6. Each call also stores the count in phraseCount.
        if (depth == 0 && computePhraseCount() > 0) {
            partCount = computePhraseCount();
            partLength = spanLength / computePhraseCount();
        }
        // A span longer than a part is split and built one level deeper. The split count becomes
        // the child's partCount and so selects the leaf's arrangement.
        if (spanLength > partLength) {
            int split;
            // Below the top level the split comes from the ratio, capped at 4: span 16 over part
            // length 4 gives 4, and span 12 over 4 gives ratio 3 and so a split of 2.
            if (depth > 0) {
                int ratio = spanLength / partLength;
                if (ratio >= 4) {
                    split = 4;
                } else if (ratio >= 2) {
                    split = 2;
                } else {
                    split = 1;
                }
            } else {
                split = partCount;
            }
            Phrase child = buildPhrase(depth + 1, name, partLength, split, fullLength, spanLength / split, beatUnit, root, type, bassNotes, leadNotes, guitarNotes);
            // The top level is always called with spanLength equal to fullLength, since addPhrases
            // passes its length for both, so it returns the child without a further arrangement.
            if (spanLength == fullLength) {
                return child;
            }
            // Deeper levels wrap the child in a two- or four-part arrangement with addToList
            // false, so these wrappers list entries only under multiPass.
            if (partCount == 2) {
                return buildAltVariant(child, false);
            }
            if (partCount == 4) {
                return buildQuadVariant(child, false);
            }
            return child;
        }
        // Leaf: one base part of spanLength times beatUnit steps is generated, and partCount
        // selects how arrangements and plain copies are chained to give that many listed entries.
        // Counts without a branch, such as 7 or 9, return null.
        Phrase part;
        if (partCount == 2) {
            // beatUnit is MainActivity.stepsPerBar as prepare passes it.
            part = new Phrase(this, name + "_S2_A", spanLength * beatUnit, beatUnit, root, type, bassNotes, leadNotes, guitarNotes, false);
            part.regenerate();
            return buildAltVariant(part, true);
        } else if (partCount == 3) {
            part = new Phrase(this, name + "_S3_A", spanLength * beatUnit, beatUnit, root, type, bassNotes, leadNotes, guitarNotes, false);
            part.regenerate();
            // A two-part arrangement plus one copy gives three parts.
            return buildSecondVariant(part, true).merge(addCopy(part, true));
        } else if (partCount == 4) {
            part = new Phrase(this, name + "_S4_A", spanLength * beatUnit, beatUnit, root, type, bassNotes, leadNotes, guitarNotes, false);
            part.regenerate();
            return buildQuadVariant(part, true);
        } else if (partCount == 5) {
            part = new Phrase(this, name + "_S5_A", spanLength * beatUnit, beatUnit, root, type, bassNotes, leadNotes, guitarNotes, false);
            part.regenerate();
            // Five entries: a four-part arrangement plus one plain copy of the base part.
            return buildQuadVariant(part, true).merge(addCopy(part, true));
        } else if (partCount == 6) {
            part = new Phrase(this, name + "_S8_A", spanLength * beatUnit, beatUnit, root, type, bassNotes, leadNotes, guitarNotes, false);
            part.regenerate();
            // Six entries: a four-part then a two-part arrangement. Each builder call rolls its
            // own second part, so the blocks can differ.
            return buildQuadVariant(part, true).merge(buildAltVariant(part, true));
        } else if (partCount == 8) {
            part = new Phrase(this, name + "_S8_A", spanLength * beatUnit, beatUnit, root, type, bassNotes, leadNotes, guitarNotes, false);
            part.regenerate();
            return buildQuadVariant(part, true).merge(buildQuadVariant(part, true));
        } else if (partCount == 10) {
            part = new Phrase(this, name + "_S10_A", spanLength * beatUnit, beatUnit, root, type, bassNotes, leadNotes, guitarNotes, false);
            part.regenerate();
            // Ten entries: two four-part arrangements and one two-part arrangement, each with its
            // own rolled second part.
            return buildQuadVariant(part, true).merge(buildQuadVariant(part, true)).merge(buildAltVariant(part, true));
        } else if (partCount == 12) {
            part = new Phrase(this, name + "_S12_A", spanLength * beatUnit, beatUnit, root, type, bassNotes, leadNotes, guitarNotes, false);
            part.regenerate();
            return buildQuadVariant(part, true).merge(buildQuadVariant(part, true)).merge(buildQuadVariant(part, true));
        } else if (partCount == 16) {
            part = new Phrase(this, name + "_S16_A", spanLength * beatUnit, beatUnit, root, type, bassNotes, leadNotes, guitarNotes, false);
            part.regenerate();
            return buildQuadVariant(part, true).merge(buildQuadVariant(part, true)).merge(buildQuadVariant(part, true)).merge(buildQuadVariant(part, true));
        } else if (partCount == 1) {
            part = new Phrase(this, name + "_S1_A", spanLength * beatUnit, beatUnit, root, type, bassNotes, leadNotes, guitarNotes, false);
            part.regenerate();
            // A single part is only a listed copy; no second part is rolled.
            return addCopy(part, true);
        } else {
            return null;
        }
    }

    /**
     * Only the element tag goes through the serializer; its length and scale come from the part
     * row at index. Each phrase's XML is appended as raw text, followed by CRLF. No XML
     * declaration is written. Any exception, including an index outside MainActivity.trackInfos,
     * returns an empty string.
     */
    String toXml(int index) {
        String result = "";
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter stringWriter = new StringWriter();
        try {
            xmlSerializer.setOutput(stringWriter);
            TrackInfo trackInfo = MainActivity.trackInfos.get(index);
            xmlSerializer.startTag("", "element");
            xmlSerializer.attribute("", "name", this.sectionType);
            xmlSerializer.attribute("", "length", String.valueOf(trackInfo.length));
            xmlSerializer.attribute("", "scaleroot", trackInfo.scaleRoot);
            xmlSerializer.attribute("", "scaletype", trackInfo.scaleType);
            // This is phraseCount, not the list size, so a VERSE built with a configured count of
            // 0 writes 0 while listing every part the random split made.
            xmlSerializer.attribute("", "phrases", String.valueOf(this.phraseCount));
            xmlSerializer.flush();
            stringWriter.append("\r\n");
            // Each list entry is written in turn, so an object listed twice in an arrangement
            // appears twice in the output.
            for (int i = 0; i < this.phrases.size(); i++) {
                stringWriter.append(((Phrase) this.phrases.get(i)).toXml());
                stringWriter.append("\r\n");
            }
            xmlSerializer.endTag("", "element");
            xmlSerializer.flush();
            result = stringWriter.toString();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Blanks the summaries, releases every entry of phrases and of result, and drops both lists.
     * An object listed twice is released twice. If a step throws, such as on the null entry mutate
     * can store in result, the remaining steps are skipped; a second call stops at the null
     * phrases list.
     */
    void release() {
        try {
            this.bassText = "";
            this.vocalText = "";
            this.harmonyText = "";
            this.strumText = "";
            this.guitarText = "";
            this.guitarAltText = "";
            this.info = null;
            Iterator it = this.phrases.iterator();
            while (it.hasNext()) {
                ((Phrase) it.next()).release();
            }
            this.phrases = null;
            it = this.result.iterator();
            while (it.hasNext()) {
                ((Phrase) it.next()).release();
            }
            this.result = null;
        } catch (Exception ignored) {
        }
    }

    /**
     * Appends a copy of phrase to phrases and returns that same copy, so the returned part and the
     * listed entry are one object.
     */
    Phrase addCopy(Phrase phrase, boolean addToList) {
        Phrase result = phrase.copy();
        this.phrases.add(result);
        return result;
    }

    /**
     * Picks a second part B for the base part A and returns a two-part arrangement. B comes from
     * one of three tables: the humanized (F) path, the reduced table using makeReducedVariation
     * when roll is below reducedVariationPercent, or the plain table using makeVariation. Roll and
     * choice both span 1 to 100, so with reducedVariationPercent 30 the reduced table is used for
     * rolls 1 to 29.
     */
    Phrase buildAltVariant(Phrase phrase, boolean addToList) {
        Phrase result;
        int roll = randomInRange(1, 100);
        int choice = randomInRange(1, 100);
        // The (F) path needs addToList, so buildPhrase's deeper wrapping calls, which pass false,
        // never take it.
        if (addToList && phrase.humanize != this.variation) {
            result = phrase.copy();
            result.humanize = true;
            result.name += "(F)";
            // Choice 1 to 19 regenerates the humanized copy; higher choices take makeVariation
            // level 201 or 301 in bands of 20, and 60 to 100 all give 401.
            if (choice < 20) {
                result.regenerate();
            } else if (choice < 40) {
                result = result.makeVariation(0, 201, false);
            } else if (choice < 60) {
                result = result.makeVariation(0, 301, false);
            } else {
                result = result.makeVariation(0, 401, false);
            }
        } else if (roll < MainActivity.reducedVariationPercent) {
            // Bands: 1-9, 10-19 and 20-29 give reduced levels 1 to 3; 30-39 a regenerated (M)
            // copy; 40-59 a fully regenerated (R) copy; 60-79 level 401; 80-99 a regenerated (C)
            // copy; only choice 100 reaches the final (R) branch.
            if (choice < 10) {
                result = phrase.makeReducedVariation(0, 1, false);
            } else if (choice < 20) {
                result = phrase.makeReducedVariation(0, 2, false);
            } else if (choice < 30) {
                result = phrase.makeReducedVariation(0, 3, false);
            } else if (choice < 40) {
                result = phrase.copy();
                result.name += "(M)";
                result.regenerate();
            } else if (choice < 60) {
                result = phrase.copy();
                result.regenerateAll();
                result.name += "(R)";
            } else if (choice < 80) {
                result = phrase.makeReducedVariation(0, 401, false);
            } else if (choice < 100) {
                result = phrase.copy();
                result.regenerate();
                result.name += "(C)";
            } else {
                result = phrase.copy();
                result.regenerateAll();
                result.name += "(R)";
            }
        } else {
            // Same bands as the reduced table, with makeVariation in place of
            // makeReducedVariation.
            if (choice < 10) {
                result = phrase.makeVariation(0, 1, false);
            } else if (choice < 20) {
                result = phrase.makeVariation(0, 2, false);
            } else if (choice < 30) {
                result = phrase.makeVariation(0, 3, false);
            } else if (choice < 40) {
                result = phrase.copy();
                result.name += "(M)";
                result.regenerate();
            } else if (choice < 60) {
                result = phrase.copy();
                result.regenerateAll();
                result.name += "(R)";
            } else if (choice < 80) {
                result = phrase.makeVariation(0, 401, false);
            } else if (choice < 100) {
                result = phrase.copy();
                result.regenerate();
                result.name += "(C)";
            } else {
                result = phrase.copy();
                result.regenerateAll();
                result.name += "(R)";
            }
        }
        Phrase combined;
        // With multiPass the merge joins A with itself, and two copies of A named _A and _B are
        // listed even when addToList is false. The caller's A keeps the name ending in _B.
        if (this.multiPass) {
            String tempName = phrase.name;
            phrase.name = tempName + "_A";
            this.phrases.add(phrase.copy());
            phrase.name = tempName + "_B";
            combined = phrase.merge(phrase);
            this.phrases.add(phrase.copy());
            combined.name += "[AB]";
        } else {
            // Values up to 8 out of 1 to 10 give AB in 8 of 10 calls and AA in the rest; either
            // way the arrangement opens with A.
            if (randomInRange(1, 10) <= 8) {
                combined = phrase.merge(result);
                combined.name += "[AB]";
                if (addToList) {
                    // These are the same instances, not copies, so an AA arrangement lists one
                    // object twice. varyParts detects such repeats by name.
                    this.phrases.add(phrase);
                    this.phrases.add(result);
                }
            } else {
                combined = phrase.merge(phrase);
                combined.name += "[AA]";
                if (addToList) {
                    this.phrases.add(phrase);
                    this.phrases.add(phrase);
                }
            }
        }
        return combined;
    }

    /**
     * Chooses B and arranges the pair exactly as buildAltVariant does, with the same tables,
     * thresholds and multiPass naming. buildPhrase calls it only for three-part leaves, where
     * addCopy supplies the third entry.
     */
    Phrase buildSecondVariant(Phrase phrase, boolean addToList) {
        Phrase result;
        int roll = randomInRange(1, 100);
        int choice = randomInRange(1, 100);
        if (addToList && phrase.humanize != this.variation) {
            result = phrase.copy();
            result.humanize = true;
            result.name += "(F)";
            if (choice < 20) {
                result.regenerate();
            } else if (choice < 40) {
                result = result.makeVariation(0, 201, false);
            } else if (choice < 60) {
                result = result.makeVariation(0, 301, false);
            } else {
                result = result.makeVariation(0, 401, false);
            }
        } else if (roll < MainActivity.reducedVariationPercent) {
            if (choice < 10) {
                result = phrase.makeReducedVariation(0, 1, false);
            } else if (choice < 20) {
                result = phrase.makeReducedVariation(0, 2, false);
            } else if (choice < 30) {
                result = phrase.makeReducedVariation(0, 3, false);
            } else if (choice < 40) {
                result = phrase.copy();
                result.name += "(M)";
                result.regenerate();
            } else if (choice < 60) {
                result = phrase.copy();
                result.regenerateAll();
                result.name += "(R)";
            } else if (choice < 80) {
                result = phrase.makeReducedVariation(0, 401, false);
            } else if (choice < 100) {
                result = phrase.copy();
                result.regenerate();
                result.name += "(C)";
            } else {
                result = phrase.copy();
                result.regenerateAll();
                result.name += "(R)";
            }
        } else {
            if (choice < 10) {
                result = phrase.makeVariation(0, 1, false);
            } else if (choice < 20) {
                result = phrase.makeVariation(0, 2, false);
            } else if (choice < 30) {
                result = phrase.makeVariation(0, 3, false);
            } else if (choice < 40) {
                result = phrase.copy();
                result.name += "(M)";
                result.regenerate();
            } else if (choice < 60) {
                result = phrase.copy();
                result.regenerateAll();
                result.name += "(R)";
            } else if (choice < 80) {
                result = phrase.makeVariation(0, 401, false);
            } else if (choice < 100) {
                result = phrase.copy();
                result.regenerate();
                result.name += "(C)";
            } else {
                result = phrase.copy();
                result.regenerateAll();
                result.name += "(R)";
            }
        }
        Phrase combined;
        // Java evaluates this call before buildPhrase's addCopy argument, so under multiPass the
        // third entry is copied from A after it was renamed to end in _B.
        if (this.multiPass) {
            String tempName = phrase.name;
            phrase.name = tempName + "_A";
            this.phrases.add(phrase.copy());
            phrase.name = tempName + "_B";
            combined = phrase.merge(phrase);
            this.phrases.add(phrase.copy());
            combined.name += "[AB]";
        } else {
            if (randomInRange(1, 10) <= 8) {
                combined = phrase.merge(result);
                combined.name += "[AB]";
                if (addToList) {
                    this.phrases.add(phrase);
                    this.phrases.add(result);
                }
            } else {
                combined = phrase.merge(phrase);
                combined.name += "[AA]";
                if (addToList) {
                    this.phrases.add(phrase);
                    this.phrases.add(phrase);
                }
            }
        }
        return combined;
    }

    /**
     * Picks B like buildAltVariant but from its own table, then returns a four-part arrangement of
     * A and B chosen by a further roll.
     */
    Phrase buildQuadVariant(Phrase phrase, boolean addToList) {
        Phrase result;
        int roll = randomInRange(1, 100);
        int choice = randomInRange(1, 100);
        if (addToList && phrase.humanize != this.variation) {
            result = phrase.copy();
            result.humanize = true;
            result.name += "(F)";
            if (choice < 20) {
                result.regenerate();
            } else if (choice < 40) {
                result = result.makeVariation(0, 201, false);
            } else if (choice < 60) {
                result = result.makeVariation(0, 301, false);
            } else {
                result = result.makeVariation(0, 401, false);
            }
        } else if (roll < MainActivity.reducedVariationPercent) {
            // Bands: 1-9, 10-19, 20-29, 30-39 and 40-49 give reduced levels 1 to 5; 50-69 a fully
            // regenerated (R) copy; 70-99 a regenerated (C) copy; choice 100 alone gives level 2.
            if (choice < 10) {
                result = phrase.makeReducedVariation(0, 1, false);
            } else if (choice < 20) {
                result = phrase.makeReducedVariation(0, 2, false);
            } else if (choice < 30) {
                result = phrase.makeReducedVariation(0, 3, false);
            } else if (choice < 40) {
                result = phrase.makeReducedVariation(0, 4, false);
            } else if (choice < 50) {
                result = phrase.makeReducedVariation(0, 5, false);
            } else if (choice < 70) {
                result = phrase.copy();
                result.regenerateAll();
                result.name += "(R)";
            } else if (choice < 100) {
                result = phrase.copy();
                result.regenerate();
                result.name += "(C)";
            } else {
                result = phrase.makeReducedVariation(0, 2, false);
            }
        } else {
            // Same bands with makeVariation in place of makeReducedVariation.
            if (choice < 10) {
                result = phrase.makeVariation(0, 1, false);
            } else if (choice < 20) {
                result = phrase.makeVariation(0, 2, false);
            } else if (choice < 30) {
                result = phrase.makeVariation(0, 3, false);
            } else if (choice < 40) {
                result = phrase.makeVariation(0, 4, false);
            } else if (choice < 50) {
                result = phrase.makeVariation(0, 5, false);
            } else if (choice < 70) {
                result = phrase.copy();
                result.regenerateAll();
                result.name += "(R)";
            } else if (choice < 100) {
                result = phrase.copy();
                result.regenerate();
                result.name += "(C)";
            } else {
                result = phrase.makeVariation(0, 2, false);
            }
        }
        // With multiPass, four copies of A named _A to _D are listed whatever addToList is, the
        // merge chains A with itself four times, and the caller's A keeps the _D name.
        if (this.multiPass) {
            String tempName = phrase.name;
            phrase.name = tempName + "_A";
            this.phrases.add(phrase.copy());
            phrase.name = tempName + "_B";
            Phrase combined = phrase.merge(phrase);
            this.phrases.add(phrase.copy());
            phrase.name = tempName + "_C";
            combined = combined.merge(phrase);
            this.phrases.add(phrase.copy());
            phrase.name = tempName + "_D";
            combined = combined.merge(phrase);
            this.phrases.add(phrase.copy());
            combined.name += "[ABCD]";
            return combined;
        }
        // pattern takes 0 to 9: 0-3 gives ABAB (4 in 10), 4-5 gives AABB, 6 AABA, 7 ABAA, 8 AAAB
        // and 9 AAAA.
        int pattern = randomInRange(0, 9);
        if (pattern <= 3) {
            // Each merge chain follows the same order as the entries listed after it, so result
            // and phrases play the same sequence.
            Phrase combined = phrase.merge(result);
            combined = combined.merge(phrase);
            combined = combined.merge(result);
            if (addToList) {
                this.phrases.add(phrase);
                this.phrases.add(result);
                this.phrases.add(phrase);
                this.phrases.add(result);
            }
            combined.name += "[ABAB]";
            return combined;
        } else if (pattern <= 5) {
            Phrase combined = phrase.merge(phrase);
            combined = combined.merge(result);
            combined = combined.merge(result);
            if (addToList) {
                this.phrases.add(phrase);
                this.phrases.add(phrase);
                this.phrases.add(result);
                this.phrases.add(result);
            }
            combined.name += "[AABB]";
            return combined;
        } else if (pattern <= 6) {
            Phrase combined = phrase.merge(phrase);
            combined = combined.merge(result);
            combined = combined.merge(phrase);
            if (addToList) {
                this.phrases.add(phrase);
                this.phrases.add(phrase);
                this.phrases.add(result);
                this.phrases.add(phrase);
            }
            combined.name += "[AABA]";
            return combined;
        } else if (pattern <= 7) {
            Phrase combined = phrase.merge(result);
            combined = combined.merge(phrase);
            combined = combined.merge(phrase);
            if (addToList) {
                this.phrases.add(phrase);
                this.phrases.add(result);
                this.phrases.add(phrase);
                this.phrases.add(phrase);
            }
            combined.name += "[ABAA]";
            return combined;
        } else if (pattern <= 8) {
            Phrase combined = phrase.merge(phrase);
            combined = combined.merge(phrase);
            combined = combined.merge(result);
            if (addToList) {
                this.phrases.add(phrase);
                this.phrases.add(phrase);
                this.phrases.add(phrase);
                this.phrases.add(result);
            }
            combined.name += "[AAAB]";
            return combined;
        } else if (pattern > 9) {
            return null;
        } else {
            // Pattern 9: without multiPass the list holds the one base object at four positions,
            // which varyParts later turns into copies of the first.
            Phrase combined = phrase.merge(phrase);
            combined = combined.merge(phrase);
            combined = combined.merge(phrase);
            if (addToList) {
                this.phrases.add(phrase);
                this.phrases.add(phrase);
                this.phrases.add(phrase);
                this.phrases.add(phrase);
            }
            combined.name += "[AAAA]";
            return combined;
        }
    }

    /**
     * Starts a RecomposeTask for this track with i stored in its track field and returns at once.
     * THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks instead of queuing
     * on the default serial executor.
     */
    void runAsync(int i) {
        RecomposeTask recomposeTask = new RecomposeTask(this);
        recomposeTask.track = i;
        recomposeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Rebuilds or varies track i across the whole arrangement, then refills phrases and result in
     * the same order. Each entry is compared with earlier ones: an equal name makes it a copy of
     * that entry, a name containing an earlier name makes it a variation of that entry's track,
     * and otherwise its track update runs. An empty phrases list leaves result and the summaries
     * unchanged.
     */
    void varyParts(int i) {
        ArrayList rebuilt = new ArrayList();
        if (this.phrases.size() > 0) {
            Phrase merged = null;
            int count = 0;
            for (Phrase phrase : (ArrayList<Phrase>) this.phrases) {
                boolean dup = false;
                // Earlier entries are searched from index 0 and the first match wins. When B's
                // name extends A's, as the copied (M), (C) and (R) choices do, a repeated B in
                // ABAB matches A at index 0 through contains before reaching the earlier B, so it
                // is varied again rather than copied.
                for (int prev = 0; prev < count; prev++) {
                    if (((Phrase) this.phrases.get(prev)).name.equals(phrase.name)) {
                        // The copy comes from phrases, not rebuilt, so if the earlier entry was
                        // varied in this pass, the repeat gets the state it had before
                        // makeVariation.
                        phrase = ((Phrase) this.phrases.get(prev)).copy();
                        dup = true;
                        break;
                    } else if (phrase.name.contains(((Phrase) this.phrases.get(prev)).name)) {
                        // Copying the earlier entry's track onto this one makes B's new part
                        // derive from A's. The assignment changes the object held in phrases
                        // itself, and i of 4 copies nothing.
                        if (i == 1) {
                            phrase.bassTrack = ((Phrase) this.phrases.get(prev)).bassTrack.copyPart();
                        } else if (i == 2) {
                            phrase.vocalTrack = ((Phrase) this.phrases.get(prev)).vocalTrack.copyPart();
                        } else if (i == 3) {
                            phrase.guitarTrack = ((Phrase) this.phrases.get(prev)).guitarTrack.copyPart();
                        } else if (i == 0) {
                            phrase.harmonyTrack = ((Phrase) this.phrases.get(prev)).harmonyTrack.copyPart();
                        }
                        // Levels: choice 1-19 gives 1, 20-39 gives 2, 40-59 gives 3, 60-69, 70-79
                        // and 80-89 give 4, 5 and 6, 90-99 gives 8, and 100 gives 2. A roll below
                        // reducedVariationPercent selects makeReducedVariation, otherwise
                        // makeVariation.
                        int roll = randomInRange(1, 100);
                        int choice = randomInRange(1, 100);
                        if (roll < MainActivity.reducedVariationPercent) {
                            if (choice < 20) {
                                phrase = phrase.makeReducedVariation(i, 1, true);
                            } else if (choice < 40) {
                                phrase = phrase.makeReducedVariation(i, 2, true);
                            } else if (choice < 60) {
                                phrase = phrase.makeReducedVariation(i, 3, true);
                            } else if (choice < 70) {
                                phrase = phrase.makeReducedVariation(i, 4, true);
                            } else if (choice < 80) {
                                phrase = phrase.makeReducedVariation(i, 5, true);
                            } else if (choice < 90) {
                                phrase = phrase.makeReducedVariation(i, 6, true);
                            } else if (choice < 100) {
                                phrase = phrase.makeReducedVariation(i, 8, true);
                            } else {
                                phrase = phrase.makeReducedVariation(i, 2, true);
                            }
                        } else if (choice < 20) {
                            phrase = phrase.makeVariation(i, 1, true);
                        } else if (choice < 40) {
                            phrase = phrase.makeVariation(i, 2, true);
                        } else if (choice < 60) {
                            phrase = phrase.makeVariation(i, 3, true);
                        } else if (choice < 70) {
                            phrase = phrase.makeVariation(i, 4, true);
                        } else if (choice < 80) {
                            phrase = phrase.makeVariation(i, 5, true);
                        } else if (choice < 90) {
                            phrase = phrase.makeVariation(i, 6, true);
                        } else if (choice < 100) {
                            phrase = phrase.makeVariation(i, 8, true);
                        } else {
                            phrase = phrase.makeVariation(i, 2, true);
                        }
                        dup = true;
                        break;
                    }
                }
                // Entries with no earlier match get stepCounts reset to one zero per harmony note
                // first; if that throws, for example on a missing harmony track, the update below
                // still runs.
                if (!dup) {
                    try {
                        phrase.stepCounts = new ArrayList();
                        for (int index = 0; index < phrase.harmonyTrack.notes.size(); index++) {
                            phrase.stepCounts.add(0);
                        }
                    } catch (Exception ignored) {
                    }
                    // Here 0 selects the harmony track and 4 calls generateDefault, unlike mutate,
                    // where 4 clears the harmony track and 0 applies the drums text.
                    if (i == 1) {
                        phrase.updateBassTrack();
                    } else if (i == 2) {
                        phrase.updateVocalTrack();
                        // info may be null; the blanking is then skipped without stopping the
                        // loop.
                        try {
                            this.info.label = "";
                            this.info.key = "";
                            this.info.scale = "";
                        } catch (Exception ignored) {
                        }
                    } else if (i == 3) {
                        phrase.updateGuitarTrack();
                    } else if (i == 0) {
                        phrase.updateHarmonyTrack();
                    } else if (i == 4) {
                        phrase.generateDefault();
                    }
                }
                // The merge follows list order, matching rebuilt, and the first entry is copied so
                // the chain starts from an object not held in either list.
                if (count == 0) {
                    merged = phrase.copy();
                } else {
                    merged = merged.merge(phrase);
                }
                count++;
                rebuilt.add(phrase);
            }
            // The existing list object is cleared and refilled rather than replaced, so any
            // reference to it sees the new entries.
            this.phrases.clear();
            Iterator it = rebuilt.iterator();
            while (it.hasNext()) {
                this.phrases.add((Phrase) it.next());
            }
            this.result.clear();
            this.result.add(merged);
            updateSummaries();
        }
    }

    /**
     * Rebuilds the six summaries by joining each result entry's texts with single spaces and
     * trimming the ends. If an entry throws, the loop stops and each summary keeps only what was
     * appended before it, untrimmed.
     */
    void updateSummaries() {
        try {
            this.bassText = "";
            this.vocalText = "";
            this.harmonyText = "";
            this.guitarText = "";
            this.guitarAltText = "";
            this.strumText = "";
            for (Phrase phrase : (ArrayList<Phrase>) this.result) {
                this.bassText += phrase.bassTrack.melodyText + " ";
                this.vocalText += phrase.vocalTrack.melodyText + " ";
                this.guitarText += phrase.guitarTrack.melodyText + " ";
                // guitarAltText comes from the guitar track's alternate text, and strumText from
                // the harmony track's melodyText rather than its harmonyText.
                this.guitarAltText += phrase.guitarTrack.melodyTextAlt + " ";
                this.harmonyText += phrase.harmonyTrack.harmonyText + " ";
                this.strumText += phrase.harmonyTrack.melodyText + " ";
            }
            this.bassText = this.bassText.trim();
            this.vocalText = this.vocalText.trim();
            this.harmonyText = this.harmonyText.trim();
            this.guitarText = this.guitarText.trim();
            this.guitarAltText = this.guitarAltText.trim();
            this.strumText = this.strumText.trim();
        } catch (Exception ignored) {
        }
    }

    /**
     * Looks up the configured count for the base section types, stores it in phraseCount and
     * returns it; every other type, including each PHRASE1 to PHRASE4 variant, gets 1. buildPhrase
     * treats zero or a negative result as no override.
     */
    int computePhraseCount() {
        if (this.sectionType.equals("INTRO")) {
            this.phraseCount = MainActivity.introPhraseCount;
        } else if (this.sectionType.equals("VERSE")) {
            this.phraseCount = MainActivity.versePhraseCount;
        } else if (this.sectionType.equals("CHORUS")) {
            this.phraseCount = MainActivity.chorusPhraseCount;
        } else if (this.sectionType.equals("PRE-CHORUS")) {
            this.phraseCount = MainActivity.preChorusPhraseCount;
        } else if (this.sectionType.equals("BRIDGE")) {
            this.phraseCount = MainActivity.bridgePhraseCount;
        } else if (this.sectionType.equals("OUTRO")) {
            this.phraseCount = MainActivity.outroPhraseCount;
        } else if (this.sectionType.equals("SECTION1")) {
            this.phraseCount = MainActivity.section1PhraseCount;
        } else if (this.sectionType.equals("SECTION2")) {
            this.phraseCount = MainActivity.section2PhraseCount;
        } else if (this.sectionType.equals("SECTION3")) {
            this.phraseCount = MainActivity.section3PhraseCount;
        } else if (this.sectionType.equals("SECTION4")) {
            this.phraseCount = MainActivity.section4PhraseCount;
        } else {
            this.phraseCount = 1;
        }
        return this.phraseCount;
    }

    /**
     * Both bounds are inclusive, so (0, 100) returns one of 101 values. If max is below min, nextInt
     * gets a bound of zero or less and throws, and min is returned.
     */
    int randomInRange(int min, int max) {
        try {
            return min + new Random().nextInt(max + 1 - min);
        } catch (Exception e) {
            return min;
        }
    }

    /**
     * Starts with empty lists, blank summaries, multiPass off and enabled on. No phrases exist
     * until prepare or addPhrases runs.
     */
    public ElementTrack(String sectionType, String scaleRoot, String scaleType, int length, boolean variation) {
        this.dirty = false;
        this.lastBeatCount = -1;
        this.phrases = new ArrayList();
        this.result = new ArrayList();
        this.bassText = "";
        this.vocalText = "";
        this.harmonyText = "";
        this.strumText = "";
        this.guitarText = "";
        this.guitarAltText = "";
        this.phraseCount = 0;
        this.multiPass = false;
        this.enabled = true;
        this.sectionType = sectionType;
        this.scaleRoot = scaleRoot;
        this.scaleType = scaleType;
        this.length = length;
        this.variation = variation;
    }
}
