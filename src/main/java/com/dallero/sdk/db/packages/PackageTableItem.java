/*
 * Holds one row of TABLE_PACKAGE_INSTALLED as PackagesModel maps it: toContentValues reads the
 * getters to write a row, and readItem fills the package-private fields straight from a cursor.
 * The int flags hold 0 or 1, and PackagesModel's queries select rows by them; for example, a row
 * counts as pending while installed is 1 and install-sent is 0.
 */
package com.dallero.sdk.db.packages;

import com.dallero.sdk.db.BaseItem;

/**
 * <h1>Row of the installed packages table</h1>
 */
public class PackageTableItem extends BaseItem {

    /**
     * Filled only from KEY_ID by readItem, since there is no setter, and never written by
     * toContentValues, so a new item keeps 0 until it is read back.
     */
    int itemId;
    int advId;
    int multimediaId;
    /**
     * Integer kept in KEY_DATE; deleteExpired subtracts it from the number it is given.
     */
    int date;
    String packageName;
    String token;
    String adUnitId;
    int isInstalled;
    int isRemoved;
    int isRemoveSent;
    /**
     * Install-sent flag kept in KEY_IS_INSTALL_SENT, reached through setInstallSent and
     * getInstallSent rather than through a name that matches the field.
     */
    int isSent;
    int bid;
    /**
     * The text must use the "dd/M/yyyy HH:mm:ss" pattern, or cleanupItems cannot parse it.
     */
    String createdAt;
    /**
     * Has no setter, so outside this package it only gets a value from readItem; toContentValues
     * still writes it, which stores 0 for a new item.
     */
    int prizeEnable;

    public int getItemId() {
        return itemId;
    }

    public void setMultimediaId(int multimediaId) {
        this.multimediaId = multimediaId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setAdvId(int advId) {
        this.advId = advId;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public int getMultimediaId() {
        return multimediaId;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getAdvId() {
        return advId;
    }

    public void setInstalled(int installed) {
        isInstalled = installed;
    }

    public void setAdUnitId(String unitName) {
        this.adUnitId = unitName;
    }

    public int getPrizeEnable() {
        return prizeEnable;
    }

    public void setInstallSent(int isSent) {
        this.isSent = isSent;
    }

    public int getDate() {
        return date;
    }

    public void setRemoved(int isRemoved) {
        this.isRemoved = isRemoved;
    }

    public int getInstalled() {
        return isInstalled;
    }

    public void setRemoveSent(int removeSent) {
        isRemoveSent = removeSent;
    }

    public int getInstallSent() {
        return isSent;
    }

    public void setBid(int bid) {
        this.bid = bid;
    }

    public int getRemoved() {
        return isRemoved;
    }

    public int getRemoveSent() {
        return isRemoveSent;
    }

    public int getBid() {
        return bid;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getToken() {
        return token;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public String toString() {
        return "PackageTableItem{" +
                "id=" + itemId +
                ", packageName='" + packageName + '\'' +
                ", created_at='" + createdAt + '\'' +
                ", token='" + token + '\'' +
                ", adUnitId='" + adUnitId + '\'' +
                ", advId=" + advId +
                ", multimediaId=" + multimediaId +
                ", prizeEnable=" + prizeEnable +
                ", date=" + date +
                ", bid=" + bid +
                ", isSent=" + isSent +
                ", isInstalled=" + isInstalled +
                ", isRemoved=" + isRemoved +
                ", isRemoveSent=" + isRemoveSent +
                '}';
    }
}
