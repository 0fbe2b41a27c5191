/*
 * Gson model of one host-level command, with the same JSON keys as DeviceCommand except deviceCode
 * and modelId; its fields are filled only by deserialization and read through getters.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.commands;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HostCommand {

    @Expose
    @SerializedName("command")
    private String command;
    @Expose
    @SerializedName("commandId")
    private String commandId;
    /**
     * These are boxed types, so a missing key leaves null; check for null before unboxing priority
     * or timestamp.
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
