/*
 * Builds one track row by inflating track_row into itself and sizing and colouring it from the
 * track's partKind and instrumentName. It wires three listeners: a tap on the name plays the
 * track's note, the checkbox sets selected, and the toggle flips between ON and OFF. switchOn and
 * switchOff set the same state from code.
 */
package com.minevan.songengineerlite;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row per InstrumentTrack, with a name label, a selection checkbox and an ON/OFF toggle. The
 * fields on and selected mirror those widgets.
 */
public class TrackRow extends LinearLayout {

    InstrumentTrack track;
    boolean on = true;
    boolean selected = false;
    TextView nameView;
    Button toggleButton;
    int position;
    Context context;
    CheckBox checkBox;


    /**
     * The toggle listener decides by the button's text rather than by the on field, so this method
     * and switchOff must set the text together with the field.
     */
    void switchOn() {
        on = true;
        toggleButton.setText("ON");
        toggleButton.setBackgroundColor(Color.parseColor("#FF00EE00"));
    }

    void switchOff() {
        on = false;
        toggleButton.setText("OFF");
        toggleButton.setBackgroundColor(Color.parseColor("#FF00AA00"));
    }

    /**
     * The first match wins: drums or RHYTHM GUITAR, then PIANO, VOCAL and BASS, and any other
     * instrument gets "#FFFFFFFF".
     */
    String getBackgroundHex() {
        return (track.partKind.equals("drums") || track.instrumentName.equals("RHYTHM GUITAR")) ? "#FFEEEEEE" : (track.instrumentName.equals("PIANO")) ? "#FFDDDDDD" : (track.instrumentName.equals("VOCAL")) ? "#FFBBBBBB" : (track.instrumentName.equals("BASS"))  ? "#FFCCCCCC" : "#FFFFFFFF" ;
    }

    void buildView(Context context)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate (R.layout.track_row, this);

        // The heights are 50 dp for drums, 66 for harmony, 51 for system and 60 for the rest. For
        // example, 60 dp at density 3 becomes 180 px.
        int heightDp = (track.partKind.equals("drums")) ? 50 : (track.partKind.equals("harmony")) ? 66 : (track.partKind.equals("system")) ? 51 : 60;

        int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, this.getResources().getDisplayMetrics());
        LinearLayout rowLayout = findViewById(R.id.track_row_layout);
        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                heightPx));
        rowLayout.setBackgroundColor(Color.parseColor(getBackgroundHex()));

        /* put descriptive text on the appropriate place on screen*/
        nameView = findViewById(R.id.trackNameView);
        nameView.setText(String.valueOf(track.instrumentName.toUpperCase()));
        // Harmony tracks are labelled PIANO whatever their instrumentName is.
        if (track.partKind.equals("harmony")) {
            nameView.setText("PIANO");
        }
        nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    track.triggerNote();
            }
        });
        checkBox = findViewById(R.id.checkBox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selected = checkBox.isChecked() ? true : false;
            }
        });

        toggleButton = findViewById(R.id.toggleBtn);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toggleButton.getText().equals("OFF")) {
                    on = true;
                    toggleButton.setText("ON");
                    toggleButton.setBackgroundColor(Color.parseColor("#FF00EE00"));
                }
                else {
                    on = false;
                    toggleButton.setText("OFF");
                    toggleButton.setBackgroundColor(Color.parseColor("#FF00AA00"));
                }
            }
        });

        // INVISIBLE hides the toggle but keeps its space, so system rows stay aligned with the
        // others.
        if (track.partKind.equals("system")) {
            toggleButton.setVisibility(INVISIBLE);
        }



    }



    /**
     * The context field is assigned after buildView runs, so it is still null during buildView,
     * which uses its parameter instead.
     */
    public TrackRow(Context context, int position, InstrumentTrack track) {
        super(context);
        this.position = position;
        this.track = track;
        buildView(context);
        this.context = context;
    }

}
