/*
 * Dashboard screen that makes sure READ_PHONE_STATE is granted on Android 6.0 and above, then
 * looks for an attached USB device with vendor ID 8797 or 1947. When it finds one, it opens
 * ManagementClientActivity with the USB_DEVICE_ATTACHED action, either at once if USB permission
 * is already held or later from usbReceiver once the user grants it. The receiver is registered in
 * onCreate before any request is made and is removed in onDestroy. Taps on the finger and logo
 * images go to FingerprintController. The refresh menu item reopens the management client with a
 * Telemetry extra unless the finger device is busy.
 */
package com.dralavan.rdservice.nsandroid;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.dralavan.rdservice.nsandroid.util.FingerprintController;
import com.dralavan.rdservice.nsandroid.ecsclient.managementclient.ManagementClientActivity;
import com.dralavan.rdservice.nsandroid.ecsclient.settings.SessionPreferences;

import java.util.HashMap;
import java.util.Map;

public class DashboardActivity extends AppCompatActivity {

    /**
     * Used as a switch case label in onRequestPermissionsResult, so it must stay a final field
     * initialized with a constant.
     */
    private final int permissionRequestCode = 11;
    /**
     * Tracks registration so the receiver is never registered twice and is only unregistered after
     * being registered.
     */
    private boolean receiverRegistered = false;
    private Activity activity;
    private ImageView fingerView, logoView;
    private SessionPreferences deviceSession;
    /**
     * The PendingIntent built in requestUsbPermission and the receiver filter must use this same
     * string, or permission results never reach usbReceiver.
     */
    private final String usbPermissionAction = "scl.rdservice.nsandroid.capture.USB_PERMISSION";
    private FingerprintController fingerController;

    /**
     * Must run before setClickListeners, because the listeners are attached to these views.
     */
    private void bindViews() {
        fingerView = (ImageView) findViewById(R.id.finger_iv);
        logoView = (ImageView) findViewById(R.id.logo_iv);
    }

    /**
     * The listeners read fingerController when tapped, so it has to be assigned in onCreate before
     * the user can tap.
     */
    private void setClickListeners() {


        fingerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fingerController.handleFingerClick();
            }
        });

        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fingerController.handleLogoClick();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        activity = this;

        deviceSession = new SessionPreferences(activity);

        // The receiver is registered before any permission request, so a fast USB permission reply
        // is not missed.
        registerUsbReceiver(activity);

        bindViews();

        fingerController = new FingerprintController(activity);

        setClickListeners();

        // Below Android 6.0, permissions are granted at install time, so the session is marked
        // granted and the USB scan runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPhoneStatePermission();
        } else {
            deviceSession.setAllPermissionGranted(true);
            launchIfDeviceAttached(activity);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.refresh_menu, menu);
        return true;
    }


    @Override
    protected void onDestroy() {
        unregisterUsbReceiver(activity);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        } else if (id == R.id.refresh) {
            // When the finger device is busy, the tap is still consumed but nothing opens.
            if (!deviceSession.isFingerDeviceBusy()) {
                Intent intent = new Intent(this, ManagementClientActivity.class);
                intent.putExtra("Telemetry", true);
                startActivity(intent);
                // The dashboard closes once the management client is started in refresh mode.
                finish();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                    String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case permissionRequestCode:
                // Only the first result is checked, because only READ_PHONE_STATE is requested. An
                // empty array (a cancelled request) or a denial closes the activity.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // read phone state permission granted
                    deviceSession.setAllPermissionGranted(true);
                    launchIfDeviceAttached(activity);
                } else {
                    finish();
                }
                return;
        }

    }

    /**
     * Returns true for the first device in map iteration order whose vendor ID matches, whether it
     * launched the client or only asked for permission. For example, a device with vendor ID 1947
     * but no permission triggers requestUsbPermission and returns true. Returns false when no
     * device matches.
     */
    private boolean launchIfDeviceAttached(Context context) {

        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();

        if (!deviceList.isEmpty()) {

            for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {

                UsbDevice usbDevice = entry.getValue();

                int deviceVID = usbDevice.getVendorId();

                if (deviceVID == 8797
                        || deviceVID == 1947) {

                    if (!manager.hasPermission(usbDevice)) {
                        // The launch then waits for the permission broadcast handled in
                        // usbReceiver.
                        requestUsbPermission(context);
                    } else {
                        Intent intent = new Intent(DashboardActivity.this, ManagementClientActivity.class);
                        intent.setAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");

                        startActivity(intent);
                    }

                    return true;
                }

            }

        }

        return false;
    }

    /**
     * Rescans the device list and requests permission for every matching device, not just the
     * first. Each request carries the same action, so every reply lands in usbReceiver.
     */
    private void requestUsbPermission(Context context) {

        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();

        if (!deviceList.isEmpty()) {

            for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
                UsbDevice usbDevice = entry.getValue();
                int deviceVID = usbDevice.getVendorId();
                if (deviceVID == 8797
                        || deviceVID == 1947) {
                    PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context,
                            0, new Intent(usbPermissionAction), 0);
                    manager.requestPermission(usbDevice, mPermissionIntent);
                }

            }
        }

    }

    /**
     * Calling unregisterReceiver on a receiver that is not registered throws
     * IllegalArgumentException, so the flag is checked first.
     */
    private void unregisterUsbReceiver(Context context) {

        if (receiverRegistered) {
            context.unregisterReceiver(usbReceiver);
        }

        receiverRegistered = false;

    }

    private void registerUsbReceiver(Context context) {

        IntentFilter filter = new IntentFilter();
        filter.addAction(usbPermissionAction);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        if (!receiverRegistered)
            context.registerReceiver(usbReceiver, filter);

        receiverRegistered = true;

    }

    /* Handles USB permission results and device detachment */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(usbPermissionAction)) {

                // "permission" is the key behind UsbManager.EXTRA_PERMISSION_GRANTED.
                boolean permission = intent.getExtras().getBoolean("permission");

                // A denial does nothing here, and the dashboard stays open.
                if (permission) {
                    Intent appIntent = new Intent(DashboardActivity.this, ManagementClientActivity.class);
                    appIntent.setAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
                    startActivity(appIntent);
                }

            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                // The filter does not check the vendor ID, so unplugging any USB device closes the
                // dashboard.
                finish();
            }
        }
    };

    private void requestPhoneStatePermission() {

        // If the permission is already held, this takes the same path as a grant in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            // We do not have this permission. Let's ask the user
            //For android 6.0 and above requesting user for permission
            requestReadPhoneStatePermission();
        } else {
            // Permission has already been granted
            deviceSession.setAllPermissionGranted(true);
            launchIfDeviceAttached(activity);
        }

    }

    private void requestReadPhoneStatePermission() {

        // READ_PHONE_STATE permission has not been granted yet. Request it directly.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},
                permissionRequestCode);
    }

}
