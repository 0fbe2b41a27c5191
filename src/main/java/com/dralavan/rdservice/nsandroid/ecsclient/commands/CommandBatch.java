/*
 * Gson model of a command batch whose three JSON lists deserialize into these fields; a list
 * missing from the JSON stays null, and receivedEventIds has no getter here.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.commands;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CommandBatch {

    @Expose
    @SerializedName("hostCommands")
    private List<HostCommand> hostCommands = null;

    @Expose
    @SerializedName("receivedEventIds")
    private List<String> receivedEventIds = null;

    @Expose
    @SerializedName("deviceCommands")
    private List<DeviceCommand> deviceCommands = null;

    public List<DeviceCommand> getDeviceCommands() {
        return deviceCommands;
    }

    public List<HostCommand> getHostCommands() {
        return hostCommands;
    }

}
