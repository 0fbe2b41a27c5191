/*
 * Simple XML mapping of the biometric group: dih is an attribute, and the inline list writes each
 * BioData as a "Bio" child directly, with no wrapping list element.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.pid;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class BiosData {

    @Attribute
    private String dih;

    @ElementList(inline = true,entry = "Bio")
    private List<BioData> bioDataContainerList;

    public BiosData(){}

    public BiosData(String dih, List<BioData> bioDataContainerList) {
        this.dih = dih;
        this.bioDataContainerList = bioDataContainerList;
    }
}
