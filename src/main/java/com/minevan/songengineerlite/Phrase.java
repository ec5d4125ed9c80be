package com.minevan.songengineerlite;

import android.util.Xml;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.xmlpull.v1.XmlSerializer;

public class Phrase {

	// section
	ElementTrack section;
	String name = "";
	String gridMarks = "";
	int numSteps = 16;
	int noteType = 8;
	String scaleRoot = "C";
	String scaleType = "Major";
	int bassNotes = 8;
	int leadNotes = 8;
	int guitarNotes = 8;


	boolean keepPhrase = false;
	List stepCounts = new ArrayList(); // per-step hit counts
	// step hits
	ArrayList hits = new ArrayList();

	// GrooveSettings
	GrooveSettings grooveSettings;

	// harmony track
	InstrumentTrack harmonyTrack;

	// instruments
	InstrumentTrack bassTrack;
	InstrumentTrack vocalTrack;
	InstrumentTrack guitarTrack;
	InstrumentTrack kickTrack;
	InstrumentTrack snareTrack;
	InstrumentTrack closedHatsTrack;
	InstrumentTrack crashTrack;
	InstrumentTrack openHatsTrack;
	InstrumentTrack rideTrack;
	InstrumentTrack pedalHihatTrack;
	InstrumentTrack handclapTrack;
	InstrumentTrack tom1Track;
	InstrumentTrack tom2Track;
	// spare tracks
	InstrumentTrack spareTrackLow;
	InstrumentTrack spareTrackA;
	InstrumentTrack spareTrackD;
	InstrumentTrack spareTrackE;
	InstrumentTrack spareTrackF;
	InstrumentTrack spareTrackG;
	InstrumentTrack spareTrackH;
	InstrumentTrack spareTrackI;
	InstrumentTrack spareTrackJ;
	InstrumentTrack spareTrackK;
	InstrumentTrack spareTrackL;
	InstrumentTrack spareTrackM;
	InstrumentTrack spareTrackN;
	InstrumentTrack spareTrackO;
	InstrumentTrack spareTrackP;
	InstrumentTrack spareTrackQ;
	InstrumentTrack spareTrackR;
	InstrumentTrack spareTrackS;
	InstrumentTrack spareTrackT;
	InstrumentTrack spareTrackU;
	InstrumentTrack spareTrackV;
	InstrumentTrack spareTrackW;
	InstrumentTrack spareTrackX;
	InstrumentTrack spareTrackY;
	InstrumentTrack spareTrackZ;
	InstrumentTrack spareTrackA0;
	InstrumentTrack spareTrackB0;
	InstrumentTrack spareTrackC0;
	InstrumentTrack spareTrackD0;
	InstrumentTrack spareTrackE0;
	InstrumentTrack spareTrackF0;
	InstrumentTrack spareTrackG0;
	InstrumentTrack spareTrackH0;
	InstrumentTrack spareTrackI0;
	InstrumentTrack spareTrackJ0;
	// end spare

	// all drum tracks
	ArrayList tracks = new ArrayList();
	// fill tracks
	ArrayList fillTracks = new ArrayList();

	String baseName = ""; // original name, used for debug labels

	boolean humanize = false;
	boolean sameScale = true;

	// debug labels
	boolean debugLabels = false;
	// drum pattern of the last fill
	String fillString = "";
	// cymbal mode: hats, ride or mixed
	String cymbalMode = "";
	// drum pattern of the whole phrase
	String patternText = "";

	int subdivision = 4;
	int beats = 4;

	// hit chances, by beat accent (first number) and sub accent (second number)
	int hitChance4x4 = 100;
	int hitChance4x2 = 80;
	int hitChance4x1 = 24;
	int hitChance4x0 = 40;
	int hitChance1x4 = 100;
	int hitChance1x2 = 80;
	int hitChance1x1 = 25;
	int hitChance1x0 = 44;
	int hitChance2x4 = 100;
	int hitChance2x2 = 80;
	int hitChance2x1 = 29;
	int hitChance2x0 = 36;
	int hitChance0x4 = 100;
	int hitChance0x2 = 80;
	int hitChance0x1 = 28;
	int hitChance0x0 = 41;

	// drum instrument groups
	String crashInstruments = "chinesecymbal, crash, crash2";
	String rideInstruments = "ride, openhats, closedhats, pedalhihat, tambourine, cowbell, ride2, maracas, mutetriangle, opentriangle, highwoodblock, lowwoodblock, claves, cabasa, lowagogo, highagogo";
	String tomInstruments = "tom1, tom2, tom3, tom4, floortom, tom5, tom6, hibongo, lowbongo, mutehiconga, openhiconga, lowconga, mutecuica, opencuica, lowtimbale, hightimbale";

	// constructor for every new phrase
	public Phrase(ElementTrack section, String name, int numSteps, int noteType, String scaleRoot, String scaleType, int bassNotes, int leadNotes, int guitarNotes, boolean keepPhrase) {
		// init values
		hits.clear();
		this.section = section;
		this.name = name;
		baseName = name;
		this.numSteps = numSteps;
		this.noteType = noteType;
		this.scaleRoot = scaleRoot;
		this.scaleType = scaleType;
		// bass leads and guitar notes are independent for each part
		this.bassNotes = bassNotes;
		this.leadNotes = leadNotes;
		this.guitarNotes = guitarNotes;
		this.keepPhrase = keepPhrase;
		// section must not be null, and humanize starts from its variation flag.
		humanize = section.variation;

		// init the harmony track
		harmonyTrack = new InstrumentTrack("harmony", name, numSteps, noteType, scaleRoot, scaleType, noteType, -1);
		harmonyTrack.phrase = this;

		// adding hits
		for (int i = 0; i < numSteps; i++) {
			// One step is made per numSteps, with positions 0 to numSteps - 1; a zero or negative
			// count leaves hits empty.
			gridMarks += "- ";

			// hit tracker
			Bar h = new Bar();
			h.position = i;
			h.trackName = "harmony";
			hits.add(h);

		}

		bassTrack = new InstrumentTrack("bass", name, numSteps, noteType, scaleRoot, scaleType, this.bassNotes, -1);
		bassTrack.phrase = this;

		vocalTrack = new InstrumentTrack("vocal", name, numSteps, noteType, scaleRoot, scaleType, leadNotes, 3);
		vocalTrack.phrase = this;

		guitarTrack = new InstrumentTrack("guitar", name, numSteps, noteType, scaleRoot, scaleType, this.guitarNotes, -1);
		guitarTrack.phrase = this;

		kickTrack = new InstrumentTrack("kick", name, numSteps, noteType, scaleRoot, scaleType, noteType, -1);
		kickTrack.phrase = this;
		// Drum tracks are added in a fixed order, kick first and tom2 tenth. copy and merge read
		// them back by index, and generateMode uses the index as the bit weight.
		tracks.add(kickTrack);

		snareTrack = new InstrumentTrack("snare", name, numSteps, noteType, scaleRoot, scaleType, noteType, -1);
		snareTrack.phrase = this;
		tracks.add(snareTrack);
		// Only snare, tom1 and tom2 serve as fill tracks, and copy and merge rebuild this list by
		// these names.
		fillTracks.add(snareTrack);

		closedHatsTrack = new InstrumentTrack("closedhats", name, numSteps, noteType, scaleRoot, scaleType, noteType, -1);
		closedHatsTrack.phrase = this;
		tracks.add(closedHatsTrack);

		crashTrack = new InstrumentTrack("crash", name, numSteps, noteType, scaleRoot, scaleType, noteType, -1);
		crashTrack.phrase = this;
		tracks.add(crashTrack);

		openHatsTrack = new InstrumentTrack("openhats", name, numSteps, noteType, scaleRoot, scaleType, noteType, -1);
		openHatsTrack.phrase = this;
		tracks.add(openHatsTrack);

		rideTrack = new InstrumentTrack("ride", name, numSteps, noteType, scaleRoot, scaleType, noteType, -1);
		rideTrack.phrase = this;
		tracks.add(rideTrack);

		pedalHihatTrack = new InstrumentTrack("pedalhihat", name, numSteps, noteType, scaleRoot, scaleType, noteType, -1);
		pedalHihatTrack.phrase = this;
		tracks.add(pedalHihatTrack);

		handclapTrack = new InstrumentTrack("handclap", name, numSteps, noteType, scaleRoot, scaleType, noteType, -1);
		handclapTrack.phrase = this;
		tracks.add(handclapTrack);

		tom1Track = new InstrumentTrack("tom1", name, numSteps, noteType, scaleRoot, scaleType, noteType, -1);
		tom1Track.phrase = this;
		tracks.add(tom1Track);
		// add to fill track
		fillTracks.add(tom1Track);

		tom2Track = new InstrumentTrack("tom2", name, numSteps, noteType, scaleRoot, scaleType, noteType, -1);
		tom2Track.phrase = this;
		tracks.add(tom2Track);
		fillTracks.add(tom2Track);

	}

