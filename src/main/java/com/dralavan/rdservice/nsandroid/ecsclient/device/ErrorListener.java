/*
 * Single-method listener that receives a plain error message.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.device;

public interface ErrorListener {
    void onErrorMessage(String error);
}
