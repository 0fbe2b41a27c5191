/*
 * Write-only model of the capture answer, built in one step from parts that are already encrypted.
 */
package com.dralavan.rdservice.nsandroid.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The PID_DATA answer: Resp, DeviceInfo, Skey, Hmac and Data.
 */
@Root(name = "PidData")
public class PidData {

    /**
     * All five elements are required, so none of them may be null when this is written.
     */
    @Element(name = "Resp")
    private PidDataResponse response;

    @Element(name = "DeviceInfo")
    private PidDataDeviceInfo deviceInfo;

    @Element(name = "Skey")
    private PidDataSkey skey;

    /**
     * Written as the element's text exactly as passed in.
     */
    @Element(name = "Hmac")
    private String hmac;

    @Element(name = "Data")
    private PidDataEncData data;

    public PidData(PidDataResponse response, PidDataDeviceInfo deviceInfo, PidDataSkey skey, String hmac, PidDataEncData data) {
        this.response = response;
        this.deviceInfo = deviceInfo;
        this.skey = skey;
        this.hmac = hmac;
        this.data = data;
    }
}
