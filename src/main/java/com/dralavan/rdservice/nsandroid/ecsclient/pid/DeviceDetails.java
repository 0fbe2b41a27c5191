/*
 * Holds one device's identity values, set once in the constructor and only read back through
 * getters. Nothing is validated, so any value may be null.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.pid;

/**
 * The device-info values of one registered device, in the order PidRequestBuilder.buildDeviceInfo
 * passes them.
 */
public class DeviceDetails {

    private String dpId;
    private String rdsId;
    private String rdsVer;
    private String dc;
    private String mi;
    private String mc;
    private String serialNumber;

    /**
     * All seven parameters are Strings, so swapping two of them still compiles and silently mixes
     * up the values.
     */
    public DeviceDetails(String dpId, String rdsId, String rdsVer, String dc, String mi, String mc, String serialNumber) {
        this.dpId = dpId;
        this.rdsId = rdsId;
        this.rdsVer = rdsVer;
        this.dc = dc;
        this.mi = mi;
        this.mc = mc;
        this.serialNumber = serialNumber;
    }

    public String getDpId() {
        return dpId;
    }

    public String getRdsId() {
        return rdsId;
    }

    public String getRdsVer() {
        return rdsVer;
    }

    public String getDc() {
        return dc;
    }

    public String getMi() {
        return mi;
    }

    public String getMc() {
        return mc;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