	// place a crash, ride or closed hats hit
	void placeCrash(Bar a) {
		int cymbalChance = randomInt(0, 100);
		InstrumentTrack h = closedHatsTrack;
		// The crash is picked only when sectionType contains "CHORUS", for 60 of 101 draws.
		// Otherwise draws below 80 take the ride and the rest closed hats.
		if (section.sectionType.contains("CHORUS") && cymbalChance < 60)
			h = crashTrack;
		else if (cymbalChance < 80)
			h = rideTrack;
		setHit(h, a);
	}

	// place ride
	void placeRide(Bar a) {
		// set chance
		int hatChance = randomInt(0, 100);
		InstrumentTrack h = closedHatsTrack;
		// Any mode other than mixed, hats or ride places nothing, and before the first groove
		// cymbalMode is empty. In mixed mode, 60 and then 5 of the 101 draws go to closed hats, 20
		// to ride and 16 to pedal hi-hat; in hats mode 85 go to closed hats and 16 to pedal
		// hi-hat.
		if (cymbalMode.equals("mixed")) {
			if (hatChance < 60) h = closedHatsTrack;
			else if (hatChance < 80) h = rideTrack;
			else if (hatChance < 85) h = closedHatsTrack;
			else h = pedalHihatTrack;
		} else if (cymbalMode.equals("hats")){
			if (hatChance < 80) h = closedHatsTrack;
			else if (hatChance < 85) h = closedHatsTrack;
			else h = pedalHihatTrack;
		} else if (cymbalMode.equals("ride")) h = rideTrack;
		else return;

		setHit(h, a);
	}

	// place a hit on one of the two toms
	void placeTom(Bar a) {
		int tomChance = randomInt(0, 100);
		InstrumentTrack h = tom1Track;
		// tom1 gets 60 of 101 draws, tom2 the other 41.
		if (tomChance < 60) h = tom1Track;
		else h  = tom2Track;
		setHit(h, a);
	}

	// random number between the two bounds, both included
	int randomInt(int from, int to) {
		try {
			// A new generator is made on every call; unseeded, each gets its own seed, so calls
			// within the same millisecond still draw independently.
			Random r = new Random();
			// Both bounds are included: randomInt(0, 100) yields one of 101 values, so a test like
			// chance < 60 passes for 60 of them. If to is below from, the bound is not positive,
			// nextInt throws and from is returned.
			return from + r.nextInt(to + 1 - from);
		} catch (Exception w) {

		}
		// any error just return "from"
		return from;
	}

	// assign beat and sub accents to every step
	void assignAccents() {

		int beat1 = MainActivity.beatAccent1;
		int beat2 = MainActivity.beatAccent2;
		int beat3 = MainActivity.beatAccent3;
		int beat4 = MainActivity.beatAccent4;
		int sub1 = MainActivity.subAccent1;
		int sub2 = MainActivity.subAccent2;
		int sub3 = MainActivity.subAccent3;
		int sub4 = MainActivity.subAccent4;
		int i;

		for (i = 0; i < hits.size(); i++) {
			try {
				// for straight subdivision
				if (this.subdivision % 2 == 0) {
					// With more than four steps per noteType cycle, the cycle is split into four equal
					// parts: with noteType 8, steps 0-1 take beat1, 2-3 beat2, 4-5 beat3, 6-7 beat4.
					if (this.noteType > 4) {
						if (i % this.noteType < this.noteType / 4)
							// first part
							((Bar) hits.get(i)).beatType = beat1;
						else if (i % this.noteType < this.noteType * 2 / 4)
							// second part
							((Bar) hits.get(i)).beatType = beat2;
						else if (i % this.noteType < this.noteType * 3 / 4)
							// third part
							((Bar) hits.get(i)).beatType = beat3;
						else if (i % this.noteType < this.noteType * 4 / 4)
							// fourth part
							((Bar) hits.get(i)).beatType = beat4;

					} else if (this.noteType == 4) {
						// With noteType 4, each step cycles through beat1 to beat4. noteType 2
						// alternates beat1 and beat3, and noteType 1 gives beat1 to every step.
						// Other values of 3 or below leave beatType as it was.
						if (i % this.noteType == 0)
							// first part
							((Bar) hits.get(i)).beatType = beat1;
						else if (i % this.noteType == 1)
							// second part
							((Bar) hits.get(i)).beatType = beat2;
						else if (i % this.noteType == 2)
							// third part
							((Bar) hits.get(i)).beatType = beat3;
						else
							// fourth part
							((Bar) hits.get(i)).beatType = beat4;
					} else if (this.noteType == 2) {
						if (i % this.noteType == 0)
							((Bar) hits.get(i)).beatType = beat1;
						else
							((Bar) hits.get(i)).beatType = beat3;

					} else if (this.noteType == 1) {
						((Bar) hits.get(i)).beatType = beat1;
					}
				} else {

					// Odd subdivisions repeat every subdivision * noteType / beats steps. Here the
					// first noteType / beats steps of each period take beat1 and the rest beat4:
					// with subdivision 3, noteType 8 and beats 4, the period is 6 and steps 0-1 take
					// beat1. A period of 0 throws on the modulo, and the catch skips that step.
					if (this.noteType > this.beats) {
						if (i % (this.subdivision * this.noteType / this.beats) < this.noteType / this.beats)
							((Bar) hits.get(i)).beatType = beat1;
						else
							((Bar) hits.get(i)).beatType = beat4;
					} else {
						// With noteType at or below beats, only the first step of each period
						// takes beat1.
						if (i % (this.subdivision * this.noteType / this.beats) == 0)
							((Bar) hits.get(i)).beatType = beat1;
						else
							((Bar) hits.get(i)).beatType = beat4;
					}
				}
				// sub accents
				if (this.noteType >= 16) {
					// With 16 or more, steps cycle sub1, sub2, sub3, sub4 by i % 4. noteType 8
					// alternates sub1 and sub3, and 4 or less gives sub1. Values in between, such as
					// 12, leave beatClass unchanged.
					if (i % 4 == 0)
						((Bar) hits.get(i)).beatClass = sub1;
					else if (i % 4 == 2)
						((Bar) hits.get(i)).beatClass = sub3;
					else if (i % 4 == 1)
						((Bar) hits.get(i)).beatClass = sub2;
					else
						((Bar) hits.get(i)).beatClass = sub4;
				} else if (this.noteType == 8) {
					if (i % 2 == 0)
						((Bar) hits.get(i)).beatClass = sub1;
					else
						((Bar) hits.get(i)).beatClass = sub3;
				} else if (this.noteType <= 4) {
					((Bar) hits.get(i)).beatClass = sub1;
				}
			} catch (Exception e) {
			}
		}

	}

