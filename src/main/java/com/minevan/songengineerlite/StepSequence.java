package com.minevan.songengineerlite;

import java.util.ArrayList;

/**
 * Holds one Note per space-separated token; a "-" or "P" token marks a step that does not start a
 * new sound, and every other token starts a span.
 */
public class StepSequence {

    String summary = "";

    String hValues = "";
    String iValues = "";
    String jValues = "";
    String kValues = "";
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
     * The order matters: computeLevels needs the durations from computeSpans for endBar, and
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
     * chord as its effect, or null before the first one.
     */
    void loadMeasure(Measure m) {

        recalculate();

        int index = 0;
        Chord lastSpan = null;
        for (Chord span : (ArrayList<Chord>) m.chords) {

            if (span.symbol.equals("-") || span.symbol.equals("P")) {

                ((Note) steps.get(index)).solo = false;
                ((Note) steps.get(index)).effect = lastSpan != null ? lastSpan : null;

            } else {

                ((Note) steps.get(index)).solo = true;

                ((Note) steps.get(index)).effect = span;

                lastSpan = span;
            }
            index++;
        }

        // This runs after recalculate because it reads the index and duration that recalculate has
        // just set.
        assignNotes(m);


    }


    /**
     * A span start collects the chords in its own steps that have a real separator. Hold steps
     * have duration -1, so their loop runs zero times and their list stays empty.
     */
    void assignNotes(Measure m) {

        for (Note s : (ArrayList<Note>) steps) {

            s.effects.clear();
            for (int index = s.index; index < s.index + s.duration && index < m.chords.size(); index++) {
                if (!((Chord) m.chords.get(index)).separator.equals("-") && !((Chord) m.chords.get(index)).separator.equals("P")) {
                    s.effects.add((Chord) m.chords.get(index));
                }
            }
        }

    }


