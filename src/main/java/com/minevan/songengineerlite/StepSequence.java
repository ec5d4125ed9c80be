package com.minevan.songengineerlite;

import java.util.ArrayList;

/**
 * Holds one Note per space-separated token; a "-" or "P" token marks a step that does not start a
 * new sound, and every other token starts a span.
 */
public class StepSequence {

    String summary = "";

    String beatAccentText = "";
    String subAccentText = "";
    String levelText = "";
    String spanLevelText = "";
    ArrayList steps = new ArrayList();


    /**
     * An out-of-range index returns a new "-" Note instead of throwing, so callers can read past
     * either end.
     */
    Note stepAt(int index) {

        Note result = new Note("-");
        try {
            result = (Note) steps.get(index);
        } catch (Exception er) {

        }
        return result;
    }

    /**
     * The order matters: computeLevels needs the durations from computeSpans for spanLevel, and
     * linkSteps reads the index that computeLevels assigns.
     */
    void recalculate() {


        computeSpans();
        computeLevels();
        linkSteps();
        propagateNotes();

    }

    /**
     * m.chords must not have more entries than steps. A "-" or "P" chord repeats the last real
     * chord as its chord, or null before the first one.
     */
    void loadMeasure(Measure m) {

        recalculate();

        int index = 0;
        Chord lastChord = null;
        for (Chord chord : (ArrayList<Chord>) m.chords) {

            if (chord.symbol.equals("-") || chord.symbol.equals("P")) {

                ((Note) steps.get(index)).chordStart = false;
                ((Note) steps.get(index)).chord = lastChord;

            } else {

                ((Note) steps.get(index)).chordStart = true;

                ((Note) steps.get(index)).chord = chord;

                lastChord = chord;
            }
            index++;
        }

        // This runs after recalculate because it reads the index and duration that recalculate has
        // just set.
        assignChords(m);


    }


    /**
     * A span start collects the chords in its own steps that have a real separator. Hold steps
     * have duration -1, so their loop runs zero times and their list stays empty.
     */
    void assignChords(Measure m) {

        for (Note s : (ArrayList<Note>) steps) {

            s.chords.clear();
            for (int index = s.index; index < s.index + s.duration && index < m.chords.size(); index++) {
                if (!((Chord) m.chords.get(index)).separator.equals("-") && !((Chord) m.chords.get(index)).separator.equals("P")) {
                    s.chords.add((Chord) m.chords.get(index));
                }
            }
        }

    }


    /**
     * The forward pass copies the latest sounding name at or before each step, and the backward
     * pass copies the nearest one at or after it. For "C - E", heldNote is C C E and upcomingNote is C E
     * E.
     */
    void propagateNotes() {

        String lastNote = "-";
        String lastPitchClass = "-";


        for (int i = 0; i < steps.size(); i++) {

            if (!((Note) steps.get(i)).name.equals("-") && !((Note) steps.get(i)).name.equals("P")) {
                lastNote = ((Note) steps.get(i)).name;
                lastPitchClass = ((Note) steps.get(i)).pitchClass;
            }

            ((Note) steps.get(i)).heldNote = lastNote;
            ((Note) steps.get(i)).heldPitchClass = lastPitchClass;

        }

        // lastNote is not reset, so steps after the last sounding step take that step's name here
        // as well. If no step sounds, everything stays "-".
        for (int i = steps.size() - 1; i >= 0; i--) {

            if (!((Note) steps.get(i)).name.equals("-") && !((Note) steps.get(i)).name.equals("P")) {
                lastNote = ((Note) steps.get(i)).name;
                lastPitchClass = ((Note) steps.get(i)).pitchClass;
            }


            ((Note) steps.get(i)).upcomingNote = lastNote;
            ((Note) steps.get(i)).upcomingPitchClass = lastPitchClass;

        }


    }

    /**
     * Step 0 always opens a span, even when it is "-". A span grows only over the "-" steps right
     * after it, and a "P" ends it. "C - - P E" gives durations 3, -1, -1, -1, 1, so index +
     * duration - 1 stays inside the list.
     */
    void computeSpans() {


        int n = steps.size();

        int[] bar = new int[n];
        summary = "";

        try {

            for (int i = 0; i < n; i++) {

                summary = summary + ((Note) steps.get(i)).name + " ";

                if ((((Note) steps.get(i)).name.equals("-") || ((Note) steps.get(i)).name.equals("P")) && i > 0) {
                    ((Note) steps.get(i)).duration = -1;
                } else {

                    int duration = 1;
                    for (int j = i + 1; j < n; j++) {

                        if (((Note) steps.get(j)).name.equals("-")) {

                            duration++;
                        } else {

                            ((Note) steps.get(i)).duration = duration;
                            break;
                        }
                    }
                    ((Note) steps.get(i)).duration = duration;

                }

            }

        } catch (Exception e) {


        }


    }

