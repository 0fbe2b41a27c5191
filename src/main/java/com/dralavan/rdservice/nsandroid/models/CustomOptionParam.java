/*
 * Maps one Param element to a name/value pair. The empty constructor lets Simple XML build
 * instances when reading, and the two-argument one is for writing.
 */
package com.dralavan.rdservice.nsandroid.models;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * One Param element with a name and a value.
 */
@Root(name = "Param")
public class CustomOptionParam {

    /**
     * Both attributes are optional, so a Param without one reads with that field null, and writes
     * without it when it is null.
     */
    @Attribute(name = "name", required = false)
    private String paramName;

    @Attribute(name = "value", required = false)
    private String paramValue;

    public CustomOptionParam() {
    }

    public CustomOptionParam(String paramName, String paramValue) {
        this.paramName = paramName;
        this.paramValue = paramValue;
    }

    public String getParamName() {
        return paramName;
    }

    public String getParamValue() {
        return paramValue;
    }
}
