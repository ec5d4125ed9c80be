/*
 * Shows a dialog that cannot be cancelled, with OK, dismiss and premium buttons, and can add an
 * adaptive banner ad to a placeholder frame. onCreate wires the buttons to onClick. When the
 * shared AdConfig.adCounter has reached the host's adThreshold, onCreate creates an AdView and
 * registers a layout listener. That listener calls loadAd once, and loadAd sizes the banner with
 * buildAdSize. Clicks are passed back to the host, which must be a MainActivity.
 */
package com.minevan.songengineerlite;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdDialog extends Dialog implements android.view.View.OnClickListener {

    public Activity host;
    public Button okButton;
    public Button dismissButton;
    public Button premiumButton;
    FrameLayout adContainer;
    MainActivity activity = null;
    private boolean adLoaded = false;
    AdView adView = null;
    String adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    /**
     * Converts pixels to dp for the anchored adaptive size. It uses the container's measured
     * width, or the window width when the container still reports 0 because it has not been laid
     * out. For example, 1080 px at density 2.75 gives (int) 392.7, which is 392 dp.
     */
    private AdSize buildAdSize()
    {
        WindowMetrics windowMetrics = host.getWindowManager().getCurrentWindowMetrics();
        Rect bounds = windowMetrics.getBounds();
        float density = host.getResources().getDisplayMetrics().density;
        float adWidthPixels = adContainer.getWidth();
        if (adWidthPixels == 0) {
            adWidthPixels = bounds.width();
        }

        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(host, adWidth);
    }

    /**
     * The unit id and size are set before loadAd is called. Any exception is caught and ignored,
     * which leaves the placeholder without a banner.
     */
    private void loadAd()
    {
        try {
            adView.setAdUnitId(adUnitId);
            adView.setAdSize(buildAdSize());
            adView.loadAd(new AdRequest.Builder().build());
        }
        catch (Exception ex) {

        }
    }

    /**
     * The cast throws ClassCastException unless the activity is a MainActivity.
     */
    public AdDialog(Activity a) {
        super(a);
        this.host = a;
        this.activity = (MainActivity) a;
    }



    /**
     * The trailing dismiss runs for any clicked view, so OK also closes the dialog after
     * onDialogOk has run.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonGoPremium: // goto premium button
                dismiss();
                ((MainActivity)host).goPremium();
                break;
            case R.id.buttonOK:
                ((MainActivity)host).onDialogOk();
                break;
            case R.id.buttonDismiss:
                dismiss();
                break;
        }
        dismiss();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_dialog);
        okButton = findViewById(R.id.buttonOK);
        dismissButton = findViewById(R.id.buttonDismiss);
        okButton.setOnClickListener(this);
        dismissButton.setOnClickListener(this);
        premiumButton = findViewById(R.id.buttonGoPremium);
        premiumButton.setOnClickListener(this);
        // Back presses and touches outside the dialog do not close it, so the buttons have to
        // dismiss it.
        setCancelable(false);
        try {
            AdConfig adConfig = ((MainActivity) host).adConfig;
            // adCounter is a static field shared through AdConfig, while the threshold comes from
            // the host's adConfig. Below the threshold, no AdView is created and the placeholder
            // stays empty.
            if (AdConfig.adCounter >= adConfig.adThreshold) {
                adContainer = findViewById(R.id.fl_adplaceholder);
                adView = new AdView(host);
                adContainer.addView(adView);
                // The listener stays registered and fires on every layout pass. The adLoaded flag
                // lets only the first pass load, by which time the container has a measured width.
                adContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (!adLoaded) {
                                    adLoaded = true;
                                    // load the banner once the container has been laid out
                                    loadAd();
                                }
                            }
                        });
            }
        }
        catch (Exception ex) {

        }
    }
}
