/*
 * Simple XML mapping of the root "Pid" document: ts and ver are required attributes and wadh is
 * optional. The Pv, Bios and Demo children are each optional, so a document can carry any mix of
 * OTP, biometric and demographic data.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.pid;

import com.dralavan.rdservice.nsandroid.models.PidDemoOptionInfo;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Pid")
public class PidDocument {

    @Attribute
    private String ts;

    @Attribute
    private String ver;

    @Attribute(required = false)
    private String wadh;

    /** <Pv otp='' pin=''/> **/
    @Element(name = "Pv",required = false)
    private OtpData otpDataContainer;

    @Element(name = "Bios",required = false)
    private BiosData biosDataContainer;

    @Element(name = "Demo",required = false)
    private PidDemoOptionInfo pidDemoOptionInfo;


    public PidDocument(){
    }

    /**
     * Values are stored as given, and any optional part passed as null is left out of the XML.
     */
    public PidDocument(String ts, String ver, String wadh, OtpData otpDataContainer, BiosData biosDataContainer, PidDemoOptionInfo pidDemoOptionInfo) {
        this.ts = ts;
        this.ver = ver;
        this.wadh = wadh;
        this.otpDataContainer = otpDataContainer;
        this.biosDataContainer = biosDataContainer;
        this.pidDemoOptionInfo = pidDemoOptionInfo;
    }
}
