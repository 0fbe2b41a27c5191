/*
 * Read-only model of the Pi element. Ten optional attributes are named after their fields and
 * filled by the parser through the implicit empty constructor.
 */
package com.dralavan.rdservice.nsandroid.models;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The Pi (personal identity) part of the demographic options.
 */
@Root(name = "Pi")
public class PiDemoOptionInfo {

    /**
     * An attribute absent from the XML stays null, and its getter returns null rather than an
     * empty string.
     */
    @Attribute(required = false)
    private String ms;
    @Attribute(required = false)
    private String mv;
    @Attribute(required = false)
    private String name;
    @Attribute(required = false)
    private String lname;
    @Attribute(required = false)
    private String lmv;
    @Attribute(required = false)
    private String gender;
    /**
     * dob and age are kept as plain text; nothing here parses them or checks one against the
     * other.
     */
    @Attribute(required = false)
    private String dob;
    @Attribute(required = false)
    private String age;
    @Attribute(required = false)
    private String phone;
    @Attribute(required = false)
    private String email;

    public String getMs() {
        return ms;
    }

    public String getMv() {
        return mv;
    }

    public String getName() {
        return name;
    }

    public String getLname() {
        return lname;
    }

    public String getLmv() {
        return lmv;
    }

    public String getGender() {
        return gender;
    }

    public String getDob() {
        return dob;
    }

    public String getAge() {
        return age;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }
}
