package com.minevan.songengineerlite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ExportLoadTest {

    @Test
    public void explore() throws Exception {
        MainActivity main = AppTest.start();
        main.findViewById(R.id.generatebutton).performClick();
        AppTest.idle();
        main.findViewById(R.id.mididownload).performClick();
        AppTest.idle();
        Dialog ad = ShadowDialog.getLatestDialog();
        ad.findViewById(R.id.buttonOK).performClick();
        assertTrue(AppTest.waitFor(() -> main.findViewById(R.id.mididownload).isEnabled() && ShadowToast.getLatestToast() != null, 20000));
        System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        File folder = new File(MainActivity.storageDir, "Song_Engineer");
        for (File f : folder.listFiles()) {
            System.out.println(f + " " + f.length());
            if (f.getName().endsWith(".xml")) System.out.println(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        }
    }
}
