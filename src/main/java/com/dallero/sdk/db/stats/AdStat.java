/*
 * Carries one TABLE_AD_STAT row between AdStatModel and its callers: toContentValues reads the
 * getters to build a row, and readStat fills a new instance through the setters. The view and
 * action counters start at 0, so an object built for insert stores zeros for any that are not set.
 * statId only has meaning once a row exists.
 */
package com.dallero.sdk.db.stats;

import com.dallero.sdk.db.BaseItem;

/**
 * <h1>Ad stat table row</h1>
 */
public class AdStat extends BaseItem {
    /**
     * Row id from KEY_ID, kept as long like the id AdStatModel.insert returns; toContentValues
     * does not write it.
     */
    private long statId;
    private String unitCode;
    private int advId;
    private int multimediaId;
    private int bid;
    /**
     * Reached through setTestMode and getTestMode and stored in KEY_IS_TEST_MODE.
     */
    private int isTestMode;
    private int positionViewed = 0;
    private int viewPercent = 0;
    private int actionCode = 0;
    private int adClosed = 0;
    private int adMuted = 0;
    /**
     * Stored in KEY_STOP_NUMBER; incrementStopCount raises the column in the database, so an
     * instance read earlier keeps the older count.
     */
    private int stopCount = 0;
    private int videoQuality;
    private String adToken;
    /**
     * Text kept as given and written to KEY_DATE with no format applied, unlike the int date of
     * PackageTableItem.
     */
    private String date;


    public int getStopCount() {
        return stopCount;
    }

    public void setStopCount(int stopCount) {
        this.stopCount = stopCount;
    }

    public void setStatId(long statId) {
        this.statId = statId;
    }

    public void setUnitCode(String unitCode) {
        this.unitCode = unitCode;
    }

    public long getStatId() {
        return statId;
    }

    public void setAdToken(String adToken) {
        this.adToken = adToken;
    }

    public void setAdvId(int advId) {
        this.advId = advId;
    }

    public String getUnitCode() {
        return unitCode;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setMultimediaId(int multimediaId) {
        this.multimediaId = multimediaId;
    }

    public int getAdvId() {
        return advId;
    }

    public void setViewPercent(int viewPercent) {
        this.viewPercent = viewPercent;
    }

    public int getMultimediaId() {
        return multimediaId;
    }

    public void setPositionViewed(int positionViewed) {
        this.positionViewed = positionViewed;
    }

    public int getViewPercent() {
        return viewPercent;
    }

    public void setActionCode(int actionCode) {
        this.actionCode = actionCode;
    }

    public int getPositionViewed() {
        return positionViewed;
    }

    public void setAdMuted(int adMuted) {
        this.adMuted = adMuted;
    }

    public int getActionCode() {
        return actionCode;
    }

    public void setAdClosed(int adClosed) {
        this.adClosed = adClosed;
    }

    public int getAdMuted() {
        return adMuted;
    }

    public void setTestMode(int isTestMode) {
        this.isTestMode = isTestMode;
    }

    public int getAdClosed() {
        return adClosed;
    }

    public void setBid(int bid) {
        this.bid = bid;
    }

    public int getTestMode() {
        return isTestMode;
    }

    public void setVideoQuality(int videoQuality) {
        this.videoQuality = videoQuality;
    }

    public int getBid() {
        return bid;
    }

    public String getAdToken() {
        return adToken;
    }

    public String getDate() {

        return date;
    }

    public int getVideoQuality() {
        return videoQuality;
    }

    @Override
    public String toString() {
        // The label says StatItems and the key quality holds videoQuality, so log text does not
        // match the class and field names.
        return "StatItems{" +
                "id=" + statId +
                ", unitCode='" + unitCode + '\'' +
                ", advId=" + advId +
                ", multimediaId=" + multimediaId +
                ", bid=" + bid +
                ", isTestMode=" + isTestMode +
                ", positionViewed=" + positionViewed +
                ", viewPercent=" + viewPercent +
                ", actionCode=" + actionCode +
                ", adClosed=" + adClosed +
                ", adMuted=" + adMuted +
                ", stopCount=" + stopCount +
                ", quality=" + videoQuality +
                ", adToken='" + adToken + '\'' +
                ", date='" + date + '\'' +
                '}';
    }
}
