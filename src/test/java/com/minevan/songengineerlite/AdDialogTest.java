/*
 * Drives the ad dialog with Robolectric. Each dialog is opened by clicking the export button on a
 * freshly started app, then read back as the latest shown dialog. One test presses each of the
 * three buttons in turn and checks that the dialog closes and what, if anything, gets started. The
 * other moves adThreshold around the shared AdConfig.adCounter to see when the banner slot gets
 * filled.
 */
package com.minevan.songengineerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The ad dialog that the MIDI export button opens. OK runs the export, go premium opens the
 * full version's store page, dismiss only closes; the banner shows once the ad counter has reached
 * the threshold.
 */
@RunWith(RobolectricTestRunner.class)
public class AdDialogTest {

    @Test
    public void theExportButtonsDialogRunsTheExportOpensTheStoreOrCloses() {
        MainActivity main = AppTest.start();
        // Composes a song first; OK later exports it and reports through a toast.
        main.findViewById(R.id.generatebutton).performClick();

        AdDialog dialog = open(main);
        dialog.findViewById(R.id.buttonDismiss).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        dialog = open(main);
        dialog.findViewById(R.id.buttonGoPremium).performClick();
        assertFalse(dialog.isShowing());
        // Go premium leaves an ACTION_VIEW intent with a market: URI as the next started activity.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());

        dialog = open(main);
        dialog.findViewById(R.id.buttonOK).performClick();
        assertFalse(dialog.isShowing());
        Button export = main.findViewById(R.id.mididownload);
        // The export finishes off the main thread, so waitFor polls for up to 20 seconds until a
        // toast exists and the export button is enabled.
        assertTrue(AppTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && export.isEnabled(), 20000));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.songCreatedUser)));
    }

    @Test
    public void theBannerShowsOnlyOnceTheCounterReachesTheThreshold() {
        MainActivity main = AppTest.start();
        // A threshold one above the counter (counter 3, threshold 4) leaves the placeholder empty;
        // equal values put one AdView in it.
        main.adConfig.adThreshold = AdConfig.adCounter + 1;
        assertEquals(0, ((FrameLayout) open(main).findViewById(R.id.fl_adplaceholder)).getChildCount());

        main.adConfig.adThreshold = AdConfig.adCounter;
        FrameLayout placeholder = open(main).findViewById(R.id.fl_adplaceholder);
        assertEquals(1, placeholder.getChildCount());
        assertTrue(placeholder.getChildAt(0) instanceof AdView);
    }

    private static AdDialog open(MainActivity main) {
        main.findViewById(R.id.mididownload).performClick();
        AppTest.idle();
        AdDialog dialog = (AdDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
