/*
 * Gson model of one command aimed at a device: each field maps to the JSON key of the same name
 * and is read through a getter, with no setters.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.commands;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceCommand {

    /**
     * deviceCode and modelId are the only fields that HostCommand lacks.
     */
    @Expose
    @SerializedName("deviceCode")
    private String deviceCode;
    @Expose
    @SerializedName("modelId")
    private String modelId;
    @Expose
    @SerializedName("command")
    private String command;
    @Expose
    @SerializedName("commandId")
    private String commandId;
    /**
     * priority and timestamp are boxed, so an absent JSON key leaves them null, and unboxing the
     * getter's result would then throw a NullPointerException.
     */
    @Expose
    @SerializedName("priority")
    private Integer priority;
    @Expose
    @SerializedName("timestamp")
    private Long timestamp;
    @Expose
    @SerializedName("commandData")
    private String commandData;
    @Expose
    @SerializedName("signature")
    private String signature;

    public String getCommand() {
        return command;
    }

    public String getCommandData() {
        return commandData;
    }

    public String getCommandId() {
        return commandId;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public String getModelId() {
        return modelId;
    }

    public Integer getPriority() {
        return priority;
    }

    public String getSignature() {
        return signature;
    }

    public Long getTimestamp() {
        return timestamp;
    }

}
