/*
 * Started service whose only work is scheduling a repeating wake-up alarm that broadcasts to
 * AlarmReceiver at the interval stored in SessionPreferences. Every start reschedules the alarm.
 * START_STICKY has the system recreate the service after it is killed, and onDestroy starts it
 * again.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.managementclient;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dralavan.rdservice.nsandroid.ecsclient.settings.SessionPreferences;

import java.util.Date;

public class ManagementClientService extends Service {

	private void scheduleRepeatingAlarm() {
		long timer =   (new SessionPreferences(this)).getAlarmTime();
		Intent intent = new Intent(this, AlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				this,
				2,
				intent,
				0
				);

		AlarmManager alarmManager = (AlarmManager) this
				.getSystemService(Context.ALARM_SERVICE);
		// The first alarm fires one interval from now and later ones repeat at that interval.
		// Reusing the same PendingIntent (request code 2) replaces any earlier alarm, so each
		// start pushes the next fire back by a full interval.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, new Date()
				.getTime()
				+ timer, timer, pendingIntent);
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		startService(new Intent(this, ManagementClientService.class));
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		scheduleRepeatingAlarm();
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
}
