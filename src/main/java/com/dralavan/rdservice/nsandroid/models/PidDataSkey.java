/*
 * Write-only Skey element: the wrapped session key as text plus a required ci attribute, such as
 * the yyyyMMdd label from PidCipherStream.
 */
package com.dralavan.rdservice.nsandroid.models;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * The Skey element: the wrapped session key, with the certificate identifier as ci.
 */
@Root(name = "Skey")
public class PidDataSkey {

    @Attribute
    private String ci;

    @Text
    private String value;

    public PidDataSkey(String ci, String value) {
        this.ci = ci;
        this.value = value;
    }
}
