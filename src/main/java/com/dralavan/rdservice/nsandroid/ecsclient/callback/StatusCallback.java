/*
 * Receives a device custom id with its encrypted PID data on success, or an error text with its
 * code.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.callback;

import com.dralavan.rdservice.nsandroid.ecsclient.pid.EncryptedPidData;

public interface StatusCallback {
    void onDeviceInfo(String deviceCustomId, EncryptedPidData encryptedPidData);

    void onError(String error, String errorCode);
}
