/*
 * Holds three on/off filter flags, a channel count and a duration, each read and written through
 * its own accessor with no validation or derived values, so any number, including zero or
 * negative, is stored exactly as passed.
 */
package ru.caltano.psmobile;

public class ECGProbeData {

    /**
     * All three flags default to false, so every filter reads as off until its setter is called.
     */
    private boolean enable_HP_filter;
    private boolean enable_LP_filter;
    private boolean enable_notch_filter;
    /**
     * Stays 0 until setChannelsCount runs; no range is enforced.
     */
    private int channelsCount;
    private double duration;

    public boolean isEnable_HP_filter() {
        return enable_HP_filter;
    }

    public int getChannelsCount() {
        return channelsCount;
    }

    public void setChannelsCount(int cnt) {
        channelsCount = cnt;
    }

    public void setEnable_HP_filter(boolean enable_HP_filter) {
        this.enable_HP_filter = enable_HP_filter;
    }

    public boolean isEnable_LP_filter() {
        return enable_LP_filter;
    }

    public void setEnable_LP_filter(boolean enable_LP_filter) {
        this.enable_LP_filter = enable_LP_filter;
    }

    public boolean isEnable_notch_filter() {
        return enable_notch_filter;
    }

    public void setEnable_notch_filter(boolean enable_notch_filter) {
        this.enable_notch_filter = enable_notch_filter;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }
}
