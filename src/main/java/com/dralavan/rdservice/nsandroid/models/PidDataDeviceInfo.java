/*
 * Passes all seven values straight to DeviceInformation. Inside PidData, the element name comes
 * from the DeviceInfo name on PidData's field.
 */
package com.dralavan.rdservice.nsandroid.models;

/**
 * The DeviceInfo element inside PID_DATA; the same element as DEVICE_INFO.
 */
public class PidDataDeviceInfo extends DeviceInformation {

    public PidDataDeviceInfo(String dpId, String rdsId, String rdsVer, String dc, String mi, String mc, AdditionalInfo additionalInfo) {
        super(dpId, rdsId, rdsVer, dc, mi, mc, additionalInfo);
    }
}
