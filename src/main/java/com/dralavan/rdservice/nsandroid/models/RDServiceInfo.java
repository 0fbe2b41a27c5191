/*
 * Write-only model of RDService: required status and info attributes, followed by each
 * InterfaceInfo written directly inside as an Interface element.
 */
package com.dralavan.rdservice.nsandroid.models;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The RD_SERVICE_INFO answer: status, info and the interfaces the service offers.
 */
@Root(name = "RDService")
public class RDServiceInfo {

    @Attribute
    private String status;

    @Attribute
    private String info;

    /**
     * Required, so the list must not be null when this is written.
     */
    @ElementList(inline = true, entry = "Interface")
    private List<InterfaceInfo> interfaces;

    public RDServiceInfo(String status, String info, List<InterfaceInfo> interfaces) {
        this.status = status;
        this.info = info;
        this.interfaces = interfaces;
    }
}
