/*
 * Static helpers that map an environment code to a server host, post a notification, report
 * whether the platform is at or below API 18, start ManagementClientService when it is not
 * running, and convert hex text to bytes. The boot receiver calls ensureServiceRunning to bring
 * the service up before it opens the activity.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.settings;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.dralavan.rdservice.nsandroid.R;
import com.dralavan.rdservice.nsandroid.ecsclient.managementclient.ManagementClientService;

public class DeviceUtils {
	/**
	 * Matching ignores case, so "pp" gives the pre host. Any other code, including an empty one,
	 * falls back to the same host that "P" selects. A null code throws NullPointerException.
	 */
	public static String getServerHost(String rdsServiceEnv) {
		if (rdsServiceEnv.equalsIgnoreCase("P"))
			return "rdm.vendor.example/";
		else if (rdsServiceEnv.equalsIgnoreCase("PP"))
			return "pre-rdm.vendor.example/";
		else if (rdsServiceEnv.equalsIgnoreCase("S"))
			return "stage-rdm.vendor.example/";
		else
			return "rdm.vendor.example/";

	}

	public static void showNotification(Context context, int notificationId, String title, String text, String playStoreLink){
		final NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(context);
		// A non-empty playStoreLink only decides whether a tap action is attached. The tap then
		// opens the fixed store link below, not the value that was passed.
		if(!playStoreLink.isEmpty()) {
			String link = "https://play.google.com/store/apps/details?id=com.dralavan.rdservice.nsandroid&hl=en";
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
			builder.setContentIntent(pi);
		}
		builder.setAutoCancel(false);
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setSmallIcon(R.drawable.notilo);
		if(playStoreLink.isEmpty()) {
			builder.setOngoing(false);
			builder.setAutoCancel(false);
		}else {
			builder.setOngoing(false);
			builder.setAutoCancel(false);
		}
		Notification notification = null;
		// build() exists only from API 16, so older versions fall back to getNotification() and
		// get no priority.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {      /** API level 16 and above */
			builder.setPriority(Notification.PRIORITY_MAX);
			notification=builder.build();
		} else {
			notification = builder.getNotification();
		}
		mgr.notify(notificationId, notification);

	}
	public static boolean isOldAndroid() {
		return !(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2);
	}

	public static boolean ensureServiceRunning(Context context, boolean restart) {
		if (restart) {//then stop/restart the service
			context.stopService(new Intent(context, ManagementClientService.class));
		}
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Scans the running services by class name. A match returns true without starting
		// anything; otherwise the service is started and true is still returned.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (ManagementClientService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		//service not running, start it
		context.startService(new Intent(context, ManagementClientService.class));
		return true;
	}

	/**
	 * Each pair of hex digits becomes one byte, high digit first: "0aff" gives {0x0A, (byte)0xFF}.
	 * An odd length makes charAt(i+1) throw.
	 */
	public static byte[] hexToBytes(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}
}
