/*
 * Reads the Param children that sit directly under CustOpts into a list. Because the list is
 * optional, a CustOpts without Params still parses.
 */
package com.dralavan.rdservice.nsandroid.models;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The CustOpts element: a list of Param name/value pairs.
 */
@Root(name = "CustOpts")
public class PidCustomOption {

    /**
     * The getter hands back this parsed list itself.
     */
    @ElementList(inline = true, entry = "Param", required = false)
    private List<CustomOptionParam> customOptionParamList;

    public List<CustomOptionParam> getCustomOptionParamList() {
        return customOptionParamList;
    }
}