	// merge with next Phrase, deep copy
	Phrase merge(Phrase p) {
		// copy
		Phrase o = copy();
		// merge all tracks
		try {
			o.name = o.name + "+" + p.name;
			// join the texts
			o.bassTrack.setMelodyText(o.bassTrack.melodyText.trim() + " " + p.bassTrack.melodyText.trim());
			// Each text is trimmed on both sides and joined with one space.
			o.bassTrack.setHarmonyText(o.bassTrack.harmonyText.trim() + " " + p.bassTrack.harmonyText.trim());
			o.vocalTrack.setMelodyText(o.vocalTrack.melodyText.trim() + " " + p.vocalTrack.melodyText.trim());
			o.vocalTrack.setHarmonyText(o.vocalTrack.harmonyText.trim() + " " + p.vocalTrack.harmonyText.trim());
			o.guitarTrack.setMelodyTexts(o.guitarTrack.melodyText.trim() + " " + p.guitarTrack.melodyText.trim(), o.guitarTrack.melodyTextAlt.trim() + " " + p.guitarTrack.melodyTextAlt.trim());
			o.guitarTrack.setHarmonyText(o.guitarTrack.harmonyText.trim() + " " + p.guitarTrack.harmonyText.trim());
			o.harmonyTrack.drumsText = o.harmonyTrack.drumsText.trim() + " " + p.harmonyTrack.drumsText.trim();
			o.harmonyTrack.harmonyText = o.harmonyTrack.harmonyText.trim() + " " + p.harmonyTrack.harmonyText.trim();
			o.harmonyTrack.melodyText = o.harmonyTrack.melodyText.trim() + " " + p.harmonyTrack.melodyText.trim();
			o.numSteps += p.numSteps;
			// note counts
			o.bassTrack.noteCount += p.bassTrack.noteCount;
			o.vocalTrack.noteCount += p.vocalTrack.noteCount;
			o.guitarTrack.noteCount += p.guitarTrack.noteCount;
			o.harmonyTrack.noteCount += p.harmonyTrack.noteCount;
			// append the steps of p, shifted by this phrase's length
			for (Bar f : (ArrayList<Bar>) p.hits) {
				// Offsets use this phrase's numSteps, not o.numSteps, which was already raised
				// above. With 16 steps here, a step of p at position 3 lands at 19.
				o.hits.add(f.copyAt(numSteps + f.position));
			}
			for (Bar f : p.bassTrack.notes) {
				o.bassTrack.notes.add(f.copyAt(numSteps + f.position));
			}
			for (Bar f : p.vocalTrack.notes) {
				o.vocalTrack.notes.add(f.copyAt(numSteps + f.position));
			}
			for (Bar f : p.guitarTrack.notes) {
				o.guitarTrack.notes.add(f.copyAt(numSteps + f.position));
			}
			for (Bar f : p.harmonyTrack.notes) {
				o.harmonyTrack.notes.add(f.copyAt(numSteps + f.position));
			}
			// fill all the tracks
			for (int i = 0; i < p.tracks.size(); i++) {
				// Drum tracks are paired by index, so both phrases must hold the same tracks in
				// the same order. Each appended note also raises the target track's note count.
				InstrumentTrack source = (InstrumentTrack) p.tracks.get(i);
				InstrumentTrack target = (InstrumentTrack) o.tracks.get(i);
				for (Bar f : source.notes) {
					target.notes.add(f.copyAt(numSteps + f.position));
					target.noteCount++;
				}
			}
			// rebuild tracks
			o.fillTracks.clear();
			// Fill tracks are chosen by name from the merged tracks, so they point at o's objects.
			for (int i = 0; i < o.tracks.size(); i++) {
				if (((InstrumentTrack) o.tracks.get(i)).instrumentName.equals("snare") || ((InstrumentTrack) o.tracks.get(i)).instrumentName.equals("tom1") || ((InstrumentTrack) o.tracks.get(i)).instrumentName.equals("tom2")) {
					o.fillTracks.add((InstrumentTrack) o.tracks.get(i));
				}
			}
			// These indices follow the order in which the constructor adds the drum tracks;
			// changing that order breaks the named fields here and in copy.
			o.kickTrack = (InstrumentTrack) o.tracks.get(0);
			o.snareTrack = (InstrumentTrack) o.tracks.get(1);
			o.closedHatsTrack = (InstrumentTrack) o.tracks.get(2);
			o.crashTrack = (InstrumentTrack) o.tracks.get(3);
			o.openHatsTrack = (InstrumentTrack) o.tracks.get(4);
			o.rideTrack = (InstrumentTrack) o.tracks.get(5);
			o.pedalHihatTrack = (InstrumentTrack) o.tracks.get(6);
			o.handclapTrack = (InstrumentTrack) o.tracks.get(7);
			o.tom1Track = (InstrumentTrack) o.tracks.get(8);
			o.tom2Track = (InstrumentTrack) o.tracks.get(9);
			// The final step count is the merged harmony note count, which replaces the sum set
			// earlier.
			o.numSteps = o.harmonyTrack.noteCount;
			o.humanize = p.humanize;
		} catch (Exception e) {
		}
		return o;
	}

	// put a fill at the end of this phrase and of the section's last phrase
	Phrase makeFill(int len) {
		// copy this object and return a new phrase
		Phrase o = copy();
		try {
			// fill length
			int fillLength = 8;
			// Lengths 1 to 4 use the global fill length and anything else uses 8 steps.
			// randomInt(1, 100) < 50 then halves it in 49 of 100 draws, e.g. 8 becomes 4.
			if (len == 1 || len == 2 || len == 3 || len == 4) fillLength = MainActivity.fillSteps;
			// half length fill half of the time
			if (randomInt(1, 100) < 50) fillLength = fillLength / 2;
			// The fill is drawn into this phrase's own drum tracks and fillString over its last
			// fillLength steps, e.g. steps 12 to 15 of 16 when fillLength is 4. Only the resulting
			// text is written into the copy o.
			fillRange(hits.size() - fillLength, hits.size() - 1);
			// update the drums text
			String fillWords[] = fillString.split(" ");
			String drumWords[] = harmonyTrack.drumsText.split(" ");
			int src = 0;
			String pattern = "";
			// replace the end of the pattern with the fill
			for (src = 0; src < drumWords.length; src++) {
				// Words before the last fill-sized stretch stay as they are. Later words take fill
				// entries from index src minus (length minus fillLength), so with 16 words and a
				// 4-step fill, words 12 to 15 take fill entries 0 to 3.
				if (src < drumWords.length - fillWords.length) {
					pattern += drumWords[src];
				} else
					pattern += fillWords[src - (drumWords.length - fillLength)];
				pattern += " ";
			}
			o.harmonyTrack.drumsText = pattern.trim();
			// last phrase of the section; a repeated part lists one object several times, so the
			// fill goes into a copy of it that takes the last place alone
			Phrase lastPhrase = ((Phrase) o.section.phrases.get(o.section.phrases.size() - 1)).copy();
			o.section.phrases.set(o.section.phrases.size() - 1, lastPhrase);
			// check if last phrase meets the fill size length
			if (fillWords.length <= lastPhrase.numSteps) {
				// The last phrase of the section also gets the fill at its end, but only when it has
				// at least as many steps as the fill.
				String lastDrumWords[] = lastPhrase.harmonyTrack.drumsText.split(" ");
				int s = 0;
				pattern = "";
				for (s = 0; s < lastPhrase.numSteps; s++) {
					if (s < lastPhrase.numSteps - fillWords.length) {
						pattern += lastDrumWords[s] + " ";
					} else
						pattern += fillWords[s - (lastPhrase.numSteps - fillLength)] + " ";
				}
				lastPhrase.harmonyTrack.drumsText = pattern.trim();
			}
		} catch (Exception q) {
		}
		return o;
	}

	// clear the linked notes of every step
	void clearHits() {
		int u;

		try {
			for (u = 0; u < hits.size(); u++) {
				((Bar) hits.get(u)).linkedNotes.clear();
			}
		} catch (Exception e) {

		}
	}

