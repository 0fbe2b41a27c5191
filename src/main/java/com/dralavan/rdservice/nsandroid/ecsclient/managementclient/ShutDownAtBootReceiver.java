/*
 * Accepts a broadcast and does nothing, because onReceive has an empty body.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.managementclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShutDownAtBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