    /**
     * The forward pass copies the latest sounding name at or before each step, and the backward
     * pass copies the nearest one at or after it. For "C - E", lyric is C C E and dynamic is C E
     * E.
     */
    void propagateNotes() {

        String lastNote = "-";
        String lastDrumPattern = "-";


        for (int i = 0; i < steps.size(); i++) {

            if (!((Note) steps.get(i)).name.equals("-") && !((Note) steps.get(i)).name.equals("P")) {
                lastNote = ((Note) steps.get(i)).name;
                lastDrumPattern = ((Note) steps.get(i)).pitchClass;
            }

            ((Note) steps.get(i)).lyric = lastNote;
            ((Note) steps.get(i)).articulation = lastDrumPattern;

        }

        // lastNote is not reset, so steps after the last sounding step take that step's name here
        // as well. If no step sounds, everything stays "-".
        for (int i = steps.size() - 1; i >= 0; i--) {

            if (!((Note) steps.get(i)).name.equals("-") && !((Note) steps.get(i)).name.equals("P")) {
                lastNote = ((Note) steps.get(i)).name;
                lastDrumPattern = ((Note) steps.get(i)).pitchClass;
            }


            ((Note) steps.get(i)).dynamic = lastNote;
            ((Note) steps.get(i)).technique = lastDrumPattern;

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
     * Each step gets a beat weight, a sub-beat weight, their combined weight (startBar) and the
     * largest combined weight within its span (endBar).
     */
    void computeLevels() {

        hValues = "";
        iValues = "";
        jValues = "";
        kValues = "";

        int l0, u0, u1, l1;
        int l2, u2, u3, l3;
        l0 = MainActivity.beatAccent1;
        l1 = MainActivity.beatAccent2;
        l2 = MainActivity.beatAccent3;
        l3 = MainActivity.beatAccent4;
        u0 = MainActivity.subAccent1;
        u1 = MainActivity.subAccent2;
        u2 = MainActivity.subAccent3;
        u3 = MainActivity.subAccent4;
        for (int i = 0; i < steps.size(); i++) {
            ((Note) steps.get(i)).index = i;
            try {

                Note note = ((Note) steps.get(i));


                // The cycle of position steps is cut into quarters with integer division. Position
                // 16, step 5: 5 < 8, so beatAccent2. Position 6 gives quarters {0}, {1,2}, {3},
                // {4,5}.
                if (note.position > 2) {

                    if (i % note.position < note.position / 4) {

                        note.startBeat = l0;

                    } else if (i % note.position < (2 * note.position / 4)) {

                        note.startBeat = l1;

                    } else if (i % note.position < (3 * note.position / 4)) {

                        note.startBeat = l2;

                    } else if (i % note.position < (4 * note.position / 4)) {

                        note.startBeat = l3;
                    }
                } else if (note.position == 2) {

                    if (i % note.position == 0) {

                        note.startBeat = l0;

                    } else {

                        note.startBeat = l2;

                    }

                } else if (note.position == 1) {

                    note.startBeat = l0;

                }

                // Position 16, step 5: 5 % 4 = 1, so subAccent2. Other positions between 3 and
                // 15 leave endBeat unchanged.
                if (note.position >= 16) {

                    if (i % 4 == 0) {

                        note.endBeat = u0;

                    } else if (i % 4 == 2) {

                        note.endBeat = u2;

                    } else if (i % 4 == 1) {

                        note.endBeat = u1;
                    } else {

                        note.endBeat = u3;
                    }

                } else if (note.position == 8) {

                    if (i % 2 == 0) {

                        note.endBeat = u0;
                    } else {

                        note.endBeat = u2;

                    }

                } else if (note.position <= 2) {

                    note.endBeat = u0;

                }

                // combined weight of the beat level and the sub-beat level
                if (note.startBeat == 4 && note.endBeat == 4) {
                    // The table only matches the weights 0, 1, 2 and 4. Any other pair leaves
                    // startBar unchanged.
                    note.startBar = 8;
                } else if (note.startBeat == 4 && note.endBeat == 2) {
                    note.startBar = 4;
                } else if (note.startBeat == 4 && note.endBeat == 1) {
                    note.startBar = 4;
                } else if (note.startBeat == 4 && note.endBeat == 0) {
                    note.startBar = 2;
                } else if (note.startBeat == 2 && note.endBeat == 4) {
                    note.startBar = 4;
                } else if (note.startBeat == 2 && note.endBeat == 2) {
                    note.startBar = 2;
                } else if (note.startBeat == 2 && note.endBeat == 1) {
                    note.startBar = 2;
                } else if (note.startBeat == 2 && note.endBeat == 0) {
                    note.startBar = 0;
                } else if (note.startBeat == 1 && note.endBeat == 4) {
                    note.startBar = 2;
                } else if (note.startBeat == 1 && note.endBeat == 2) {
                    note.startBar = 0;
                } else if (note.startBeat == 1 && note.endBeat == 1) {
                    note.startBar = 0;
                } else if (note.startBeat == 1 && note.endBeat == 0) {
                    note.startBar = 0;
                } else if (note.startBeat == 0 && note.endBeat == 4) {
                    note.startBar = 2;
                } else if (note.startBeat == 0 && note.endBeat == 2) {
                    note.startBar = 0;
                } else if (note.startBeat == 0 && note.endBeat == 1) {
                    note.startBar = 0;
                } else if (note.startBeat == 0 && note.endBeat == 0) {
                    note.startBar = 0;
                }

                ((Note) steps.get(i)).endBar = 0;
            } catch (Exception e) {

            }
        }


        // This pass has to follow the first one because a span looks ahead at later startBar
        // values. For startBars 2, 0, 4 over a span of 3, endBar is 4. Hold steps keep endBar 0.
        for (int i = 0; i < steps.size(); i++) {

            if (((Note) steps.get(i)).duration != -1) {
                int max_j = ((Note) steps.get(i)).startBar;
                for (int j = i; j <= i + ((Note) steps.get(i)).duration - 1; j++) {
                    if (((Note) steps.get(j)).startBar > max_j) {
                        max_j = ((Note) steps.get(j)).startBar;
                    }
                }
                ((Note) steps.get(i)).endBar = max_j;

            }

            hValues = hValues + String.valueOf(((Note) steps.get(i)).startBeat) + " ";
            iValues = iValues + String.valueOf(((Note) steps.get(i)).endBeat) + " ";
            jValues = jValues + String.valueOf(((Note) steps.get(i)).startBar) + " ";
            kValues = kValues + String.valueOf(((Note) steps.get(i)).endBar) + " ";

        }


    }

    /**
     * For span starts, this raises the lane's step count and the active vocal track to at least
     * endBar and never lowers them. Each step has its own try, so a short list only skips that
     * step.
     */
    void pushLevelsToLane(Phrase t) {

        String text = "";
        String bar0 = "";
        try {


            for (int i = 0; i < steps.size(); i++) {
                bar0 = bar0 + String.valueOf(((Note) steps.get(i)).endBar) + " ";
                text = text + ((Note) steps.get(i)).name;

            }
            for (int i = 0; i < steps.size(); i++) {
                if (((Note) steps.get(i)).duration != -1) {
                    try {
                        if ((Integer) t.stepCounts.get(i) < ((Note) steps.get(i)).endBar) {
                            t.stepCounts.set(i, ((Note) steps.get(i)).endBar);
                        }
                    } catch (Exception er) {
                    }

                    try {

                        if (MainActivity.useSongAccents && (Integer) MainActivity.song.velocities.get(i) < ((Note) steps.get(i)).endBar) {
                            MainActivity.song.velocities.set(i, ((Note) steps.get(i)).endBar);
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
     * This is the reverse of pushLevelsToLane and only ever raises endBar. Calling push and then
     * pull leaves both sides holding the larger value.
     */
    void pullLevelsFromSong(Phrase t) {

        String text = "";
        String bar0 = "";
        try {


            for (int i = 0; i < steps.size(); i++) {
                bar0 = bar0 + String.valueOf(((Note) steps.get(i)).endBar) + " ";
                text = text + ((Note) steps.get(i)).name;

            }
            for (int i = 0; i < steps.size(); i++) {
                if (((Note) steps.get(i)).duration != -1) {
                    try {
                        if ((Integer) t.stepCounts.get(i) > ((Note) steps.get(i)).endBar) {
                            ((Note) steps.get(i)).endBar = (Integer) t.stepCounts.get(i);
                        }
                    } catch (Exception er) {
                    }

                }
                text = text + String.valueOf(((Note) steps.get(i)).endBar);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Sounding steps are locked. Each one's previous points to the following sounding step and its
     * next points to the preceding one. lastIndex relies on the index set by computeLevels.
     */
    void linkSteps() {

        Note lastStep = null;
        int lastIndex = 0;
        for (Note s : (ArrayList<Note>) steps) {

            if (s.name.equals("-") || s.name.equals("P")) {

                s.locked = false;

            } else {

                lastIndex = s.index;

                s.locked = true;

                if (lastStep != null) {

                    ((Note) lastStep).previous = s;
                    ((Note) s).next = lastStep;
                }


                lastStep = s;
            }
        }


        // the last sounding step wraps around to the first one
        for (Note s : (ArrayList<Note>) steps) {
            if (!s.name.equals("-") && !s.name.equals("P")) {
                ((Note) steps.get(lastIndex)).previous = s;
                break;
            }
        }

    }

    /**
     * Splitting on one space turns doubled spaces into empty tokens, and each of those becomes its
     * own step. Every step gets the same position.
     */
    public StepSequence(String s, int position) {
        String[] arr = s.split(" ");
        for (String num : arr) {

            Note note = new Note(num, position);

            steps.add(note);

        }
    }

}
