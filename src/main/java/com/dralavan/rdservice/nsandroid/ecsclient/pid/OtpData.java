/*
 * Simple XML mapping of the Pv element; both attributes are optional, so a null otp or pin is left
 * out of the written element.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.pid;

import org.simpleframework.xml.Attribute;

public class OtpData {

    @Attribute(
            required = false)
    private String otp;

    @Attribute(
            required = false)
    private String pin;

    public OtpData(){}

    public OtpData(String otp, String pin) {
        this.otp = otp;
        this.pin = pin;
    }

    public String getOtp() {
        return otp;
    }

}
