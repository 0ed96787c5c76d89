package rogo.iot.module.rogocore.sdk.entity;

import rogo.iot.module.platform.dao.DaoPrimary;

/**
 * Sensor log row keyed by devId and sortId. An index row has sortId = (elm, attr) and the
 * pointers cp/pp; a data row has an 8-byte id as sortId and the samples in data.
 */
public class IoTLogSensor {
    @DaoPrimary
    private String devId;
    @DaoPrimary
    private long sortId;
    private int elm;
    private int attr;
    private int cp;
    private int pp;
    private int year;
    private int day;
    private int[] data;

    public IoTLogSensor() {
    }

    public IoTLogSensor(String devId, long sortId) {
        this.devId = devId;
        this.sortId = sortId;
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public long getSortId() {
        return sortId;
    }

    public void setSortId(long sortId) {
        this.sortId = sortId;
    }

    public int getElm() {
        return elm;
    }

    public void setElm(int elm) {
        this.elm = elm;
    }

    public int getAttr() {
        return attr;
    }

    public void setAttr(int attr) {
        this.attr = attr;
    }

    public int getCp() {
        return cp;
    }

    public void setCp(int cp) {
        this.cp = cp;
    }

    public int getPp() {
        return pp;
    }

    public void setPp(int pp) {
        this.pp = pp;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int[] getData() {
        return data;
    }

    public void setData(int[] data) {
        this.data = data;
    }
}