	// regenerate harmony, parts and drums
	void regenerate() {
		// clear
		clearHits();
		// The scale flag must be updated before generateSimple, which receives sameScale.
		updateScaleFlag();
		// With the scale flag cleared and no "(" in the name, humanize is switched off before the
		// harmony is generated.
		if (sameScale == false && name.contains("(") == false) {
			// reset humanize
			humanize = false;
		}
		// generate
		harmonyTrack.generateSimple(humanize, sameScale);

		// One zero count per harmony note; sprinkleSnares reads these by step index.
		stepCounts = new ArrayList();
		for (Bar b : harmonyTrack.notes)
			stepCounts.add(Integer.valueOf(0));
		// vocal
		if ((name.contains("Intro") && MainActivity.introVocal) || (name.contains("Verse") && MainActivity.verseVocal) || name.contains("Chorus") && !name.contains("PreChorus") && MainActivity.chorusVocal || (name.contains("PreChorus") && MainActivity.preChorusVocal) || (name.contains("Bridge") && MainActivity.bridgeVocal) || (name.contains("Outro") && MainActivity.outroVocal) || (name.contains("Section1") && MainActivity.section1Vocal) || (name.contains("Section2") && MainActivity.section2Vocal) || (name.contains("Section3") && MainActivity.section3Vocal) || (name.contains("Section4") && MainActivity.section4Vocal)) {
			// "PreChorus" contains "Chorus", so the chorus flag applies only to names without
			// "PreChorus". Each part takes the harmony text generated above, so the harmony must
			// come first.
			vocalTrack.setHarmonyText(harmonyTrack.harmonyText);
			vocalTrack.generatePart();
		}
		// guitar
		if ((name.contains("Intro") && MainActivity.introGuitar) || (name.contains("Verse") && MainActivity.verseGuitar) || name.contains("Chorus") && !name.contains("PreChorus") && MainActivity.chorusGuitar || (name.contains("PreChorus") && MainActivity.preChorusGuitar) || (name.contains("Bridge") && MainActivity.bridgeGuitar) || (name.contains("Outro") && MainActivity.outroGuitar) || (name.contains("Section1") && MainActivity.section1Guitar) || (name.contains("Section2") && MainActivity.section2Guitar) || (name.contains("Section3") && MainActivity.section3Guitar) || (name.contains("Section4") && MainActivity.section4Guitar)) {
			guitarTrack.setHarmonyText(harmonyTrack.harmonyText);
			guitarTrack.generatePart();
		}
		// bass
		if ((name.contains("Intro") && MainActivity.introBass) || (name.contains("Verse") && MainActivity.verseBass) || name.contains("Chorus") && !name.contains("PreChorus") && MainActivity.chorusBass || (name.contains("PreChorus") && MainActivity.preChorusBass) || (name.contains("Bridge") && MainActivity.bridgeBass) || (name.contains("Outro") && MainActivity.outroBass) || (name.contains("Section1") && MainActivity.section1Bass) || (name.contains("Section2") && MainActivity.section2Bass) || (name.contains("Section3") && MainActivity.section3Bass) || (name.contains("Section4") && MainActivity.section4Bass)) {
			bassTrack.setHarmonyText(harmonyTrack.harmonyText);
			bassTrack.generatePart();
		}
		// render
		harmonyTrack.regenerateBars();
		// Drums come last, and their pattern replaces the harmony track's drums text.
		generateMode("GROOVE");
	}

	// kicks where the bass note is long enough
	void sprinkleKicks(int s, int e) {
		try {
			for (Bar a : (ArrayList<Bar>) hits) {
				if (a.position >= s && a.position <= e) {
					// Bass notes are looked up by step position, so the bass track must hold a
					// note for each step. The first missing note ends the whole loop through the
					// catch.
					if (bassTrack.notes.get(a.position).stepLength >= 4) {
						setHit(kickTrack, a);
					}
				}
			}
		} catch (Exception q) {
		}
	}

	// snares placement
	void sprinkleSnares(int s, int e) {

		try {
			int step = 0;
			for (Bar a : (ArrayList<Bar>) hits) {
				if (a.position >= s && a.position <= e) {
					// only on steps with at least 4 counted hits and a weak beat accent
					if (((Integer) stepCounts.get(step)).intValue() >= 4 && a.beatType < 2) {
						setHit(snareTrack, a);
					}
				}
				step++;
			}
		} catch (Exception q) {
		}

	}

	// rides where the vocal note is long enough
	void sprinkleRides(int s, int e) {
		try {
			for (Bar a : (ArrayList<Bar>) hits) {
				if (a.position >= s && a.position <= e) {
					// Vocal notes are looked up by step position, like the bass notes for kicks.
					// placeRide still places nothing unless cymbalMode is set.
					if (vocalTrack.notes.get(a.position).stepLength >= 2) {
						placeRide(a);
					}
				}
			}
		} catch (Exception q) {
		}
	}

	// generate drums for the whole phrase
	// mode - modes are Groove, Fill, Mixed
	void generateMode(String mode) {
		try {
			if (mode.equals("GROOVE")) {
				generateGroove(0, numSteps - 1);
			} else if (mode.equals("FILL")) {
				fillRange(0, numSteps - 1);
			} else if (mode.equals("MIXED")) {
				// fill the last bar or so
				int groovePart = numSteps - noteType;
				// The fill takes the last noteType steps, but never more than half the phrase. 32
				// steps with noteType 8 give a groove on 0-23 and a fill on 24-31; 8 steps give
				// 0-3 and 4-7.
				if (groovePart < numSteps / 2)
					groovePart = numSteps / 2;
				generateGroove(0, groovePart - 1);
				fillRange(groovePart, numSteps - 1);
			}
		} catch (Exception e) {

		}
		buildDrumsText();
	}

	// each step as a bit mask of the active drum tracks
	void buildDrumsText() {
		patternText = "";
		// The text is rebuilt for every step whatever the mode, even for an unknown mode or after
		// a caught failure. Each drum track must hold a note for every step, because this loop is
		// outside the try.
		int mask = 0;
		for (int i = 0; i < hits.size(); i++) {
			mask = 0;
			// subtotal for base-2
			for (int w = 0; w < tracks.size(); w++) {
				if (((InstrumentTrack) tracks.get(w)).notes.get(i).active == true) {
					// Each drum track adds 2 to the power of its index in tracks. With the
					// constructor's order, kick is 1, snare 2, closed hats 4 and tom2 512, so a
					// step with kick and snare reads 3. The double from Math.pow is narrowed back
					// to int by the compound assignment.
					mask += 1 * Math.pow(2, w);
				}
			}
			patternText += String.valueOf(mask) + " ";
		}

		patternText = patternText.trim();
		// update the harmony
		harmonyTrack.drumsText = patternText;
	}

	// fill mode
	void fillRange(int s, int e) {

		// deselect all
		for (int j = s; j <= e; j++) {
			try {
				for (int t = 0; t < tracks.size(); t++) {
					((InstrumentTrack) tracks.get(t)).notes.get(j).active = false;
				}
			} catch (Exception i) {
				break;
			}
		}
		// number of fill segments, from a sixth to a half of the range, at least 2
		int minSegments = (e - s + 1) / 6;
		// The segment count lies between a sixth and a half of the range length, and is at least
		// 2: a 16-step range gives 2 to 8 segments.
		if (minSegments < 2)
			minSegments = 2;
		int maxSegments = (e - s + 1) / 2;
		if (maxSegments < 2)
			maxSegments = 2;
		if (maxSegments < minSegments)
			maxSegments = minSegments;
		try {
			int segmentCount = randomInt(minSegments, maxSegments);
			for (int f = 0; f < segmentCount; f++) {
				try {
					// random fill track
					int fillIndex = randomInt(0, fillTracks.size() - 1);
					// Segments split the range by integer division, and the last one also takes
					// the remainder: 10 steps in 3 segments give lengths 3, 3 and 4. Each segment
					// uses one randomly picked fill track, and the kick gets a rhythm over the
					// same span. With no fill tracks, get throws and the segment is skipped.
					InstrumentTrack fillTrack = ((InstrumentTrack) fillTracks.get(fillIndex));
					// segment start
					int start = ((e - s + 1) / segmentCount) * f + s;
					// segment end
					int end = s + ((e - s + 1) / segmentCount) * (f + 1) - 1;
					// the last segment runs to the end
					if (f >= segmentCount - 1)
						end = e;
					if (start < s)
						start = s;
					if (end > e)
						end = e;
					if (start > e)
						break;

					fillTrack.applyRange(start, end);
					// fill the kick drum too
					for (InstrumentTrack k : (ArrayList<InstrumentTrack>) this.tracks)
						if (k.instrumentName.equals("kick"))
							k.applyRhythmRange(start, end);
				} catch (Exception q) {

				}

			}
			// store the fill pattern
			fillString = "";
			// fillString uses the same bit weights as patternText, one number per step from s to e
			// inclusive, so makeFill can splice it into the drums text.
			for (int i = s; i <= e; i++) {
				int mask = 0;
				// subtotal for base-2
				for (int w = 0; w < tracks.size(); w++) {
					if (((InstrumentTrack) tracks.get(w)).notes.get(i).active == true) {
						mask += 1 * Math.pow(2, w);
					}
				}
				fillString += String.valueOf(mask) + " ";
			}
			fillString = fillString.trim();

		} catch (Exception q) {

		}

	}

