/*
 * Serves the launch screen's two taps. The finger tap scans attached USB devices for a permitted
 * scanner and opens ManagementClientActivity, and the logo tap opens the store link saved in
 * SessionPreferences. It keeps only the activity it was given.
 */
package com.dralavan.rdservice.nsandroid.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.widget.Toast;

import com.dralavan.rdservice.nsandroid.ecsclient.managementclient.ManagementClientActivity;
import com.dralavan.rdservice.nsandroid.ecsclient.settings.SessionPreferences;

/**
 * Handles the launch screen's finger image and logo.
 */
public class FingerprintController {

    private final Activity activity;

    public FingerprintController(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens the management client for an attached scanner that has USB permission.
     */
    public void handleFingerClick() {
        UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // Stops at the first match, so with two scanners attached only one launch happens. A
        // scanner of a listed vendor that lacks permission is passed over and leads to the toast.
        for (UsbDevice usbDevice : manager.getDeviceList().values()) {
            int deviceVID = usbDevice.getVendorId();
            if ((deviceVID == 8797 || deviceVID == 1947) && manager.hasPermission(usbDevice)) {
                Intent intent = new Intent(activity, ManagementClientActivity.class);
                // The intent carries the attach action but no UsbDevice extra.
                intent.setAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                activity.startActivity(intent);
                return;
            }
        }
        Toast.makeText(activity, "Device not connected, Please connect fingerprint sensor", Toast.LENGTH_LONG).show();
    }

    public void handleLogoClick() {
        // Uri.parse accepts any text. If no activity can view the link, startActivity throws
        // ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(new SessionPreferences(activity).getPlayStoreLink())));
    }
}
