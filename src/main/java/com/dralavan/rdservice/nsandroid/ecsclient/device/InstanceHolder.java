/*
 * Process-wide singleton that holds one ActivityService built from the first Activity passed in.
 * Later calls return that same instance and ignore their Activity argument.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.device;

import android.app.Activity;

import com.support.service.ActivityService;

public class InstanceHolder {

    private static InstanceHolder instance;

    private ActivityService service;

    public static final synchronized InstanceHolder getInstance(Activity activity) {
        if (instance == null) {
            instance = new InstanceHolder();
            instance.service = new ActivityService(activity);
        }
        return instance;
    }
}
