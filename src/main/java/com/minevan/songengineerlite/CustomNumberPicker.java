/*
 * Shrinks the text of the picker's editable field. Each child added through the three overridden
 * addView overloads is checked after the normal add, and an EditText gets a fixed text size. Other
 * children keep their own size.
 */
package com.minevan.songengineerlite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

public class CustomNumberPicker extends NumberPicker {
    int extraCount = 0;
    /**
     * Every addView overload routes the child through applyTextSize after the normal add.
     */
    @Override
    public void addView(View view) {
        super.addView(view);
        applyTextSize(view);
    }

    @Override
    public void addView(View view, int index, ViewGroup.LayoutParams layoutParams) {
        super.addView(view, index, layoutParams);
        applyTextSize(view);
    }

    @Override
    public void addView(View view, ViewGroup.LayoutParams layoutParams) {
        super.addView(view, layoutParams);
        applyTextSize(view);
    }
    /**
     * setTextSize(float) takes scaled pixels, so the field shows 12sp text.
     */
    private void applyTextSize(View v){
        if (v instanceof EditText) {
            ((EditText) v).setTextSize(12.0f);
        }
    }
    /**
     * The only constructor takes an AttributeSet, as used when the picker is inflated from XML.
     */
    public CustomNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
