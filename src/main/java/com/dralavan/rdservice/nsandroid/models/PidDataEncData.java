/*
 * Write-only Data element: type becomes a required attribute and value the element's text, both
 * set once by the constructor.
 */
package com.dralavan.rdservice.nsandroid.models;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * The Data element: the encrypted PID, with type X for XML or P for protobuf.
 */
@Root(name = "Data")
public class PidDataEncData {

    @Attribute
    private String type;

    @Text
    private String value;

    public PidDataEncData(String type, String value) {
        this.type = type;
        this.value = value;
    }
}
