package com.minevan.songengineerlite;

/**
 * Ad gate read by AdDialog: the banner is added only once adCounter has reached adThreshold.
 */
public class AdConfig {
    static int adCounter = 0;
    int adThreshold = 0;
}
