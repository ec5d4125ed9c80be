package com.minevan.songengineerlite;

import java.util.ArrayList;

/**
 * One step of a track, and one step of a phrase's hits. token is the step's entry in melodyText
 * ("-" rest, "P" pause, a note such as "A4", or a guitar chord such as "*A5"), text its entry in
 * harmonyText ("-" where the chord does not change) and resolved the chord in force.
 */
public class Bar {

    int position = 0;
    String trackName = "";
    /**
     * Beat weight and sub-beat weight (0, 1, 2 or 4); level combines them on a 0..8 scale and is
     * set by GrooveSettings.generate, together with group.
     */
    int beatType = 0;
    int beatClass = 0;
    int level = 0;
    int group = 0;
    boolean active = false;
    boolean pending = false;
    boolean chordChange = false;
    String token = "-";
    String altToken = "-";
    String altText = "-";
    String text = "-";
    String resolved = "-";
    String rowText = "";
    /**
     * Length in steps of the note that starts here.
     */
    int stepLength = 1;
    int count = 0;
    Note note = null;
    ArrayList linkedNotes = new ArrayList();
    ArrayList variants = new ArrayList();

    /**
     * A copy of the whole step state at another position. The lists are new lists holding the same
     * entries.
     */
    Bar copyAt(int newPosition) {
        Bar copy = new Bar();
        copy.position = newPosition;
        copy.trackName = trackName;
        copy.beatType = beatType;
        copy.beatClass = beatClass;
        copy.level = level;
        copy.group = group;
        copy.active = active;
        copy.pending = pending;
        copy.chordChange = chordChange;
        copy.token = token;
        copy.altToken = altToken;
        copy.altText = altText;
        copy.text = text;
        copy.resolved = resolved;
        copy.rowText = rowText;
        copy.stepLength = stepLength;
        copy.count = count;
        copy.note = note;
        copy.linkedNotes.addAll(linkedNotes);
        copy.variants.addAll(variants);
        return copy;
    }

    /**
     * Drops the note and empties the lists; the lists themselves stay usable.
     */
    void release() {
        note = null;
        linkedNotes.clear();
        variants.clear();
    }

    /**
     * 0 for a step with no sound ("-", "P" or empty). For a note: 1 outside the chord in force, 2
     * its root, 3 its third, 4 its fifth, 5 another chord tone. 6 for a chord token ("*...") or a
     * note with no chord in force.
     */
    int stepType() {
        if (token.equals("-") || token.equals("P") || token.equals("")) {
            return 0;
        }
        if (token.startsWith("*") || resolved.equals("-") || resolved.equals("P") || resolved.equals("")) {
            return 6;
        }
        try {
            int tone = new Chord(resolved).noteNames.indexOf(new Note(token).pitchClass);
            if (tone < 0) {
                return 1;
            }
            return tone < 3 ? tone + 2 : 5;
        } catch (Exception e) {
        }
        return 6;
    }

    /**
     * Picks a scale note within the groove's bounds and writes its name into token. Chord tones of
     * the chord in force are favoured, strongly on steps of level 4 or more, where a bass also
     * favours the root. Small moves from the nearest fixed note before are favoured, and leaps
     * beyond an octave ("ADVANCED") or a fifth (other levels) from the notes around are rare.
     */
    void chooseMelodyNote(GrooveSettings g) {
        try {
            int[] bounds = g.bounds();
            ArrayList<Note> candidates = new ArrayList<>();
            for (Note n : (ArrayList<Note>) g.scale.notes) {
                if (n.toMidi() >= bounds[0] && n.toMidi() <= bounds[1]) {
                    candidates.add(n);
                }
            }
            if (candidates.size() == 0) {
                return;
            }
            ArrayList chordTones = new ArrayList();
            if (!resolved.equals("-") && !resolved.equals("P") && !resolved.equals("")) {
                try {
                    chordTones = new Chord(resolved).noteNames;
                } catch (Exception e) {
                }
            }
            int previous = g.neighbourPitch(position, -1);
            int next = g.neighbourPitch(position, 1);
            int maxLeap = g.difficulty.equals("ADVANCED") ? 12 : 7;
            int center = (bounds[0] + bounds[1]) / 2;
            boolean bass = g.track.instrumentName.contains("bass");
            double[] weights = new double[candidates.size()];
            double total = 0;
            for (int i = 0; i < candidates.size(); i++) {
                Note n = candidates.get(i);
                int pitch = n.toMidi();
                double w = 1.0;
                int tone = chordTones.indexOf(n.pitchClass);
                if (tone >= 0) {
                    w *= level >= 4 ? 8.0 : 3.0;
                    if (tone == 0 && bass && level >= 4) {
                        w *= 4.0;
                    }
                }
                if (previous > 0) {
                    int leap = Math.abs(pitch - previous);
                    if (leap > maxLeap) {
                        w *= 0.05;
                    } else if (leap == 0) {
                        w *= 0.5;
                    } else {
                        w *= 1.0 / (1.0 + leap / 3.0);
                    }
                } else {
                    w *= 1.0 / (1.0 + Math.abs(pitch - center) / 6.0);
                }
                if (next > 0 && Math.abs(pitch - next) > maxLeap) {
                    w *= 0.2;
                }
                weights[i] = w;
                total += w;
            }
            double roll = g.random.nextDouble() * total;
            int pick = candidates.size() - 1;
            for (int i = 0; i < candidates.size(); i++) {
                roll -= weights[i];
                if (roll < 0) {
                    pick = i;
                    break;
                }
            }
            token = candidates.get(pick).name;
            g.picked.add(position);
        } catch (Exception e) {
        }
    }

    /**
     * Picks a chord of the scale for this step and writes it into text. The current chord and the
     * chord the step follows are left out while other chords remain, so text changes. Unless isNew,
     * the main chords of the scale (the first, fourth and fifth of the list) weigh more; without
     * sameScale the first chord, the phrase's own tonic, weighs double.
     */
    void chooseChord(GrooveSettings g, boolean isNew, boolean sameScale) {
        try {
            String previous = g.previousChord(position);
            ArrayList<String> pool = new ArrayList<>();
            ArrayList<Double> weights = new ArrayList<>();
            double[] main = {4, 2, 1, 3, 3, 2};
            for (int i = 0; i < g.chordNames.size(); i++) {
                String chord = (String) g.chordNames.get(i);
                double w = isNew || i >= main.length ? 1.0 : main[i];
                if (!sameScale && i == 0) {
                    w *= 2.0;
                }
                pool.add(chord);
                weights.add(w);
            }
            for (String skip : new String[] {text, previous}) {
                for (int i = pool.size() - 1; i >= 0 && pool.size() > 1; i--) {
                    if (pool.get(i).equals(skip)) {
                        pool.remove(i);
                        weights.remove(i);
                    }
                }
            }
            if (pool.size() == 0) {
                return;
            }
            double total = 0;
            for (double w : weights) {
                total += w;
            }
            double roll = g.random.nextDouble() * total;
            int pick = pool.size() - 1;
            for (int i = 0; i < pool.size(); i++) {
                roll -= weights.get(i);
                if (roll < 0) {
                    pick = i;
                    break;
                }
            }
            text = pool.get(pick);
        } catch (Exception e) {
        }
    }

}
