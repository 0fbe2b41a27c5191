/*
 * Takes a broadcast carrying an "OTP" extra, saves it in SessionPreferences, clears the OTP-mode
 * flag and restarts ManagementClientActivity with the same extras.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dralavan.rdservice.nsandroid.ecsclient.managementclient.ManagementClientActivity;
import com.dralavan.rdservice.nsandroid.ecsclient.settings.SessionPreferences;

public class OtpCommunicationReceiver extends BroadcastReceiver {
    private SessionPreferences store;

    public OtpCommunicationReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        store = new SessionPreferences(context);

        if (intent != null) {

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String otpData = bundle.getString("OTP", "");
                // A missing or empty "OTP" extra stores nothing and starts no activity.
                if (!otpData.isEmpty()) {
                    // Stored before the activity starts, so the relaunched activity can read it
                    // from preferences as well as from its extras.
                    store.setOtpData(otpData);
                    store.setActivityInOtpMode(false);
                    Intent otpIntent = new Intent(context, ManagementClientActivity.class);
                    otpIntent.putExtras(bundle);
                    // NEW_TASK is needed to start an activity from a receiver context; with
                    // CLEAR_TASK it wipes the existing task so a fresh instance becomes its root.
                    otpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(otpIntent);
                }
            }
        }
    }
}
