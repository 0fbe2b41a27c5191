/*
 * On each alarm broadcast, clears the stored sync flag and, unless the fingerprint device is
 * marked busy, opens ManagementClientActivity with Telemetry set to true.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.managementclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dralavan.rdservice.nsandroid.ecsclient.settings.SessionPreferences;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		(new SessionPreferences(context)).setSyncMc(false);
		if(!(new SessionPreferences(context)).isFingerDeviceBusy()){
			Intent i = new Intent(context, ManagementClientActivity.class);
			i.putExtra("Telemetry", true);
			// NEW_TASK is required to start an activity from a receiver context, and together with
			// CLEAR_TASK it drops any existing task first.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(i);
		}
	}

}
