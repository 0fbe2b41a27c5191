/*
 * Simple XML writes each list entry directly inside additional_info as a Param element, with no
 * wrapping list element around them.
 */
package com.dralavan.rdservice.nsandroid.models;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The additional_info element of the device info: a list of Param elements.
 */
@Root(name = "additional_info")
public class AdditionalInfo {

    @ElementList(inline = true, entry = "Param")
    private List<CustomOptionParam> params;

    public AdditionalInfo(List<CustomOptionParam> params) {
        this.params = params;
    }
}
