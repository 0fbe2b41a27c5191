// Stand-in for com.support.service.ActivityService, a library not served here. The app only
// builds it from its first activity, so it only keeps that activity.
package com.support.service;

import android.app.Activity;

public class ActivityService {

    private final Activity activity;

    public ActivityService(Activity activity) {
        this.activity = activity;
    }
}
