/*
 * On a boot broadcast, starts ManagementClientService if it is not already running, clears the
 * sync flag and opens ManagementClientActivity with Telemetry set to true.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.managementclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dralavan.rdservice.nsandroid.ecsclient.settings.DeviceUtils;
import com.dralavan.rdservice.nsandroid.ecsclient.settings.SessionPreferences;

public class StartAtBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		//check service is running or not
		DeviceUtils.ensureServiceRunning(context, false);
		(new SessionPreferences(context)).setSyncMc(false);
		// Unlike AlarmReceiver, this launch does not check whether the fingerprint device is busy,
		// and it sets only NEW_TASK.
		Intent i = new Intent(context, ManagementClientActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("Telemetry", true);
		context.startActivity(i);
	}
}
