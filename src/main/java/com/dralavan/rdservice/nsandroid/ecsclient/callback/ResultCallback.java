/*
 * Callback that receives device details on success, or an error text with its code.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.callback;

import com.dralavan.rdservice.nsandroid.ecsclient.pid.DeviceDetails;

public interface ResultCallback {
    void onResult(DeviceDetails deviceDetails);

    void onError(String error, String errorCode);
}