	// groove mode - positions chosen by chances
	void generateGroove(int s, int e) {
		try {
			// long ranges repeat their first two bars
			boolean repetitiveGrooves = (e - s > MainActivity.fillSteps);
			// Accents are reassigned for all steps before any placement, because shouldPlay and
			// placeNote read them.
			assignAccents();
			// choose a cymbal scheme
			int cymbalChance = randomInt(0, 100);
			// The draw is 0 to 100: below 40 gives hats, below 80 ride, and the remaining 21
			// values give mixed. placeRide reads this mode.
			cymbalMode = "mixed";
			if (cymbalChance < 40) cymbalMode = "hats";
			else if (cymbalChance < 80) cymbalMode = "ride";
			int step = 0;
			for (Bar a : (ArrayList<Bar>) hits) {
				a.count = 0;
				if (a.position >= s && a.position <= e) {
					// clear hits
					for (int w = 0; w < tracks.size(); w++) {
						((InstrumentTrack) tracks.get(w)).notes.get(a.position).active = false;
					}
					// step counts every step from 0, not from s. For ranges longer than the global
					// fill length, a step past the first noteType * 2 steps copies the drum state
					// of the step noteType * 2 positions earlier: with noteType 8, step 20 repeats
					// step 4.
					int repetitiveFrame = noteType * 2;
					if (repetitiveGrooves == false || repetitiveGrooves && step < repetitiveFrame) {
						if (shouldPlay(a)) {
							placeNote(a);
						}
					} else {
						// copy the step two bars back
						for (int w = 0; w < tracks.size(); w++) {
							InstrumentTrack b = (InstrumentTrack) tracks.get(w);

							b.notes.get(step).active = b.notes.get(step - repetitiveFrame).active;
						}
					}
				}
				// count is reset on every step, including those outside the range.
				step++;
			}
			// random chance for other groove sound layers
			int extraLayer = randomInt(0, 100);
			// 20% chance for extra kicks
			if (extraLayer < 20) {
				sprinkleKicks(s, e);
			}
			// One draw decides both rides and snares, so they are added together or not at all.
			// Like the kicks above, they only add hits on top of the groove.
			int extraGrove = randomInt(0, 100);
			// 30% chance for extra rides and snares
			if (extraGrove < 30)
				sprinkleRides(s, e);
			if (extraGrove < 30)
				sprinkleSnares(s, e);
		} catch (Exception r) {
		}

	}

	// deep copy
	Phrase copy() {
		// constructor for baseline values
		Phrase p = new Phrase(section, name, numSteps, noteType, scaleRoot, scaleType, bassNotes, leadNotes, guitarNotes, keepPhrase);
		// The constructor builds fresh tracks and steps, and the copies below replace them. A
		// failure partway returns the phrase as far as it was copied.
		try {
			// instruments
			p.bassTrack = bassTrack.copyPart();
			p.vocalTrack = vocalTrack.copyPart();
			p.guitarTrack = guitarTrack.copyPart();
			p.harmonyTrack = harmonyTrack.copyPart();
			p.humanize = humanize;
			// link the copies to the new phrase
			p.bassTrack.phrase = p;
			p.vocalTrack.phrase = p;
			p.guitarTrack.phrase = p;
			p.harmonyTrack.phrase = p;
			// drum tracks
			p.tracks.clear();
			// Drum tracks keep their order, which the fixed indices below and the bit weights in
			// generateMode rely on.
			for (int z = 0; z < tracks.size(); z++) {
				InstrumentTrack track = ((InstrumentTrack) tracks.get(z)).copyPart();
				track.phrase = p;
				p.tracks.add(track);
			}
			// FILL TRACKS
			p.fillTracks.clear();
			// Fill tracks are chosen by instrument name from the copies, so they point at the
			// copied objects.
			for (int z = 0; z < p.tracks.size(); z++) {
				if (((InstrumentTrack) p.tracks.get(z)).instrumentName.equals("snare") || ((InstrumentTrack) p.tracks.get(z)).instrumentName.equals("tom1") || ((InstrumentTrack) p.tracks.get(z)).instrumentName.equals("tom2")) {
					p.fillTracks.add((InstrumentTrack) p.tracks.get(z));
				}
			}
			p.kickTrack = (InstrumentTrack) p.tracks.get(0);
			p.snareTrack = (InstrumentTrack) p.tracks.get(1);
			p.closedHatsTrack = (InstrumentTrack) p.tracks.get(2);
			p.crashTrack = (InstrumentTrack) p.tracks.get(3);
			p.openHatsTrack = (InstrumentTrack) p.tracks.get(4);
			p.rideTrack = (InstrumentTrack) p.tracks.get(5);
			p.pedalHihatTrack = (InstrumentTrack) p.tracks.get(6);
			p.handclapTrack = (InstrumentTrack) p.tracks.get(7);
			p.tom1Track = (InstrumentTrack) p.tracks.get(8);
			p.tom2Track = (InstrumentTrack) p.tracks.get(9);

			p.stepCounts = new ArrayList();
			// Steps copy only position, note and text; accents, linked notes and counts keep the values
			// a new Bar gets.
			for (int i = 0; i < hits.size(); i++) {
				((Bar) p.hits.get(i)).position = ((Bar) hits.get(i)).position;
				((Bar) p.hits.get(i)).note = ((Bar) hits.get(i)).note;
				((Bar) p.hits.get(i)).text = ((Bar) hits.get(i)).text;
				p.stepCounts.add(Integer.valueOf(0));
			}

		} catch (Exception e) {

		}
		// return the new phrase
		return p;
	}

	// decide by the step's accents whether it gets hits
	boolean shouldPlay(Bar a) {
		// Only beat and sub accents 0, 1, 2 and 4 are in the table; any other value never plays.
		// The draw is 0 to 100 and is compared with <=, so a chance of 100 always plays, and 24
		// plays in 25 of 101 draws.
		int beat = a.beatType;
		int sub = a.beatClass;
		// base chance
		int chance = randomInt(0, 100);
		// chance table
		if (beat == 4) {
			if (sub == 4)
				return chance <= hitChance4x4;
			if (sub == 2)
				return chance <= hitChance4x2;
			if (sub == 1)
				return chance <= hitChance4x1;
			if (sub == 0)
				return chance <= hitChance4x0;
			return false;
		}
		if (beat == 1) {
			if (sub == 4)
				return chance <= hitChance1x4;
			if (sub == 2)
				return chance <= hitChance1x2;
			if (sub == 1)
				return chance <= hitChance1x1;
			if (sub == 0)
				return chance <= hitChance1x0;
			return false;
		}
		if (beat == 2) {
			if (sub == 4)
				return chance <= hitChance2x4;
			if (sub == 2)
				return chance <= hitChance2x2;
			if (sub == 1)
				return chance <= hitChance2x1;
			if (sub == 0)
				return chance <= hitChance2x0;
			return false;
		}
		if (beat == 0) {
			if (sub == 4)
				return chance <= hitChance0x4;
			if (sub == 2)
				return chance <= hitChance0x2;
			if (sub == 1)
				return chance <= hitChance0x1;
			if (sub == 0)
				return chance <= hitChance0x0;
			return false;
		}
		return false;
	}

