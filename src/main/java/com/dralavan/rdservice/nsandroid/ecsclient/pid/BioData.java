/*
 * Simple XML mapping of one biometric record: type, posh and bs are written as attributes and
 * biometric as the element text; the attributes keep Simple's default of being required.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.pid;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

public class BioData {

    @Attribute
    private String type;

    @Attribute(name = "posh")
    private String posh;

    @Attribute
    private String bs;

    @Text
    private String biometric;

    public BioData(){}

    public BioData(String type, String posh, String bs, String biometric) {
        this.type = type;
        this.posh = posh;
        this.bs = bs;
        this.biometric = biometric;
    }
}
