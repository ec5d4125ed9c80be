/*
 * Holds one track's settings in package-visible fields, along with the MainActivity that owns it.
 */
package com.minevan.songengineerlite;

import android.content.Context;

public class TrackInfo {
    MainActivity activity;
    String name;
    String scaleRoot;
    String scaleType;
    int length;
    boolean enabled;
    int selectedIndex=-1;
    int position = 0;
    String notes = "";
    boolean muted = false;
    String label = "";
    String key = "";
    String scale = "";

    String collapseDoubleSpaces(String s){
        // Each of the ten passes halves every run of spaces, rounding up. Runs of up to 1024
        // become one space, and 1025 spaces end as two.
        for(int i=0; i<10; i++){
            s = s.replace("  ", " ");
        }
        return s;
    }
    public TrackInfo(String name, String scaleRoot, String scaleType, int length, boolean enabled, Context mContext){
        this.name = name;
        this.scaleRoot = scaleRoot;
        this.scaleType = scaleType;
        this.length = length;
        this.enabled = enabled;
        // The cast throws ClassCastException unless mContext is a MainActivity.
        this.activity = (MainActivity) mContext;
    }
}
