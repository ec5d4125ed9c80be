package com.minevan.songengineerlite;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    @Test
    public void explore() {
        MainActivity main = AppTest.start();
        main.findViewById(R.id.generatebutton).performClick();
        AppTest.idle();
        for (ElementTrack s : MainActivity.song.sections)
            System.out.println("SECTION " + s.sectionType + " phrases=" + (s.phrases == null ? -1 : s.phrases.size()) + " result=" + s.result.size());
        String type = MainActivity.song.sections.get(0).sectionType;
        Intent intent = new Intent(main, EditActivity.class).putExtra("element", type).putExtra("uielementid", "1");
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        System.out.println("EDIT selected=" + edit.selectedSection + " steps=" + EditActivity.stepCount + " drumsEnabled=" + MainActivity.drumsEnabled);
        for (InstrumentTrack t : EditActivity.allTracks)
            System.out.println("TRACK " + t.instrumentName + " kind=" + t.partKind + " rows=" + t.rowViews.size() + " notes=" + t.notes.size() + " view=" + (t.songView != null) + " melody=" + t.melodyText + " | harmony=" + t.harmonyText + " | drums=" + t.drumsText);
        System.out.println("LAYOUT notes=" + edit.notesLayout.getChildCount() + " menu=" + edit.menuLayout.getChildCount());
    }
}
