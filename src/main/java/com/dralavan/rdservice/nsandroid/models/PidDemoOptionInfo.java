/*
 * Read side of Demo: lang as an attribute, and Pi, Pa and Pfa as optional children, each parsed
 * into its own model. Any of the four is null when absent.
 */
package com.dralavan.rdservice.nsandroid.models;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The Demo element of the PID options, written back unchanged into the PID.
 */
@Root(name = "Demo")
public class PidDemoOptionInfo {

    /**
     * Not checked here; CommonUtils.isValidLanguage is the check that accepts only
     * PidProto.Language names.
     */
    @Attribute(required = false)
    private String lang;

    @Element(name = "Pi", required = false)
    private PiDemoOptionInfo piDemoOptionInfo;

    @Element(name = "Pa", required = false)
    private PaDemoOptionInfo paDemoOptionInfo;

    @Element(name = "Pfa", required = false)
    private PfaDemoOptionInfo pfaDemoOptionInfo;

    public String getLang() {
        return lang;
    }

    public PiDemoOptionInfo getPiDemoOptionInfo() {
        return piDemoOptionInfo;
    }

    public PaDemoOptionInfo getPaDemoOptionInfo() {
        return paDemoOptionInfo;
    }

    public PfaDemoOptionInfo getPfaDemoOptionInfo() {
        return pfaDemoOptionInfo;
    }
}
