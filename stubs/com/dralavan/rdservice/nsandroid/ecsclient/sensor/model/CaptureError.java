// Part of the scanner SDK stand-in (the device and its SDK are not to be had here).
package com.dralavan.rdservice.nsandroid.ecsclient.sensor.model;

public enum CaptureError {
    USB_PERMISSION_REQUIRED,
    COMMUNICATION_ERROR,
    REQUEST_TIMED_OUT,
    COMMAND_ABORTED
}
