/*
 * Root model that a capture request parses into: an optional ver attribute, a required Opts, and
 * optional Demo and CustOpts. The getters return the parsed parts directly, so getPidDemoOption
 * and getCustomOption may return null.
 */
package com.dralavan.rdservice.nsandroid.models;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Simple XML model of the PID_OPTIONS request: Opts, and optional Demo and CustOpts.
 */
@Root(name = "PidOptions")
public class PidOptions {

    @Attribute(required = false)
    private String ver;

    /**
     * Required: PidOptions without Opts fails to parse rather than yielding a null pidOption.
     */
    @Element(name = "Opts")
    private PidOption pidOption;

    @Element(name = "Demo", required = false)
    private PidDemoOptionInfo pidDemoOption;

    @Element(name = "CustOpts", required = false)
    private PidCustomOption customOption;

    /**
     * Used by the parser; the four-argument constructor builds one in code.
     */
    public PidOptions() {
    }

    public PidOptions(String ver, PidOption pidOption, PidDemoOptionInfo pidDemoOption, PidCustomOption customOption) {
        this.ver = ver;
        this.pidOption = pidOption;
        this.pidDemoOption = pidDemoOption;
        this.customOption = customOption;
    }

    public String getVer() {
        return ver;
    }

    public PidOption getPidOption() {
        return pidOption;
    }

    public PidDemoOptionInfo getPidDemoOption() {
        return pidDemoOption;
    }

    public PidCustomOption getCustomOption() {
        return customOption;
    }
}