    /**
     * Each step gets a beat weight, a sub-beat weight, their combined weight (level) and the
     * largest combined weight within its span (spanLevel).
     */
    void computeLevels() {

        beatAccentText = "";
        subAccentText = "";
        levelText = "";
        spanLevelText = "";

        int beatAccent1, subAccent1, subAccent2, beatAccent2;
        int beatAccent3, subAccent3, subAccent4, beatAccent4;
        beatAccent1 = MainActivity.beatAccent1;
        beatAccent2 = MainActivity.beatAccent2;
        beatAccent3 = MainActivity.beatAccent3;
        beatAccent4 = MainActivity.beatAccent4;
        subAccent1 = MainActivity.subAccent1;
        subAccent2 = MainActivity.subAccent2;
        subAccent3 = MainActivity.subAccent3;
        subAccent4 = MainActivity.subAccent4;
        for (int i = 0; i < steps.size(); i++) {
            ((Note) steps.get(i)).index = i;
            try {

                Note note = ((Note) steps.get(i));


                // The cycle of beatLength steps is cut into quarters with integer division. beatLength
                // 16, step 5: 5 < 8, so beatAccent2. beatLength 6 gives quarters {0}, {1,2}, {3},
                // {4,5}.
                if (note.beatLength > 2) {

                    if (i % note.beatLength < note.beatLength / 4) {

                        note.beatAccent = beatAccent1;

                    } else if (i % note.beatLength < (2 * note.beatLength / 4)) {

                        note.beatAccent = beatAccent2;

                    } else if (i % note.beatLength < (3 * note.beatLength / 4)) {

                        note.beatAccent = beatAccent3;

                    } else if (i % note.beatLength < (4 * note.beatLength / 4)) {

                        note.beatAccent = beatAccent4;
                    }
                } else if (note.beatLength == 2) {

                    if (i % note.beatLength == 0) {

                        note.beatAccent = beatAccent1;

                    } else {

                        note.beatAccent = beatAccent3;

                    }

                } else if (note.beatLength == 1) {

                    note.beatAccent = beatAccent1;

                }

                // beatLength 16, step 5: 5 % 4 = 1, so subAccent2. Other lengths between 3 and
                // 15 leave subAccent unchanged.
                if (note.beatLength >= 16) {

                    if (i % 4 == 0) {

                        note.subAccent = subAccent1;

                    } else if (i % 4 == 2) {

                        note.subAccent = subAccent3;

                    } else if (i % 4 == 1) {

                        note.subAccent = subAccent2;
                    } else {

                        note.subAccent = subAccent4;
                    }

                } else if (note.beatLength == 8) {

                    if (i % 2 == 0) {

                        note.subAccent = subAccent1;
                    } else {

                        note.subAccent = subAccent3;

                    }

                } else if (note.beatLength <= 2) {

                    note.subAccent = subAccent1;

                }

                // combined weight of the beat level and the sub-beat level
                if (note.beatAccent == 4 && note.subAccent == 4) {
                    // The table only matches the weights 0, 1, 2 and 4. Any other pair leaves
                    // level unchanged.
                    note.level = 8;
                } else if (note.beatAccent == 4 && note.subAccent == 2) {
                    note.level = 4;
                } else if (note.beatAccent == 4 && note.subAccent == 1) {
                    note.level = 4;
                } else if (note.beatAccent == 4 && note.subAccent == 0) {
                    note.level = 2;
                } else if (note.beatAccent == 2 && note.subAccent == 4) {
                    note.level = 4;
                } else if (note.beatAccent == 2 && note.subAccent == 2) {
                    note.level = 2;
                } else if (note.beatAccent == 2 && note.subAccent == 1) {
                    note.level = 2;
                } else if (note.beatAccent == 2 && note.subAccent == 0) {
                    note.level = 0;
                } else if (note.beatAccent == 1 && note.subAccent == 4) {
                    note.level = 2;
                } else if (note.beatAccent == 1 && note.subAccent == 2) {
                    note.level = 0;
                } else if (note.beatAccent == 1 && note.subAccent == 1) {
                    note.level = 0;
                } else if (note.beatAccent == 1 && note.subAccent == 0) {
                    note.level = 0;
                } else if (note.beatAccent == 0 && note.subAccent == 4) {
                    note.level = 2;
                } else if (note.beatAccent == 0 && note.subAccent == 2) {
                    note.level = 0;
                } else if (note.beatAccent == 0 && note.subAccent == 1) {
                    note.level = 0;
                } else if (note.beatAccent == 0 && note.subAccent == 0) {
                    note.level = 0;
                }

                ((Note) steps.get(i)).spanLevel = 0;
            } catch (Exception e) {

            }
        }


        // This pass has to follow the first one because a span looks ahead at later level
        // values. For levels 2, 0, 4 over a span of 3, spanLevel is 4. Hold steps keep spanLevel 0.
        for (int i = 0; i < steps.size(); i++) {

            if (((Note) steps.get(i)).duration != -1) {
                int max_j = ((Note) steps.get(i)).level;
                for (int j = i; j <= i + ((Note) steps.get(i)).duration - 1; j++) {
                    if (((Note) steps.get(j)).level > max_j) {
                        max_j = ((Note) steps.get(j)).level;
                    }
                }
                ((Note) steps.get(i)).spanLevel = max_j;

            }

            beatAccentText = beatAccentText + String.valueOf(((Note) steps.get(i)).beatAccent) + " ";
            subAccentText = subAccentText + String.valueOf(((Note) steps.get(i)).subAccent) + " ";
            levelText = levelText + String.valueOf(((Note) steps.get(i)).level) + " ";
            spanLevelText = spanLevelText + String.valueOf(((Note) steps.get(i)).spanLevel) + " ";

        }


    }