	// choose the drums for a step by its accents
	void placeNote(Bar a) {
		// Sub accent 3 places nothing on any beat, and beat accents other than 0, 1, 2 and 4 place
		// nothing. The sub < 2 branches also take negative values. Kick, snare and tom thresholds
		// come from the hitChance fields of those tracks.
		int beat = a.beatType;
		int sub = a.beatClass;
		int chance = randomInt(0, 100);
		if (beat == 4) {
			if (sub == 4) {
				chance = randomInt(0, 100);
				// kick
				if (chance <= kickTrack.hitChance4x4) {
					setHit(kickTrack, a);
				}
				chance = randomInt(0, 100);
				// ride or crash
				if (chance < 50) {
					placeRide(a);
				} else if (chance < 70) {
					placeCrash(a);
				}
				chance = randomInt(0, 100);
				// tom
				if (chance < tom1Track.hitChance4x4) {
					placeTom(a);
				}
				return;
			} else if (sub == 2) {
				chance = randomInt(0, 100);
				// kick
				if (chance <= kickTrack.hitChance4x2) {
					setHit(kickTrack, a);
				}
				chance = randomInt(0, 100);
				if (chance < 50) {
					placeRide(a);
				}
				chance = randomInt(0, 100);
				// tom
				if (chance < tom1Track.hitChance4x2) {
					placeTom(a);
				}
				return;
			} else if (sub < 2) {
				chance = randomInt(0, 100);
				if (chance < 30) {
					placeRide(a);
				}
				return;
			}
		}
		if (beat == 1) {
			if (sub == 4) {
				chance = randomInt(0, 100);
				if (chance < snareTrack.hitChance1x4) {
					setHit(snareTrack, a);
				} else {
					placeTom(a);
				}
				chance = randomInt(0, 100);
				// ride, 70%
				if (chance < 70) {
					placeRide(a);
				}
				return;
			} else if (sub == 2) {
				chance = randomInt(0, 100);
				// snare
				if (chance < snareTrack.hitChance1x2) {
					setHit(snareTrack, a);
				}
				chance = randomInt(0, 100);
				if (chance < 50) {
					placeRide(a);
				}
				return;
			} else if (sub < 2) {
				chance = randomInt(0, 100);
				if (chance < 20) {
					placeRide(a);
				}
				return;
			}
			return;
		}
		if (beat == 0) {
			chance = randomInt(0, 100);
			if (sub == 4) {
				// snare or tom
				if (chance < snareTrack.hitChance0x4) {
					setHit(snareTrack, a);
				} else {
					placeTom(a);
				}
				chance = randomInt(0, 100);
				// ride, 70%
				if (chance < 70) {
					placeRide(a);
				}
			} else if (sub == 2) {
				if (chance < 50) {
					placeRide(a);
				}
			} else if (sub < 2) {
				if (chance < 20) {
					placeRide(a);
				}
			}
			return;
		}
		if (beat == 2) {
			if (sub == 4) {
				chance = randomInt(0, 100);
				if (chance <= kickTrack.hitChance2x4) {
					// kick
					setHit(kickTrack, a);
				}
				chance = randomInt(0, 100);
				if (chance < 50) {
					placeRide(a);
				} else if (chance < 70) {
					// crash
					placeCrash(a);
				}
				chance = randomInt(0, 100);
				// tom
				if (chance < tom1Track.hitChance2x4) {
					placeTom(a);
				}
				return;
			} else if (sub == 2) {
				chance = randomInt(0, 100);
				if (chance <= kickTrack.hitChance2x2) {
					// kick
					setHit(kickTrack, a);
				}
				chance = randomInt(0, 100);
				if (chance < 50) {
					placeRide(a);
				}
				chance = randomInt(0, 100);
				// tom
				if (chance < tom1Track.hitChance2x2) {
					placeTom(a);
				}
				return;
			} else if (sub < 2) {
				chance = randomInt(0, 100);
				if (chance < 30) {
					placeRide(a);
				}
			}
			return;
		}
	}

	// compare the song key with the phrase scale

	void updateScaleFlag() {
		try {
			// With followSongKey off, sameScale keeps its last value.
			if (MainActivity.followSongKey) {
				String key;
				String scale;
				// The root is the first one or two characters of songKey, two when it contains
				// "#", and any "m" makes the scale minor. A songKey too short for the root throws,
				// and sameScale stays unchanged.
				if (MainActivity.songKey.contains("#")) {
					key = MainActivity.songKey.substring(0, 2);
				} else {
					key = MainActivity.songKey.substring(0, 1);
				}
				if (MainActivity.songKey.contains("m")) {
					scale = "Minor";
				} else
					scale = "Major";
				// only if key differs
				if (!scaleRoot.equals(key)) {
					// Only a root that differs from the song key can clear sameScale, and only
					// when modeChord returns the same result for the first chord of both scales.
					// Every other path sets it.
					ScaleChords scaleChords = new ScaleChords();
					String keyChord = (String) scaleChords.buildScaleChords(key, scale).get(0);
					String phraseChord = (String) scaleChords.buildScaleChords(scaleRoot, scaleType).get(0);
					String keyModeChord = scaleChords.modeChord(keyChord, scale);
					String phraseModeChord = scaleChords.modeChord(phraseChord, scaleType);
					if (keyModeChord.equals(phraseModeChord)) {
						sameScale = false;
						return;
					}
				}
				sameScale = true;
			}
		} catch (Exception q) {
		}
	}

	// part as xml
	String toXml() {
		// output
		String t = "";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		// Any exception returns an empty string, not partial XML.
		try {
			serializer.setOutput(writer);

			serializer.startTag("", "part");
			serializer.attribute("", "name", name);
			serializer.attribute("", "notetype", String.valueOf(noteType));
			serializer.attribute("", "numnotes", String.valueOf(numSteps));

			serializer.attribute("", "scaleroot", scaleRoot);
			serializer.attribute("", "scaletype", scaleType);
			serializer.attribute("", "bassnotes", String.valueOf(bassNotes));
			serializer.attribute("", "leadnotes", String.valueOf(leadNotes));
			serializer.attribute("", "guitarnotes", String.valueOf(guitarNotes));
			// The flush writes the pending start tag, so the track XML appended to the writer
			// lands inside part. That XML bypasses the serializer, so each track's toXml must
			// return well-formed XML. No XML declaration is written, because startDocument is not
			// called.
			serializer.flush();
			writer.append("\r\n");
			// instrument parts
			writer.append(harmonyTrack.toXml());
			writer.append("\r\n");
			writer.append(vocalTrack.toXml());
			writer.append("\r\n");
			writer.append(bassTrack.toXml());
			writer.append("\r\n");
			writer.append(guitarTrack.toXml());

			serializer.endTag("", "part");
			serializer.flush();
			t = writer.toString();
		} catch (Exception e) {

		}

		return t;
	}

	// release resources if any
	void release() {

		try {
			// Fields and lists end up null, so this phrase cannot be used afterwards.
			section = null;
			grooveSettings = null;
			harmonyTrack = null;
			bassTrack = null;
			vocalTrack = null;
			guitarTrack = null;
			kickTrack = null;
			snareTrack = null;
			openHatsTrack = null;
			closedHatsTrack = null;
			tom1Track = null;
			tom2Track = null;
			spareTrackLow = null;
			rideTrack = null;
			crashTrack = null;
			spareTrackA = null;
			handclapTrack = null;
			pedalHihatTrack = null;
			spareTrackD = null;
			spareTrackE = null;
			spareTrackF = null;
			spareTrackG = null;
			spareTrackH = null;
			spareTrackI = null;
			spareTrackJ = null;
			spareTrackK = null;
			spareTrackL = null;
			spareTrackM = null;
			spareTrackN = null;
			spareTrackO = null;
			spareTrackP = null;
			spareTrackQ = null;
			spareTrackR = null;
			spareTrackS = null;
			spareTrackT = null;
			spareTrackU = null;
			spareTrackV = null;
			spareTrackW = null;
			spareTrackX = null;
			spareTrackY = null;
			spareTrackZ = null;
			spareTrackA0 = null;
			spareTrackB0 = null;
			spareTrackC0 = null;
			spareTrackD0 = null;
			spareTrackE0 = null;
			spareTrackF0 = null;
			spareTrackG0 = null;
			spareTrackH0 = null;
			spareTrackI0 = null;
			spareTrackJ0 = null;
			// release all tracks from here
			for (InstrumentTrack s : (ArrayList<InstrumentTrack>) tracks) {
				// fillTracks holds the same snare and tom objects as tracks, so releaseResources
				// runs twice on them.
				s.releaseResources();
			}
			tracks = null;
			for (InstrumentTrack s : (ArrayList<InstrumentTrack>) fillTracks) {
				s.releaseResources();
			}
			fillTracks = null;
			// then clean steps
			for (Bar b : (ArrayList<Bar>) hits) {
				b.release();
			}
			hits = null;
		} catch (Exception e) {

		}
	}

	// helper to set drum hit
	void setHit(InstrumentTrack t, Bar b) {
		t.notes.get(b.position).active = true;
		if (t.instrumentName.equals("kick")) {
		} else if (t.instrumentName.equals("snare")) {
		} else if (t.instrumentName.equals("closedhats")) {
		} else if (t.instrumentName.equals("crash")) {
		} else if (t.instrumentName.equals("openhats")) {
		} else if (t.instrumentName.equals("ride")) {
		} else if (t.instrumentName.equals("pedalhihat")) {
		} else if (t.instrumentName.equals("handclap")) {
		} else if (t.instrumentName.equals("tom1")) {
		} else if (t.instrumentName.equals("tom2")) {
		}
	}

