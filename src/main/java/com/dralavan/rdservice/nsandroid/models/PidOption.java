/*
 * Read model of the Opts element, with every attribute optional. Twelve getters pass their field
 * through String.valueOf, while getEnv returns its field raw. The empty constructor serves Simple
 * XML when reading, and the full one serves code that builds options directly.
 */
package com.dralavan.rdservice.nsandroid.models;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The Opts element. Every getter but getEnv returns the text "null" for an absent attribute, which
 * FingerCaptureActivity tells apart from an empty one.
 */
@Root(name = "Opts")
public class PidOption {

    @Attribute(required = false)
    private String fCount;
    @Attribute(required = false)
    private String fType;
    @Attribute(required = false)
    private String iCount;
    @Attribute(required = false)
    private String iType;
    @Attribute(required = false)
    private String pCount;
    @Attribute(required = false)
    private String pType;
    @Attribute(required = false)
    private String format;
    @Attribute(required = false)
    private String pidVer;
    @Attribute(required = false)
    private String timeout;
    @Attribute(required = false)
    private String otp;
    @Attribute(required = false)
    private String wadh;
    /**
     * env is the only field whose getter can return null, so callers of getEnv must check for it.
     */
    @Attribute(required = false)
    private String env;
    @Attribute(required = false)
    private String posh;

    public PidOption() {
    }

    /**
     * Thirteen String parameters in field order; swapping two of them still compiles.
     */
    public PidOption(String fCount, String fType, String iCount, String iType, String pCount, String pType, String format,
                     String pidVer, String timeout, String otp, String wadh, String env, String posh) {
        this.fCount = fCount;
        this.fType = fType;
        this.iCount = iCount;
        this.iType = iType;
        this.pCount = pCount;
        this.pType = pType;
        this.format = format;
        this.pidVer = pidVer;
        this.timeout = timeout;
        this.otp = otp;
        this.wadh = wadh;
        this.env = env;
        this.posh = posh;
    }

    public String getfCount() {
        // String.valueOf(Object) turns null into the four-character text "null". An attribute
        // written as fCount="" comes back as "" instead, which is how an absent value and an empty
        // one stay apart.
        return String.valueOf(fCount);
    }

    public String getfType() {
        return String.valueOf(fType);
    }

    public String getiCount() {
        return String.valueOf(iCount);
    }

    public String getiType() {
        return String.valueOf(iType);
    }

    public String getpCount() {
        return String.valueOf(pCount);
    }

    public String getpType() {
        return String.valueOf(pType);
    }

    public String getFormat() {
        return String.valueOf(format);
    }

    public String getPidVer() {
        return String.valueOf(pidVer);
    }

    public String getTimeout() {
        return String.valueOf(timeout);
    }

    public String getOtp() {
        return String.valueOf(otp);
    }

    public String getWadh() {
        return String.valueOf(wadh);
    }

    public String getEnv() {
        return env;
    }

    public String getPosh() {
        return String.valueOf(posh);
    }
}
