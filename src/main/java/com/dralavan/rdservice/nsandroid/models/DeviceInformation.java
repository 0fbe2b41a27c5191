/*
 * Simple XML writes this model but does not read it: the six ids become attributes of DeviceInfo
 * and additionalInfo a child element. There is no empty constructor or getter.
 */
package com.dralavan.rdservice.nsandroid.models;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The DeviceInfo element: provider, service and model ids, device code and device certificate.
 */
@Root(name = "DeviceInfo")
public class DeviceInformation {

    /**
     * These six attributes are required, so writing with any of them null makes Simple XML fail
     * instead of leaving the attribute out.
     */
    @Attribute
    private String dpId;
    @Attribute
    private String rdsId;
    @Attribute
    private String rdsVer;
    @Attribute
    private String dc;
    @Attribute
    private String mi;
    @Attribute
    private String mc;

    /**
     * Optional, so a null AdditionalInfo just leaves the element out.
     */
    @Element(name = "additional_info", required = false)
    private AdditionalInfo additionalInfo;

    public DeviceInformation(String dpId, String rdsId, String rdsVer, String dc, String mi, String mc, AdditionalInfo additionalInfo) {
        this.dpId = dpId;
        this.rdsId = rdsId;
        this.rdsVer = rdsVer;
        this.dc = dc;
        this.mi = mi;
        this.mc = mc;
        this.additionalInfo = additionalInfo;
    }
}
