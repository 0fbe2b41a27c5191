/*
 * Write-only model of Resp. All ten attributes are optional, so one class covers an error answer
 * carrying only errCode and errInfo as well as a full answer with counts and score.
 */
package com.dralavan.rdservice.nsandroid.models;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The Resp element. A null value leaves its attribute out.
 */
@Root(name = "Resp")
public class PidDataResponse {

    @Attribute(required = false)
    private String errCode;
    @Attribute(required = false)
    private String errInfo;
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
    private String nmPoints;
    @Attribute(required = false)
    private String qScore;

    /**
     * Ten String parameters in a row: swapping two of them compiles. The counts and the score are
     * text, not numbers, and nothing here checks them.
     */
    public PidDataResponse(String errCode, String errInfo, String fCount, String fType, String iCount, String iType,
                           String pCount, String pType, String nmPoints, String qScore) {
        this.errCode = errCode;
        this.errInfo = errInfo;
        this.fCount = fCount;
        this.fType = fType;
        this.iCount = iCount;
        this.iType = iType;
        this.pCount = pCount;
        this.pType = pType;
        this.nmPoints = nmPoints;
        this.qScore = qScore;
    }
}