    /**
     * For span starts, this raises the lane's step count and the active vocal track to at least
     * spanLevel and never lowers them. Each step has its own try, so a short list only skips that
     * step.
     */
    void pushLevelsToLane(Phrase t) {

        String text = "";
        String spanLevels = "";
        try {


            for (int i = 0; i < steps.size(); i++) {
                spanLevels = spanLevels + String.valueOf(((Note) steps.get(i)).spanLevel) + " ";
                text = text + ((Note) steps.get(i)).name;

            }
            for (int i = 0; i < steps.size(); i++) {
                if (((Note) steps.get(i)).duration != -1) {
                    try {
                        if ((Integer) t.stepCounts.get(i) < ((Note) steps.get(i)).spanLevel) {
                            t.stepCounts.set(i, ((Note) steps.get(i)).spanLevel);
                        }
                    } catch (Exception er) {
                    }

                    try {

                        if (MainActivity.useSongAccents && (Integer) MainActivity.song.velocities.get(i) < ((Note) steps.get(i)).spanLevel) {
                            MainActivity.song.velocities.set(i, ((Note) steps.get(i)).spanLevel);
                        }

                    } catch (Exception err) {
                    }
                }
                text = text + (i < t.stepCounts.size() ? t.stepCounts.get(i) : "");
            }
        } catch (Exception ex) {

        }
    }

    /**
     * This is the reverse of pushLevelsToLane and only ever raises spanLevel. Calling push and then
     * pull leaves both sides holding the larger value.
     */
    void pullLevelsFromLane(Phrase t) {

        String text = "";
        String spanLevels = "";
        try {


            for (int i = 0; i < steps.size(); i++) {
                spanLevels = spanLevels + String.valueOf(((Note) steps.get(i)).spanLevel) + " ";
                text = text + ((Note) steps.get(i)).name;

            }
            for (int i = 0; i < steps.size(); i++) {
                if (((Note) steps.get(i)).duration != -1) {
                    try {
                        if ((Integer) t.stepCounts.get(i) > ((Note) steps.get(i)).spanLevel) {
                            ((Note) steps.get(i)).spanLevel = (Integer) t.stepCounts.get(i);
                        }
                    } catch (Exception er) {
                    }

                }
                text = text + String.valueOf(((Note) steps.get(i)).spanLevel);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Each sounding step's next points to the following sounding step and its previous points to
     * the preceding one. lastIndex relies on the index set by computeLevels.
     */
    void linkSteps() {

        Note lastStep = null;
        int lastIndex = 0;
        for (Note s : (ArrayList<Note>) steps) {

            if (s.name.equals("-") || s.name.equals("P")) {

                s.sounding = false;

            } else {

                lastIndex = s.index;

                s.sounding = true;

                if (lastStep != null) {

                    lastStep.next = s;
                    s.previous = lastStep;
                }


                lastStep = s;
            }
        }


        // the last sounding step wraps around to the first one
        for (Note s : (ArrayList<Note>) steps) {
            if (!s.name.equals("-") && !s.name.equals("P")) {
                ((Note) steps.get(lastIndex)).next = s;
                break;
            }
        }

    }

    /**
     * Splitting on one space turns doubled spaces into empty tokens, and each of those becomes its
     * own step. Every step gets the same beatLength.
     */
    public StepSequence(String s, int beatLength) {
        String[] arr = s.split(" ");
        for (String token : arr) {

            Note note = new Note(token, beatLength);

            steps.add(note);

        }
    }

}