	// makes a new variation of the phrase and returns it
	// slice means the number of selections
	Phrase makeVariation(int type, int slice, boolean harmonyTrackChange) {
		// copy current phrase
		Phrase var = copy();
		try {
			// update names on new variations
			if (slice != 1000) {
				// A slice of 1000 keeps the copy's name, and names change only with debugLabels
				// on.
				if (debugLabels)
					var.name = var.baseName + "MN(" + String.valueOf(type) + "," + String.valueOf(slice) + ")";
			}
			// type 0 varies several parts, 1 bass, 2 vocal, 3 guitar
			if (type == 0) {
				// A chance of 1 to 3 varies vocal, bass and guitar; 4 varies vocal and guitar; 5
				// to 8 varies all three with random slices; 9 and 10 work from the middle of the
				// harmony. A slice above 100 forces 11, where the slice picks the start.
				int chance = randomInt(1, 10);
				if (slice > 100)
					chance = 11;
				if (chance <= 4) {
					var.vocalTrack.selectDenseNotes(slice, true, true);
					if (chance <= 3) {
						var.bassTrack.selectDenseNotes(slice, false, true);
						if (name.contains("Bridge") || name.contains("Section4")) {
							var.guitarTrack.selectDenseNotes(slice, false, true);
						} else {
							var.guitarTrack.selectFromEnd(slice, false);
						}
					} else if (chance == 4) {
						if (name.contains("Bridge") || name.contains("Section4")) {
							var.guitarTrack.selectDenseNotes(slice, false, true);
						} else {
							var.guitarTrack.selectFromEnd(slice, false);
						}
					}
				} else if (chance <= 8) {
					// random slices for bass, vocal and guitar
					if (slice < 2)
						slice = 2;
					// slice is at least 2 here, and each part draws its own slice from 1 to slice.
					int bassSlice = randomInt(1, slice);
					int vocalSlice = randomInt(1, slice);
					slice = randomInt(1, slice);
					var.bassTrack.selectDenseNotes(bassSlice, false, true);
					var.vocalTrack.selectDenseNotes(vocalSlice, true, true);
					if (name.contains("Bridge") || name.contains("Section4")) {
						var.guitarTrack.selectDenseNotes(slice, false, true);
					} else {
						var.guitarTrack.selectFromEnd(slice, false);
					}
				} else {
					// vary from a position of the harmony on
					int pos;
					String label;
					if (chance <= 10) {
						pos = harmonyTrack.notes.size() / 2;
						label = "MNH(";
					} else {
						// Slices 101 to 199 start at 0, 200 to 299 at a quarter, 300 to 399 at the
						// middle and 400 and above at three quarters. With 32 harmony notes, a
						// slice of 250 gives 8.
						if (slice < 200)
							pos = 0;
						else if (slice < 300)
							pos = harmonyTrack.notes.size() / 4;
						else if (slice < 400)
							pos = harmonyTrack.notes.size() / 2;
						else
							pos = harmonyTrack.notes.size() * 3 / 4;
						label = "MNHH(";
					}
					// last chord at or after the position
					for (int i = harmonyTrack.notes.size() - 1; i >= pos; i--) {
						// The search runs from the end down to pos, so pos becomes the last step
						// at or after it with a chord other than "-"; with none, pos is kept. The
						// search reads this phrase's harmony, while the change goes to the copy.
						if (!harmonyTrack.notes.get(i).text.equals("-")) {
							pos = i;
							break;
						}
					}
					// The copy's harmony changes only when changeHarmony is on and
					// harmonyTrackChange is false. The three parts then take the new harmony text
					// before their selections below.
					if (MainActivity.changeHarmony && harmonyTrackChange == false) {
						var.harmonyTrack.notes.get(pos).active = true;
						var.harmonyTrack.renderPattern(humanize);
						if (debugLabels)
							var.name = var.baseName + label + String.valueOf(type) + ",B" + String.valueOf(pos) + ")";
						// update links
						var.bassTrack.setHarmonyText(var.harmonyTrack.harmonyText);
						var.vocalTrack.setHarmonyText(var.harmonyTrack.harmonyText);
						var.guitarTrack.setHarmonyText(var.harmonyTrack.harmonyText);
					} else {
						if (debugLabels)
							var.name = var.baseName + "MN(" + String.valueOf(type) + ",B" + String.valueOf(pos) + ")";
					}
					// Bridge and Section4 phrases vary guitar like the other parts; all others use
					// selectVariant.
					var.bassTrack.selectAfter(pos, false);
					var.vocalTrack.selectAfter(pos, true);
					if (this.name.contains("Bridge") || this.name.contains("Section4")) {
						var.guitarTrack.selectAfter(pos, false);
					} else {
						var.guitarTrack.selectVariant(pos, false);
					}

				}
			} else {
				// Types other than 0 to 3 return the copy unchanged.
				if (type == 1) {
					var.bassTrack.selectDenseNotes(slice, false, true);
				} else if (type == 2) {
					var.vocalTrack.selectDenseNotes(slice, true, true);
				} else if (type == 3) {
					if (name.contains("Bridge") || name.contains("Section4")) {
						var.guitarTrack.selectDenseNotes(slice, true, true);
					} else {
						var.guitarTrack.selectFromEnd(slice, false);
					}
				}
			}
		} catch (Exception a) {

		}
		return var;
	}

	// helper for making a reduced variation
	Phrase makeReducedVariation(int type, int slice, boolean harmonyTrackChange) {
		// The choices follow makeVariation, with sparse selections in place of dense ones.
		Phrase var = copy();
		try {
			// update names on new variations
			if (slice != 1000) {
				if (debugLabels)
					var.name = var.baseName + "MNR(" + String.valueOf(type) + "," + String.valueOf(slice) + ")";
			}
			if (type == 0) {
				int chance = randomInt(1, 10);
				if (slice > 100)
					chance = 11;

				if (chance <= 4) {
					var.vocalTrack.selectSparse(slice, true);
					if (chance <= 3) {
						var.bassTrack.selectSparse(slice, false);
						if (name.contains("Bridge") || name.contains("Section4")) {
							var.guitarTrack.selectSparse(slice, true);
						} else {
							var.guitarTrack.selectFromEnd(slice, false);
						}
					} else if (chance == 4) {
						if (name.contains("Bridge") || name.contains("Section4")) {
							var.guitarTrack.selectSparse(slice, true);
						} else {
							var.guitarTrack.selectFromEnd(slice, false);
						}
					}
				} else if (chance <= 8) {
					// random slices for bass, vocal and guitar
					if (slice < 2)
						slice = 2;
					int bassSlice = randomInt(1, slice);
					int vocalSlice = randomInt(1, slice);
					slice = randomInt(1, slice);
					var.bassTrack.selectSparse(bassSlice, false);
					var.vocalTrack.selectSparse(vocalSlice, true);
					if (!name.contains("Bridge")) {
						name.contains("Section4");
					}
					// In this branch guitar always uses selectSparse, whatever the name.
					var.guitarTrack.selectSparse(slice, false);
				} else {
					// vary from a position of the harmony on
					int pos;
					String label;
					if (chance <= 10) {
						pos = harmonyTrack.notes.size() / 2;
						label = "MNRH(";
					} else {
						if (slice < 200)
							pos = 0;
						else if (slice < 300)
							pos = harmonyTrack.notes.size() / 4;
						else if (slice < 400)
							pos = harmonyTrack.notes.size() / 2;
						else
							pos = harmonyTrack.notes.size() * 3 / 4;
						label = "MNRHH(";
					}
					// last chord at or after the position
					for (int i = harmonyTrack.notes.size() - 1; i >= pos; i--) {
						if (!harmonyTrack.notes.get(i).text.equals("-")) {
							pos = i;
							break;
						}
					}
					if (MainActivity.changeHarmony && harmonyTrackChange == false) {
						var.harmonyTrack.notes.get(pos).active = true;
						var.harmonyTrack.renderPattern(humanize);
						if (debugLabels)
							var.name = var.baseName + label + String.valueOf(type) + ",B" + String.valueOf(pos) + ")";
						// update links
						var.bassTrack.setHarmonyText(var.harmonyTrack.harmonyText);
						var.vocalTrack.setHarmonyText(var.harmonyTrack.harmonyText);
						var.guitarTrack.setHarmonyText(var.harmonyTrack.harmonyText);
					} else {
						if (debugLabels)
							var.name = var.baseName + "MNR(" + String.valueOf(type) + ",B" + String.valueOf(pos) + ")";
					}
					// selectEvery stands where makeVariation uses selectAfter.
					var.bassTrack.selectEvery(pos, false);
					var.vocalTrack.selectEvery(pos, true);
					if (name.contains("Bridge") || name.contains("Section4")) {
						var.guitarTrack.selectEvery(pos, false);
					} else {
						var.guitarTrack.selectVariant(pos, false);
					}

				}
			} else {
				if (type == 1) {
					var.bassTrack.selectSparse(slice, false);
				} else if (type == 2) {
					var.vocalTrack.selectSparse(slice, true);
				} else if (type == 3) {
					if (name.contains("Bridge") || name.contains("Section4")) {
						var.guitarTrack.selectSparse(slice, true);
					} else {
						var.guitarTrack.selectFromEnd(slice, false);
					}
				}
			}
		} catch (Exception f) {

		}
		return var;
	}

