/*
 * Holds settings for an ECG probe recording: on/off flags for the high-pass, low-pass and notch
 * filters, a channel count and a duration. Its getters and setters neither validate values nor
 * react to changes.
 */
package ru.caltano.psmobile.BTDevices.ECG;

public class ECGProbeData {

    //включён ли ФВЧ
    private boolean enable_HP_filter;
    //включён ли ФНЧ
    private boolean enable_LP_filter;
    //включён ли режекторный фильтр
    private boolean enable_notch_filter;

    public boolean isEnable_HP_filter() {
        return enable_HP_filter;
    }

    public int getChannelsCount() {
        return channelsCount;
    }

    public void setChannelsCount(int channelsCount) {
        this.channelsCount = channelsCount;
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

    /**
     * Declared after the accessors; until set, channelsCount is 0, duration is 0.0 and every
     * filter flag is false.
     */
    private int channelsCount;
    private double duration;



}
