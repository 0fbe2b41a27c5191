// Part of the scanner SDK stand-in (the device and its SDK are not to be had here).
package com.dralavan.rdservice.nsandroid.ecsclient.sensor.model;

public enum CaptureProgress {
    FINGER_CAPTURED
}
