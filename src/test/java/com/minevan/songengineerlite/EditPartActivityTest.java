package com.minevan.songengineerlite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditPartActivityTest {

    @Test
    public void explore() {
        MainActivity main = AppTest.start();
        main.findViewById(R.id.generatebutton).performClick();
        AppTest.idle();
        ElementTrack verse = MainActivity.song.sections.get(1);
        System.out.println("sections " + MainActivity.song.sections.size() + " " + verse.sectionType + " phrases " + verse.phrases.size());
        Intent intent = new Intent(main, EditPartActivity.class);
        intent.putExtra("element", MainActivity.trackInfos.get(1).name);
        intent.putExtra("uielementid", "2");
        intent.putExtra("part", ((Phrase) verse.phrases.get(0)).name);
        intent.putExtra("partid", 0);
        EditPartActivity edit = Robolectric.buildActivity(EditPartActivity.class, intent).setup().get();
        AppTest.idle();
        System.out.println("title " + edit.getTitle() + " part " + edit.part + " instruments " + EditPartActivity.instruments.size());
        for (InstrumentTrack t : EditPartActivity.instruments) {
            System.out.println(t.partKind + " " + t.instrumentName + " rows " + t.rowViews.size() + " songView " + (t.songView != null) + " mel=" + t.melodyText + " | harm=" + t.harmonyText + " | drums=" + t.drumsText);
        }
        print(edit.getWindow().getDecorView(), "", 0);
    }

    private static void print(View view, String indent, int depth) {
        if (depth > 12) return;
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String id = "";
        try { id = view.getId() != View.NO_ID ? " #" + view.getResources().getResourceEntryName(view.getId()) : ""; } catch (Exception e) {}
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < Math.min(group.getChildCount(), 4); i++) print(group.getChildAt(i), indent + "  ", depth + 1);
        }
    }
}
