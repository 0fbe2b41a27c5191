/*
 * Read-only model of the Pfa element. Its five optional attributes are named after their fields,
 * and each one is left null when absent.
 */
package com.dralavan.rdservice.nsandroid.models;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The Pfa (full address) part of the demographic options.
 */
@Root(name = "Pfa")
public class PfaDemoOptionInfo {

    /**
     * Simple XML fills these through the implicit empty constructor; the getters return them as
     * is.
     */
    @Attribute(required = false)
    private String ms;
    @Attribute(required = false)
    private String mv;
    @Attribute(required = false)
    private String av;
    @Attribute(required = false)
    private String lmv;
    @Attribute(required = false)
    private String lav;

    public String getMs() {
        return ms;
    }

    public String getMv() {
        return mv;
    }

    public String getAv() {
        return av;
    }

    public String getLmv() {
        return lmv;
    }

    public String getLav() {
        return lav;
    }
}