	// regenerate the bass part
	void updateBassTrack() {
		// The vocal and guitar patterns are regenerated, then the bass part is rebuilt from the
		// current harmony text. Each step has its own try, so a failure does not stop the next.
		try {
			vocalTrack.regeneratePattern();
			guitarTrack.regeneratePattern();
		} catch (Exception k) {
		}
		try {
			if (MainActivity.unlinkNotes)
				bassTrack.clearNoteLinks();
		} catch (Exception k) {
		}
		try {
			bassTrack.setHarmonyText(harmonyTrack.harmonyText);
			bassTrack.generatePart();
		} catch (Exception q) {
		}
	}

	// Wrapper for default drum
	void generateDefault() {
		try {
			generateMode("GROOVE");
		} catch (Exception k) {
		}
	}

	// regenerate the guitar part
	void updateGuitarTrack() {
		// The bass and vocal patterns are regenerated, then the guitar part is rebuilt from the
		// harmony text.
		try {
			bassTrack.regeneratePattern();
			vocalTrack.regeneratePattern();
		} catch (Exception k) {
		}
		try {
			if (MainActivity.unlinkNotes)
				guitarTrack.clearNoteLinks();
		} catch (Exception k) {
		}
		try {
			guitarTrack.setHarmonyText(harmonyTrack.harmonyText);
			guitarTrack.generatePart();
		} catch (Exception q) {
		}
	}

	// regenerate the vocal part
	void updateVocalTrack() {
		// The bass and guitar patterns are regenerated, then the vocal part is rebuilt from the
		// harmony text.
		try {
			bassTrack.regeneratePattern();
			guitarTrack.regeneratePattern();
		} catch (Exception k) {
		}
		try {
			if (MainActivity.unlinkNotes)
				vocalTrack.clearNoteLinks();
		} catch (Exception k) {
		}
		try {
			vocalTrack.setHarmonyText(harmonyTrack.harmonyText);
			vocalTrack.generatePart();
		} catch (Exception q) {
		}
	}

	// rebuild the harmony track
	void updateHarmonyTrack() {
		// Only the harmony track is touched here.
		try {
			harmonyTrack.clearNoteLinks();
		} catch (Exception k) {
		}
		try {
			harmonyTrack.setHarmonyText(harmonyTrack.harmonyText);
			harmonyTrack.rebuildText();
		} catch (Exception q) {
		}
	}

	// regenerate the enabled parts, the harmony and the drums
	void regenerateAll() {
		// Vocal flags call updateVocalTrack, guitar flags call updateGuitarTrack and bass flags
		// call updateBassTrack, each of which rebuilds the matching part. The song info texts
		// are reset only when vocals are regenerated.
		if ((name.contains("Intro") && MainActivity.introVocal) || (name.contains("Verse") && MainActivity.verseVocal) || name.contains("Chorus") && !name.contains("PreChorus") && MainActivity.chorusVocal || (name.contains("PreChorus") && MainActivity.preChorusVocal) || (name.contains("Bridge") && MainActivity.bridgeVocal) || (name.contains("Outro") && MainActivity.outroVocal) || (name.contains("Section1") && MainActivity.section1Vocal) || (name.contains("Section2") && MainActivity.section2Vocal) || (name.contains("Section3") && MainActivity.section3Vocal) || (name.contains("Section4") && MainActivity.section4Vocal)) {
			updateVocalTrack();
			// reset the info texts
			try {
				section.info.label = "";
				section.info.key = "";
				section.info.scale = "";
			} catch (Exception l) {
			}

		}
		if ((name.contains("Intro") && MainActivity.introGuitar) || (name.contains("Verse") && MainActivity.verseGuitar) || name.contains("Chorus") && !name.contains("PreChorus") && MainActivity.chorusGuitar || (name.contains("PreChorus") && MainActivity.preChorusGuitar) || (name.contains("Bridge") && MainActivity.bridgeGuitar) || (name.contains("Outro") && MainActivity.outroGuitar) || (name.contains("Section1") && MainActivity.section1Guitar) || (name.contains("Section2") && MainActivity.section2Guitar) || (name.contains("Section3") && MainActivity.section3Guitar) || (name.contains("Section4") && MainActivity.section4Guitar)) {
			updateGuitarTrack();

		}
		if ((name.contains("Intro") && MainActivity.introBass) || (name.contains("Verse") && MainActivity.verseBass) || name.contains("Chorus") && !name.contains("PreChorus") && MainActivity.chorusBass || (name.contains("PreChorus") && MainActivity.preChorusBass) || (name.contains("Bridge") && MainActivity.bridgeBass) || (name.contains("Outro") && MainActivity.outroBass) || (name.contains("Section1") && MainActivity.section1Bass) || (name.contains("Section2") && MainActivity.section2Bass) || (name.contains("Section3") && MainActivity.section3Bass) || (name.contains("Section4") && MainActivity.section4Bass)) {
			updateBassTrack();

		}
		// rebuild the harmony
		updateHarmonyTrack();
		// create grooves and fills again
		generateDefault();
	}

	// regenerate the enabled parts and the harmony
	void regenerateSection() {
		// Same steps as regenerateAll, except the drums are not regenerated.
		if ((name.contains("Intro") && MainActivity.introVocal) || (name.contains("Verse") && MainActivity.verseVocal) || name.contains("Chorus") && !name.contains("PreChorus") && MainActivity.chorusVocal || (name.contains("PreChorus") && MainActivity.preChorusVocal) || (name.contains("Bridge") && MainActivity.bridgeVocal) || (name.contains("Outro") && MainActivity.outroVocal) || (name.contains("Section1") && MainActivity.section1Vocal) || (name.contains("Section2") && MainActivity.section2Vocal) || (name.contains("Section3") && MainActivity.section3Vocal) || (name.contains("Section4") && MainActivity.section4Vocal)) {
			updateVocalTrack();
			// reset the info texts
			try {
				section.info.label = "";
				section.info.key = "";
				section.info.scale = "";
			} catch (Exception l) {
			}

		}
		if ((name.contains("Intro") && MainActivity.introGuitar) || (name.contains("Verse") && MainActivity.verseGuitar) || name.contains("Chorus") && !name.contains("PreChorus") && MainActivity.chorusGuitar || (name.contains("PreChorus") && MainActivity.preChorusGuitar) || (name.contains("Bridge") && MainActivity.bridgeGuitar) || (name.contains("Outro") && MainActivity.outroGuitar) || (name.contains("Section1") && MainActivity.section1Guitar) || (name.contains("Section2") && MainActivity.section2Guitar) || (name.contains("Section3") && MainActivity.section3Guitar) || (name.contains("Section4") && MainActivity.section4Guitar)) {
			updateGuitarTrack();

		}
		if ((name.contains("Intro") && MainActivity.introBass) || (name.contains("Verse") && MainActivity.verseBass) || name.contains("Chorus") && !name.contains("PreChorus") && MainActivity.chorusBass || (name.contains("PreChorus") && MainActivity.preChorusBass) || (name.contains("Bridge") && MainActivity.bridgeBass) || (name.contains("Outro") && MainActivity.outroBass) || (name.contains("Section1") && MainActivity.section1Bass) || (name.contains("Section2") && MainActivity.section2Bass) || (name.contains("Section3") && MainActivity.section3Bass) || (name.contains("Section4") && MainActivity.section4Bass)) {
			updateBassTrack();

		}
		// rebuild the harmony
		updateHarmonyTrack();
	}

}
