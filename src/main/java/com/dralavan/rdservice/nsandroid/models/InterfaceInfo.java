/*
 * Write-only model of one Interface element, whose required id and path attributes are set only
 * through the constructor.
 */
package com.dralavan.rdservice.nsandroid.models;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * One Interface element: its id and the intent action that serves it.
 */
@Root(name = "Interface")
public class InterfaceInfo {

    @Attribute
    private String id;

    @Attribute
    private String path;

    public InterfaceInfo(String id, String path) {
        this.id = id;
        this.path = path;
    }
}
