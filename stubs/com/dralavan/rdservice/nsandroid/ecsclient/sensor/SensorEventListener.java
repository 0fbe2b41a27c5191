// Part of the scanner SDK stand-in (the device and its SDK are not to be had here): the events
// the scanner reports. Each listener overrides the ones it handles.
package com.dralavan.rdservice.nsandroid.ecsclient.sensor;

import com.dralavan.rdservice.nsandroid.ecsclient.sensor.model.CaptureError;
import com.dralavan.rdservice.nsandroid.ecsclient.sensor.model.CaptureProgress;
import com.dralavan.rdservice.nsandroid.ecsclient.sensor.model.RegistrationState;

public interface SensorEventListener {
    default void onFingerProgress(int quality) {}
    default void onTemplateCaptured(byte[] template) {}
    default void onCaptureProgress(CaptureProgress progress) {}
    default void onCaptureError(CaptureError error) {}
    default void onPermissionError(CaptureError error) {}
    default void onAbortError(CaptureError error) {}
    default void onDeviceError(CaptureError error) {}
    default void onRegistrationState(RegistrationState state) {}
    default void onSensorStatus(int status) {}
    default void onDataReceived(byte[] data) {}
    default void onCaptureTimeout(CaptureError error) {}
    default void onCaptureCancelled(CaptureError error) {}
    default void onCaptureAborted(CaptureError error) {}

    /** A failure to talk to the device. */
    default void onError(CaptureError error) {
        onDeviceError(error);
    }
}
