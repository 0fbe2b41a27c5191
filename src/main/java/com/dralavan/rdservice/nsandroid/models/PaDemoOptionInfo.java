/*
 * Read-only Simple XML model of the Pa element. Every field is an optional attribute that the
 * parser fills through the implicit empty constructor. Each getter returns its field unchanged.
 */
package com.dralavan.rdservice.nsandroid.models;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The Pa (address) part of the demographic options.
 */
@Root(name = "Pa")
public class PaDemoOptionInfo {

    /**
     * The field names double as attribute names because no annotation gives a name, so renaming a
     * field changes which attribute it reads.
     */
    @Attribute(required = false)
    private String ms;
    @Attribute(required = false)
    private String co;
    @Attribute(required = false)
    private String house;
    @Attribute(required = false)
    private String street;
    @Attribute(required = false)
    private String lm;
    /**
     * An absent attribute stays null, and its getter returns null, not the text "null" that
     * PidOption's getters give.
     */
    @Attribute(required = false)
    private String loc;
    @Attribute(required = false)
    private String vtc;
    @Attribute(required = false)
    private String subdist;
    @Attribute(required = false)
    private String dist;
    @Attribute(required = false)
    private String state;
    @Attribute(required = false)
    private String country;
    @Attribute(required = false)
    private String pc;
    @Attribute(required = false)
    private String po;

    public String getMs() {
        return ms;
    }

    public String getCo() {
        return co;
    }

    public String getHouse() {
        return house;
    }

    public String getStreet() {
        return street;
    }

    public String getLm() {
        return lm;
    }

    public String getLoc() {
        return loc;
    }

    public String getVtc() {
        return vtc;
    }

    public String getSubdist() {
        return subdist;
    }

    public String getDist() {
        return dist;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public String getPc() {
        return pc;
    }

    public String getPo() {
        return po;
    }
}
