/*
 * Runs fingerprint sensor registration, key rotation and device refresh against a management
 * server from a single activity. Work enters through handleIntent, which handles a USB attach or
 * an authentication-code launch, then passes the phone-state and USB permission checks before
 * beginRegistration reads the sensor serial and model. From there it either refreshes an already
 * stored device or registers a new one. Server results come back through the ManagementCallback
 * and ErrorListener methods, which update SessionPreferences, DeviceDb and KeyStoreManager keys,
 * then finish, offer a retry dialog or move on to the next stored serial in telemetry mode. The
 * deviceId, deviceModel, otp and mode flags are shared fields, and KeyHolder static values must be
 * set before each network client is called. The USB receiver exists only between onResume and
 * onPause, while the OTP receiver lives from onCreate to onDestroy.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.managementclient;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.dralavan.rdservice.nsandroid.R;
import com.dralavan.rdservice.nsandroid.util.AppUtils;
import com.dralavan.rdservice.nsandroid.ecsclient.sensor.DeviceInfoProvider;
import com.dralavan.rdservice.nsandroid.ecsclient.sensor.SensorEventListener;
import com.dralavan.rdservice.nsandroid.ecsclient.sensor.model.CaptureError;
import com.dralavan.rdservice.nsandroid.ecsclient.sensor.model.CaptureProgress;
import com.dralavan.rdservice.nsandroid.ecsclient.sensor.model.RegistrationState;
import com.dralavan.rdservice.nsandroid.ecsclient.device.DeviceDb;
import com.dralavan.rdservice.nsandroid.ecsclient.device.ErrorListener;
import com.dralavan.rdservice.nsandroid.ecsclient.device.InstanceHolder;
import com.dralavan.rdservice.nsandroid.ecsclient.device.KeyStoreManager;
import com.dralavan.rdservice.nsandroid.ecsclient.settings.DeviceUtils;
import com.dralavan.rdservice.nsandroid.ecsclient.settings.SessionPreferences;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Acts as the listener for its own buttons, the keystore error callback, the sensor event
 * interface and the server management callbacks. The same instance is passed as the callback to
 * every client it starts, so all results come back to the fields of this object.
 */
public class ManagementClientActivity extends Activity implements View.OnClickListener, ErrorListener, SensorEventListener, ManagementCallback {

    private TextView infoTextView;
    private TextView statusText;
    private Button registerButton;
    private Button unregisterButton;
    private Button keyRotationButton;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Guards the usbReceiver registration so that register and unregister can be called any number
     * of times from the lifecycle methods. Unregistering a receiver that is not registered would
     * throw.
     */
    private boolean receiverRegistered = false;
    /**
     * Its actions are added in onCreate. It is only used when registerUsbReceiver runs.
     */
    private IntentFilter usbFilter = new IntentFilter();
    private UsbManager usbManager;
    private String serverUrl;
    private String endpointUrl;
    /**
     * Holds the serial of the sensor being processed. The telemetry loops overwrite it while they
     * walk the stored serials, so every later callback acts on whichever serial the last loop
     * selected.
     */
    private String deviceId = "";
    /**
     * Holds the model code from resolveDeviceModel. beginRegistration treats an empty value as a
     * sensor that is not connected.
     */
    private String deviceModel = "";
    /**
     * Built as the default server URL plus the rotation path before each rotation request.
     */
    private String refreshUrl;
    private SessionPreferences prefs;
    private KeyStoreManager deviceManager;
    private ProgressDialog progressDialog;
    /**
     * Collects the dialogs shown by the helper methods so that dismissOpenDialogs can close them
     * all. Entries are never removed, so it also holds dialogs that were already dismissed, and
     * the dismiss loop checks isShowing for that reason.
     */
    private Vector<AlertDialog> openDialogs = new Vector<>();
    /**
     * Used as the action of the PendingIntent in requestUsbPermission and matched again in
     * usbReceiver to detect the permission answer.
     */
    private final String usbPermissionAction = "in.gov.uidai.USB_PERMISSION";
    private UsbDevice usbDevice;
    private InstanceHolder deviceHelper = InstanceHolder.getInstance(this);
    /**
     * Must match the case in onRequestPermissionsResult, or the grant result is ignored.
     */
    private final int permissionRequestCode = 11;
    private final String otpAction = "android.intent.action.OTP_BROADCAST";
    /**
     * Set to this in onCreate and onResume and cleared in onDestroy. Dialogs and the progress
     * spinner are shown only while it is non-null.
     */
    private Activity activeActivity = null;
    /**
     * The authentication code sent as the token in registerDevice. It comes from intent extras,
     * the OTP broadcast, the OTP dialog or a fixed value in the USB-attach flow.
     */
    private String otp = "";
    /**
     * Comes from the "Telemetry" extra. When set, the activity works through every stored serial
     * without user prompts instead of handling only the attached sensor.
     */
    private boolean telemetry = false;
    /**
     * Comes from the "isSetResult" extra. When set, outcomes go back to the caller through
     * setResultStatus instead of only a toast.
     */
    private boolean resultRequested = false;
    /**
     * True only when the launch intent was a USB attach. It changes how onRegistrationFailed and
     * the OTP dialog's cancel button behave.
     */
    private boolean usbAttachFlow = false;

    /**
     * The sensor capture callbacks below have empty bodies, so no capture event changes the state
     * of this activity.
     */
    @Override
    public void onSensorStatus(int status) {

    }

    @Override
    public void onCaptureError(CaptureError error) {

    }

    @Override
    public void onCaptureProgress(CaptureProgress progress) {

    }

    @Override
    public void onRegistrationState(RegistrationState state) {

    }

    @Override
    public void onDataReceived(byte[] data) {

    }

    /**
     * Method to be called on Error
     */
    @Override
    public void onErrorMessage(final String error) {

        // Posted to the UI thread because the error can be raised off the main thread. The retry
        // dialog's OK button runs beginRegistration again from the start.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ManagementClientActivity.this, error, Toast.LENGTH_LONG).show();
                dismissProgress();
                showRegistrationFailedDialog("Registration Failed", "Do you want to retry again?");
            }
        });

    }

    @Override
    public void notifyProgress(String command, final String upgradeUrl) {

        // Only the upgrade command is special-cased. The user gets notification id 4 with the
        // upgrade URL, then a store page opens and the activity finishes. Every other command
        // counts as a successful refresh.
        if (command.equalsIgnoreCase("_RDM_RDServiceUpgrade")) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    dismissProgress();
                    DeviceUtils.showNotification(ManagementClientActivity.this, 4, "RD Service update available", "New version is available of RD Service please update it.", upgradeUrl);
                    Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.dralavan.rdservice.nsandroid&hl=en"));
                    startActivity(viewIntent);
                    finish();
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    dismissProgress();
                    statusText.setText(" Your device is ready for use");
                    Toast.makeText(ManagementClientActivity.this, "Your device is ready for use", Toast.LENGTH_LONG).show();
                    finish();
                }
            });
        }
    }

    @Override
    public void onRegistrationSuccess() {
        // Saves the serial with the device code and an empty second field, then reports the device
        // as connected through refreshDevice.
        DeviceDb.save(ManagementClientActivity.this, deviceId, KeyHolder.getDeviceCode(), "");
        refreshDevice();

    }

    /**
     * On Error to check specific error code
     */
    @Override
    public void onError(final String command) {

        // Dispatches on the command string the server returned for a refresh. Any command not
        // matched below is treated as success and ends the activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (command.equalsIgnoreCase("_RDM_Reregister")) {

                    dismissProgress();

                    if (deviceManager == null)
                        deviceManager = KeyStoreManager.getInstance(ManagementClientActivity.this, ManagementClientActivity.this);

                    // In telemetry mode a re-registration request retires the current serial. Its
                    // key, found through DeviceDb's second field, is deleted, its record is
                    // removed, its flag is set and it is dropped from the stored set. The loop
                    // then moves to the first serial whose flag is still false.
                    if (telemetry) {
                        deviceManager.deleteKey(DeviceDb.getSecondField(ManagementClientActivity.this, deviceId));

                        DeviceDb.remove(ManagementClientActivity.this, deviceId);

                        boolean isDeviceRegistred = false;
                        prefs.setFlag(deviceId, true);
                        Set<String> newDeviceSet = prefs.getAllDeviceSerialNumbers();

                        if (newDeviceSet != null) {
                            newDeviceSet.remove(deviceId);
                            prefs.setAllDeviceSerialNumbers(newDeviceSet);
                            // Example: the stored set is {A, B, C} and A was removed. If B is
                            // flagged and C is not, deviceId becomes C. C is refreshed when both
                            // of its DeviceDb fields exist, otherwise checkRegisteredDevices takes
                            // over.
                            for (String serial : newDeviceSet) {
                                deviceId = serial;
                                deviceModel = prefs.getMiValue(deviceId);
                                if (!prefs.getFlag(deviceId)) {
                                    isDeviceRegistred = true;
                                    break;
                                }
                            }
                            if (isDeviceRegistred == true) {

                                if (DeviceDb.getFirstField(ManagementClientActivity.this, deviceId) != null && DeviceDb.getSecondField(ManagementClientActivity.this, deviceId) != null) {
                                    showProgress("Refreshing Device", "Please wait...");
                                    refreshDevice();
                                } else {
                                    checkRegisteredDevices(telemetry);
                                }
                            } else {
                                finish();
                            }
                        } else {
                            finish();
                        }
                    } else {
                        // Outside telemetry mode the whole permission and sensor flow starts again
                        // for the attached device.
                        startRegistration();
                    }
                } else if (command.equalsIgnoreCase("_RDM_RotateKey")) {
                    rotateKey();
                } else if (command.equalsIgnoreCase("_RDM_InformSuspension")) {

                    // A suspension notice retires the device automatically in telemetry mode.
                    // Otherwise the user is shown the unsupported-device prompt.
                    if (telemetry) {
                        unregisterDevice();
                    } else
                        showUnsupportedDialog("Unsupported Device", "Now current registered device is not supported by this RD Service. Press OK to find the link at notification center", true);
                } else {
                    dismissProgress();
                    Toast.makeText(ManagementClientActivity.this, "Your device is ready for use", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
    }

    @Override
    public void onCaptureTimeout(CaptureError error) {

    }

    @Override
    public void onRegistered(final String status) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The flag marks this serial as handled for the current pass, so the loop below
                // skips it and cannot pick it again.
                prefs.setFlag(deviceId, true);
                dismissProgress();
                // In telemetry mode the next unflagged serial is processed. Once none remain, sync
                // is marked complete and the activity finishes. Outside telemetry mode this branch
                // only marks sync and shows a toast, without calling finish.
                if (telemetry) {

                    Set<String> newDeviceSet = prefs.getAllDeviceSerialNumbers();

                    if (newDeviceSet != null) {

                        boolean isDeviceRegistred = false;
                        for (String serial : newDeviceSet) {
                            deviceId = serial;
                            deviceModel = prefs.getMiValue(deviceId);

                            if (!prefs.getFlag(deviceId)) {
                                isDeviceRegistred = true;
                                break;
                            }
                        }

                        // A serial with both DeviceDb fields only needs a refresh. One without
                        // them goes back through startRegistration.
                        if (isDeviceRegistred == true) {

                            if (DeviceDb.getFirstField(ManagementClientActivity.this, deviceId) != null && DeviceDb.getSecondField(ManagementClientActivity.this, deviceId) != null) {
                                showProgress("Refresh Device", "Please wait...");
                                refreshDevice();
                            } else {
                                startRegistration();
                            }
                        } else {

                            prefs.setSyncMc(true);
                            Toast.makeText(ManagementClientActivity.this, "Your device is ready for use", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    } else {
                        prefs.setSyncMc(true);
                        Toast.makeText(ManagementClientActivity.this, "Finger print device not registered", Toast.LENGTH_LONG).show();
                        finish();
                    }
                } else {
                    prefs.setSyncMc(true);
                    Toast.makeText(ManagementClientActivity.this, "Your device is ready for use", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onCaptureCancelled(CaptureError error) {

    }

    @Override
    public void onCaptureAborted(CaptureError error) {

    }

    @Override
    public void onKeyRotationInitiated(final String transactionCode) {
        // Runs on the thread that delivered the callback, so all UI work is posted. The signed
        // certificate from KeyHolder is Base64-decoded, parsed as X.509 and imported under the
        // secondary key id. Any failure ends in handleRegistrationError("Rotation Failed").
        boolean isImported;
        try {

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate cert = cf.generateCertificate(new ByteArrayInputStream(android.util.Base64.decode(KeyHolder.getSignedDeviceCert(), android.util.Base64.NO_WRAP)));
            isImported = deviceManager.importCertificate(ManagementClientActivity.this, deviceId, KeyHolder.getSignedDeviceCert(), cert, KeyHolder.getDeviceCode(), KeyHolder.getSecondaryKeyId());

        } catch (CertificateException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleRegistrationError("Rotation Failed");
                }
            });
            return;
        } catch (Throwable t) {
            // report the failure, then let the error propagate
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleRegistrationError("Rotation Failed");
                }
            });
            throw t;
        }

        // The old primary key is deleted only after the new certificate is imported. The record is
        // then rewritten so that DeviceDb's second field names the secondary key, making the new
        // key the one used from now on.
        if (isImported) {

            deviceManager.deleteKey(KeyHolder.getPrimaryKeyId());
            boolean isDbUpdated = DeviceDb.save(ManagementClientActivity.this, deviceId, KeyHolder.getDeviceCode(), KeyHolder.getSecondaryKeyId());

            if (isDbUpdated) {

                // Both fields are read back to confirm the save took effect before the server is
                // asked to confirm the rotation with the transaction code.
                String field1 = DeviceDb.getSecondField(ManagementClientActivity.this, deviceId);
                String field2 = DeviceDb.getFirstField(ManagementClientActivity.this, deviceId);
                if (field1 != null && field2 != null) {

                    refreshUrl = prefs.getDefaultUrl() + prefs.getRotationPath();
                    KeyRotationClient client = new KeyRotationClient(DeviceUtils.getServerHost(prefs.getEnvironment()));
                    client.confirmKeyRotation(this, refreshUrl, transactionCode, deviceId, deviceModel, prefs.isClientAuthOn(), this, deviceManager);
                } else {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleRegistrationError("Rotation Failed");
                        }
                    });

                }
            } else {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleRegistrationError("Rotation Failed");
                    }
                });

            }
        } else {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleRegistrationError("Rotation Failed");
                }
            });
        }
    }

    @Override
    public void onKeyRotationUpdated(final String status) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Read before the save below. On old Android the save writes KeyHolder's device
                // code as the first field, so field1 keeps the value that was stored before that
                // write.
                String field1 = DeviceDb.getFirstField(ManagementClientActivity.this, deviceId);
                // On old Android the new key is stored under the signature name, and the earlier
                // access-key keystore is deleted.
                if (DeviceUtils.isOldAndroid()) {
                    DeviceDb.save(ManagementClientActivity.this, deviceId, KeyHolder.getDeviceCode(), KeyHolder.getSignature());
                    deviceManager.deleteKey(KeyHolder.getAccessKey());
                }

                try {

                    // With no stored set yet, a new one is started, so the first device ever
                    // registered still gets recorded.
                    Set<String> storedSerials = prefs.getAllDeviceSerialNumbers();
                    Set<String> serials = storedSerials == null ? new HashSet<String>() : storedSerials;
                    serials.add(deviceId);
                    prefs.setAllDeviceSerialNumbers(serials);
                    prefs.setFlag(deviceId, true);
                    prefs.setMiValue(deviceId, deviceModel);
                    prefs.setDeviceSerialNumber(deviceId);
                    prefs.setDc(field1);
                    prefs.setUidaiCertificate(KeyHolder.getUidaiCert());
                    prefs.setRegistrationDone(true);
                    prefs.setUrlChanged(false);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                dismissProgress();

                // The telemetry continuation is the same as in onRegistered. Outside telemetry
                // mode the caller gets a success result when one was requested, sync is marked and
                // the activity finishes.
                if (telemetry) {

                    Set<String> serials = prefs.getAllDeviceSerialNumbers();
                    if (serials != null) {

                        boolean isDeviceRegistred = false;
                        for (String serial : serials) {
                            deviceId = serial;
                            deviceModel = prefs.getMiValue(deviceId);

                            if (!prefs.getFlag(deviceId)) {
                                isDeviceRegistred = true;
                                break;
                            }
                        }

                        if (isDeviceRegistred == true) {

                            if (DeviceDb.getFirstField(ManagementClientActivity.this, deviceId) != null && DeviceDb.getSecondField(ManagementClientActivity.this, deviceId) != null) {
                                showProgress("Refresh Device", "Please wait...");
                                refreshDevice();
                            } else {
                                startRegistration();
                            }
                        } else {

                            prefs.setSyncMc(true);
                            Toast.makeText(ManagementClientActivity.this, "Your device is ready for use", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    } else {

                        prefs.setSyncMc(true);
                        Toast.makeText(ManagementClientActivity.this, "Finger print device not registered", Toast.LENGTH_LONG).show();
                        finish();
                    }
                } else {

                    Toast.makeText(ManagementClientActivity.this, "Your device is ready for use", Toast.LENGTH_LONG).show();
                    if (resultRequested) {
                        setResultStatus("success", "Your device is ready for use");
                    } else
                        Toast.makeText(ManagementClientActivity.this, "Your device is ready for use", Toast.LENGTH_LONG).show();
                    prefs.setSyncMc(true);
                    finish();
                }
            }
        });
    }

    /**
     * Method for fail back
     */
    @Override
    public void onStatusChanged(final String status) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Toast.makeText(ManagementClientActivity.this, status, Toast.LENGTH_LONG).show();
                // In telemetry mode the same device is reported again at once, with no prompt.
                // Otherwise the user decides through a retry dialog whose OK button also calls
                // refreshDevice.
                if (telemetry) {
                    refreshDevice();
                } else {
                    dismissProgress();
                    showRetryDialog("Error from server", "Do you want to retry again?");
                }
            }
        });
    }

    /**
     * Method for fail back
     */
    @Override
    public void onRegistrationFailed(final String message) {

        // Deletes the primary key that registerDevice created for this attempt. deviceManager must
        // already be set, which registerDevice does before it contacts the server.
        deviceManager.deleteKey(KeyHolder.getPrimaryKeyId());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                dismissProgress();
                // In the USB-attach flow the fixed code may be rejected. An invalid-code message
                // then opens the OTP dialog so the user can type a real code, and the message
                // "1118" opens the unsupported-device prompt.
                if (usbAttachFlow) {

                    if (message.equalsIgnoreCase("Invalid Authentication Code")) {
                        showOtpDialog();
                    } else if (message.equalsIgnoreCase("1118")) {
                        showUnsupportedDialog("Unsupported Device", "Connected device is not supported by this RD Service. Press OK to download right RD Service", true);
                    } else {
                        Toast.makeText(ManagementClientActivity.this, "Registration Failed:\n" + message, Toast.LENGTH_LONG).show();
                        finish();
                    }
                } else {

                    if (resultRequested) {
                        setResultStatus("failed", "Registration Failed:\n" + message);
                    } else
                        Toast.makeText(ManagementClientActivity.this, "Registration Failed:\n" + message, Toast.LENGTH_LONG).show();
                    // Clears the stored code so that a later launch does not reuse a code that
                    // failed.
                    prefs.setOtpData("");
                    finish();
                }
            }
        });
    }

    /**
     * Method for fail back
     */
    @Override
    public void onKeyRotationFailed(final String message) {

        if (deviceManager == null)
            deviceManager = KeyStoreManager.getInstance(this, this);

        // Deletes the secondary key that renewCertificate generated. handleRegistrationError then
        // either retries the rotation in telemetry mode or offers a retry dialog.
        deviceManager.deleteKey(KeyHolder.getSecondaryKeyId());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleRegistrationError(message);
            }
        });
    }

    /**
     * Method for fail back
     */
    @Override
    public void onKeyRotationUpdateFailed(final String message) {

        if (deviceManager == null)
            deviceManager = KeyStoreManager.getInstance(this, this);

        // On old Android renewCertificate stores the new key under the signature name, and on
        // newer versions under the secondary key id, so the matching one is deleted.
        if (DeviceUtils.isOldAndroid())
            deviceManager.deleteKey(KeyHolder.getSignature());
        else
            deviceManager.deleteKey(KeyHolder.getSecondaryKeyId());

        // Removing the record makes the next continueRegistration treat the device as unregistered
        // and register it from scratch.
        DeviceDb.remove(ManagementClientActivity.this, deviceId);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (telemetry) {
                    startRegistration();
                } else {
                    Toast.makeText(ManagementClientActivity.this, message, Toast.LENGTH_LONG).show();
                    dismissProgress();
                    showRegistrationFailedDialog("Registration Failed", "Do you want to retry again?");
                }
            }
        });
    }

    @Override
    public void onClick(View v) {

        // The buttons are disabled and then enabled again straight away, so a click has no other
        // effect.
        disableButtons();
        enableButtons();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_management_client);

        activeActivity = this;
        // Preferences must exist before anything else here, because fetchRemoteConfig, the
        // receivers and handleIntent all read them.
        prefs = new SessionPreferences(this);
        prefs.setActivityActive(true);

        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(configSettings);
        // Defaults are set before the fetch, so the getLong and getString reads in
        // fetchRemoteConfig get values even when the fetch fails.
        remoteConfig.setDefaults(R.xml.remote_config_defaults);

        bindViews();
        setListeners();
        fetchRemoteConfig();
        Window window = ManagementClientActivity.this.getWindow();
        // These window flags let the activity wake the screen and appear over the lock screen, for
        // example when a USB attach launches it.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // Only the filter is prepared here. The USB receiver itself is registered in onResume.
        usbFilter.addAction(usbPermissionAction);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        IntentFilter otpFilter = new IntentFilter();
        otpFilter.addAction(otpAction);
        // Registered before handleIntent so that a flow started from the intent can already
        // receive OTP broadcasts.
        registerReceiver(otpReceiver, otpFilter);

        registerForContextMenu(infoTextView);
        handleIntent(getIntent());
    }

    /**
     * Scans the attached USB devices for the accepted vendor ids. The first matching device that
     * already has permission starts registration and ends the scan. A matching device without
     * permission gets a permission request, and the answer arrives later in usbReceiver.
     */
    private void checkUsbDevices(Context context) {

        UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();

        if (deviceList != null && !deviceList.isEmpty()) {

            for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {

                UsbDevice device = entry.getValue();
                int deviceVID = device.getVendorId();

                // only the supported fingerprint sensor vendors are handled
                if (deviceVID == 0x225d || deviceVID == 0x079b) {
                    if (mUsbManager.hasPermission(device)) {

                        // When the server URL has changed, every stored key and DeviceDb record is
                        // cleared first so that registration starts clean for the new server.
                        if (prefs.isUrlChanged()) {
                            if (deviceManager == null)
                                deviceManager = KeyStoreManager.getInstance(this, this);
                            deviceManager.clearAllKeys(this);
                            DeviceDb.clearAll(this);
                        }
                        registerUsbReceiver();
                        beginRegistration();
                        return;
                    } else {
                        requestUsbPermission(this);
                    }
                }
            }
        }

    }

    /**
     * Takes the "OTP" extra, defaulting to empty. Registration starts only while preferences
     * report OTP mode. The activity is then relaunched with CLEAR_TASK, carrying the same extras.
     */
    private final BroadcastReceiver otpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    otp = extras.getString("OTP", "");
                    if (prefs.isActivityInOtpMode()) {
                        startOtpRegistration(otp);
                        Intent otpIntent = new Intent(context, ManagementClientActivity.class);
                        otpIntent.putExtras(extras);
                        otpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        otpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        otpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(otpIntent);
                    }
                }
            }
        }
    };

    private void handleIntent(Intent intent) {

        // Reset on every intent so that a flag left over from an earlier attach launch cannot
        // change how a normal launch fails.
        usbAttachFlow = false;
        if (intent != null) {

            Bundle bundle = intent.getExtras();

            if (intent.getAction() != null) {

                if (intent.getAction().equalsIgnoreCase(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {

                    usbAttachFlow = true;
                    // The USB-attach flow registers with this fixed code. If the server rejects
                    // it, onRegistrationFailed falls back to the OTP dialog.
                    otp = "SCL-9999-8888-777";
                    prefs.setOtpData(otp);
                    if (isUsbDeviceAttached(activeActivity))
                        startRegistration();
                    else
                        showActionDialog("Error", "Device not connected, Please connect fingerprint sensor", 3);
                } else if (intent.getAction().equalsIgnoreCase("android.intent.action.SCL_RD_SERVICE_OTP_RECEIVER")) {
                    handleExtras(bundle);
                }
            } else {

                // An intent with no action is handled like the OTP receiver action, by reading its
                // extras.
                handleExtras(bundle);
            }
        }
    }

    /**
     * Telemetry mode ignores the code and walks the stored devices. Otherwise a null code does
     * nothing, an empty code asks the user for one, and any other value goes on to the sensor
     * check.
     */
    private void handleExtras(Bundle bundle) {

        if (bundle != null) {
            otp = bundle.getString("OTP", null);
            prefs.setOtpData(otp);
            telemetry = bundle.getBoolean("Telemetry", false);
            resultRequested = bundle.getBoolean("isSetResult", false);

            if (telemetry) {
                startRegistration();
            } else {
                if (otp != null) {
                    if (otp.isEmpty()) {
                        showOtpDialog();
                    } else {
                        if (isUsbDeviceAttached(activeActivity))
                            startRegistration();
                        else
                            showActionDialog("Error", "Device not connected, Please connect fingerprint sensor", 3);
                    }
                }
            }
        }
    }

    /**
     * The action code chooses the OK behaviour. 1 restarts beginRegistration, 2 retries
     * startOtpRegistration with the current code, 3 checks for the sensor again and shows this
     * same dialog if it is still missing, and 4 reruns checkRegisteredDevices(true). Cancel always
     * finishes.
     */
    private void showActionDialog(String title, String message, int action) {

        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.custom_failed_dialog, null);
        TextView title_tv = (TextView) promptsView.findViewById(R.id.title_tv);
        TextView message_txt = (TextView) promptsView.findViewById(R.id.msg_tv);
        Button cancel_btn = (Button) promptsView.findViewById(R.id.cancel_btn);
        Button ok_btn = (Button) promptsView.findViewById(R.id.ok_btn);

        title_tv.setText(title);
        message_txt.setText(message);

        // show it
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        builder.setView(promptsView);
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // The button listeners below are attached even when the dialog is not shown.
        if (activeActivity != null) {
            dialog.show();
            openDialogs.add(dialog);
        }

        ok_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                if (action == 1)
                    beginRegistration();
                else if (action == 2)
                    startOtpRegistration(otp);
                else if (action == 3) {

                    if (isUsbDeviceAttached(activeActivity))
                        checkUsbDevices(ManagementClientActivity.this);
                    else
                        showActionDialog("Error", "Device not connected, Please connect fingerprint sensor", 3);
                } else if (action == 4) {

                    checkRegisteredDevices(true);
                }
            }
        });

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                finish();
            }
        });
    }

    private void showUnsupportedDialog(String title, String message, final boolean showStore) {

        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.custom_failed_dialog, null);

        TextView title_tv = (TextView) promptsView.findViewById(R.id.title_tv);
        TextView message_txt = (TextView) promptsView.findViewById(R.id.msg_tv);
        Button cancel_btn = (Button) promptsView.findViewById(R.id.cancel_btn);
        Button ok_btn = (Button) promptsView.findViewById(R.id.ok_btn);

        title_tv.setText(title);
        message_txt.setText(message);

        // show it
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setView(promptsView);
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        if (activeActivity != null) {
            dialog.show();
            openDialogs.add(dialog);
        }

        ok_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                // When showStore is true, the user gets notification id 9 with the store link from
                // remote config and the activity stays open. When it is false, the link opens
                // directly and the activity finishes.
                if (showStore) {

                    DeviceUtils.showNotification(ManagementClientActivity.this, 9, "RD Service not supported", "Attached Fingerprint Device not supported by RD Service. Install another RD Service", prefs.getPlayStoreLink());
                    dismissProgress();

                } else {

                    Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(prefs.getPlayStoreLink()));
                    startActivity(viewIntent);
                    finish();
                }
            }
        });

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                finish();
            }
        });
    }

    /**
     * Needs the network, otherwise it shows the action-4 retry dialog. It picks the first stored
     * serial whose flag is false. A serial with both DeviceDb fields is refreshed, and one without
     * them is flagged before the method calls itself again with fromSuspension false.
     */
    private void checkRegisteredDevices(boolean fromSuspension) {

        if (AppUtils.isNetworkAvailable(this)) {

            Set<String> newDeviceSet = prefs.getAllDeviceSerialNumbers();
            if (newDeviceSet != null && newDeviceSet.size() != 0) {

                if (fromSuspension)
                    prefs.clearAllDeviceSerialNumbers();

                boolean isDeviceRegistred = false;
                for (String serial : newDeviceSet) {
                    deviceId = serial;
                    deviceModel = prefs.getMiValue(deviceId);

                    if (!prefs.getFlag(deviceId)) {
                        isDeviceRegistred = true;
                        break;
                    }
                }

                // Example: the stored set is {A, B}, neither flagged and neither in DeviceDb. The
                // first pass flags A and recurses, the second flags B and recurses, and the third
                // finds nothing unflagged and finishes. Each pass flags one more serial, so the
                // recursion always ends.
                if (isDeviceRegistred == true) {

                    if (DeviceDb.getFirstField(ManagementClientActivity.this, deviceId) != null && DeviceDb.getSecondField(ManagementClientActivity.this, deviceId) != null) {
                        showProgress("Refreshing Device", "Please wait...");
                        refreshDevice();
                    } else {
                        statusText.setText(" Fingerprint device not registered");
                        prefs.setFlag(deviceId, true);
                        checkRegisteredDevices(false);
                    }
                } else {
                    finish();
                }
            } else {
                statusText.setText("Fingerprint device not registered");
                Toast.makeText(activeActivity, "No single device registered yet", Toast.LENGTH_LONG).show();
                finish();
            }
        } else {

            showActionDialog("Connectivity Error", "Please check your connection!!", 4);
        }
    }

    private void requestUsbPermission(final Context context) {


        // Keeps the first matching device in usbDevice and requests permission for it. A
        // non-matching entry resets usbDevice to null, so a scan with no match leaves the field
        // null.
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (!deviceList.isEmpty()) {
            for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
                usbDevice = entry.getValue();
                int deviceVID = usbDevice.getVendorId();

                if (deviceVID == 0x225d || deviceVID == 0x079b) {
                    // The PendingIntent broadcasts usbPermissionAction, which usbReceiver handles.
                    PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(usbPermissionAction), 0);
                    usbManager.requestPermission(usbDevice, pi);
                    break;

                } else {
                    usbDevice = null;
                }
            }
        }
    }

    /**
     * The three action checks are separate ifs rather than else-ifs, but a single intent carries
     * only one action, so at most one branch runs.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {

                // On Android M and later an attach goes back through the runtime phone-state
                // check, and its granted path continues the sensor flow. Earlier versions have no
                // runtime permission, so the permission is recorded as granted directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPhoneStatePermission();
                } else {
                    prefs.setAllPermissionGranted(true);
                    registerUsbReceiver();
                    requestUsbPermission(ManagementClientActivity.this);
                }
            }

            if (intent.getAction().equals(usbPermissionAction)) {


                // Reads the boolean extra stored under the key "permission", which is the key
                // UsbManager uses for the grant result. A denial triggers a new request, so the
                // prompt comes back until the user grants access.
                if (intent.getExtras().getBoolean("permission")) {


                    // Registration continues only once the phone-state permission is recorded. If
                    // it is not, M and later ask for it again, and on earlier versions it is
                    // marked granted, stale keys are cleared on a URL change and registration
                    // starts.
                    if (prefs.isAllPermissionGranted()) {

                        if (prefs.isUrlChanged()) {
                            if (deviceManager == null)
                                deviceManager = KeyStoreManager.getInstance(ManagementClientActivity.this, ManagementClientActivity.this);
                            deviceManager.clearAllKeys(ManagementClientActivity.this);
                            DeviceDb.clearAll(ManagementClientActivity.this);
                        }
                        beginRegistration();
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPhoneStatePermission();
                        } else {
                            prefs.setAllPermissionGranted(true);
                            if (prefs.isUrlChanged()) {
                                if (deviceManager == null)
                                    deviceManager = KeyStoreManager.getInstance(ManagementClientActivity.this, ManagementClientActivity.this);
                                deviceManager.clearAllKeys(ManagementClientActivity.this);
                                DeviceDb.clearAll(ManagementClientActivity.this);
                            }
                            beginRegistration();
                        }
                    }

                } else {

                    requestUsbPermission(ManagementClientActivity.this);
                }
            }

            // Unplugging the sensor closes every tracked dialog and the spinner, then ends the
            // activity.
            if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                dismissOpenDialogs();
                dismissProgress();

                Toast.makeText(ManagementClientActivity.this, "Finger Device Removed", Toast.LENGTH_LONG).show();

                finish();
            }
        }
    };

    /**
     * Always reports RESULT_OK, so the caller must read the "status" extra ("success" or "failed")
     * and "message" to learn the outcome. It does not finish the activity; every caller does that
     * itself.
     */
    private void setResultStatus(String status, String message) {

        Intent resultIntent = new Intent();
        resultIntent.putExtra("status", status);
        resultIntent.putExtra("message", message);
        setResult(RESULT_OK, resultIntent);
    }

    private void showProgress(final String title, final String message) {

        // runOnUiThread runs at once when the caller is already on the UI thread and is queued
        // otherwise. If a spinner is already showing, the new title and message are ignored. That
        // is why callers dismiss first when they need to change the text, as continueRegistration
        // does.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (progressDialog == null || !progressDialog.isShowing()) {

                    progressDialog = new ProgressDialog(ManagementClientActivity.this);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setTitle(title);
                    progressDialog.setMessage(message);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);

                    if (activeActivity != null)
                        progressDialog.show();
                }
            }
        });
    }

    /**
     * Returns true when any attached device has one of the accepted vendor ids, whether or not USB
     * permission has been granted yet.
     */
    private boolean isUsbDeviceAttached(Context context) {

        UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();

        if (!deviceList.isEmpty()) {

            for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {

                UsbDevice device = entry.getValue();
                int deviceVID = device.getVendorId();

                if (deviceVID == 0x225d || deviceVID == 0x079b) {
                    return true;
                }
            }
        }


        return false;
    }


    /**
     * Unlike the other dialogs it is not added to openDialogs, so dismissOpenDialogs leaves it
     * open. The info panel is shown only in the USB-attach flow.
     */
    private void showOtpDialog() {

        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.custom_dialog, null);

        final EditText inputField = (EditText) promptsView.findViewById(R.id.et_input);
        Button cancel_btn = (Button) promptsView.findViewById(R.id.cancel_btn);
        Button ok_btn = (Button) promptsView.findViewById(R.id.ok_btn);
        LinearLayout infoContainer = (LinearLayout) promptsView.findViewById(R.id.msg_container_ll);

        if (usbAttachFlow)
            infoContainer.setVisibility(View.VISIBLE);
        else
            infoContainer.setVisibility(View.GONE);
        // show it
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        builder.setView(promptsView);
        final AlertDialog dialog = builder.create();

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
        ok_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                otp = inputField.getText().toString().trim();

                if (otp == null) {

                    inputField.setError("Invalid authentication code");
                    inputField.requestFocus();
                } else if (otp.isEmpty()) {

                    inputField.setError("Invalid authentication code");
                    inputField.requestFocus();
                } else if (otp.length() != 18) {

                    inputField.setError("Invalid authentication code");
                    inputField.requestFocus();
                } else {
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();

                    showProgress("Registering Device", "Please wait...");

                    // The accepted code is stored before the sensor check so that later flows and
                    // onDestroy work with the same value.
                    prefs.setOtpData(otp);
                    if (isUsbDeviceAttached(activeActivity))
                        startRegistration();
                    else
                        showActionDialog("Error", "Device not connected, Please connect fingerprint sensor", 3);
                }
            }
        });

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                // Outside the USB-attach flow a cancel is reported as a failure, as a result or as
                // a toast. The flag is cleared before finishing in both cases.
                if (!usbAttachFlow) {

                    if (resultRequested)
                        setResultStatus("failed", "Invalied Authentication code. Cancelled by user");
                    else
                        Toast.makeText(ManagementClientActivity.this, "Invalied Authentication code. Cancelled by user", Toast.LENGTH_LONG).show();
                }
                usbAttachFlow = false;
                finish();
            }

        });
    }

    /**
     * Its OK button only repeats refreshDevice, re-reporting the device without registering it
     * again.
     */
    private void showRetryDialog(String title, String message) {

        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.custom_failed_dialog, null);
        TextView title_tv = (TextView) promptsView.findViewById(R.id.title_tv);
        TextView message_txt = (TextView) promptsView.findViewById(R.id.msg_tv);
        Button cancel_btn = (Button) promptsView.findViewById(R.id.cancel_btn);
        Button ok_btn = (Button) promptsView.findViewById(R.id.ok_btn);

        title_tv.setText(title);
        message_txt.setText(message);

        // show it
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        builder.setView(promptsView);
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (activeActivity != null) {
            dialog.show();
            openDialogs.add(dialog);
        }

        ok_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                showProgress("Registering device", "Please wait...");
                refreshDevice();
            }

        });

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                finish();
            }

        });
    }

    private void bindViews() {

        infoTextView = (TextView) findViewById(R.id.textView);
        statusText = (TextView) findViewById(R.id.rd_service_status_tv);
        registerButton = (Button) findViewById(R.id.buttonRegister);
        unregisterButton = (Button) findViewById(R.id.buttonUnregister);
        keyRotationButton = (Button) findViewById(R.id.buttonKeyRotation);
    }

    /**
     * Its OK button reruns beginRegistration from the start. Cancel passes the dialog message to
     * the caller as a failure when a result was requested.
     */
    private void showRegistrationFailedDialog(String title, final String message) {

        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.custom_failed_dialog, null);
        TextView title_tv = (TextView) promptsView.findViewById(R.id.title_tv);
        TextView message_txt = (TextView) promptsView.findViewById(R.id.msg_tv);
        Button cancel_btn = (Button) promptsView.findViewById(R.id.cancel_btn);
        Button ok_btn = (Button) promptsView.findViewById(R.id.ok_btn);
        title_tv.setText(title);
        message_txt.setText(message);

        // show it
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        builder.setView(promptsView);
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (activeActivity != null) {
            dialog.show();
            openDialogs.add(dialog);
        }

        ok_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                showProgress("Registering device", "Please wait...");
                beginRegistration();
            }

        });

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                if (resultRequested)
                    setResultStatus("failed", message);
                finish();
            }

        });
    }

    private void setListeners() {

        registerButton.setOnClickListener(this);
        unregisterButton.setOnClickListener(this);
        keyRotationButton.setOnClickListener(this);
        infoTextView.setMovementMethod(new ScrollingMovementMethod());
    }

    /**
     * Shown after a rotation fails outside telemetry mode. On newer Android its OK button reloads
     * the primary key pair into KeyHolder before renewCertificate, because that method restarts
     * setup when the pair is missing.
     */
    private void showRetryRegistrationDialog(String title, final String message) {

        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.custom_failed_dialog, null);
        TextView title_tv = (TextView) promptsView.findViewById(R.id.title_tv);
        TextView message_txt = (TextView) promptsView.findViewById(R.id.msg_tv);
        Button cancel_btn = (Button) promptsView.findViewById(R.id.cancel_btn);
        Button ok_btn = (Button) promptsView.findViewById(R.id.ok_btn);
        title_tv.setText(title);
        message_txt.setText(message);

        // show it
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        builder.setView(promptsView);
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (activeActivity != null) {
            dialog.show();
            openDialogs.add(dialog);
        }

        ok_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                showProgress("Registering device", "Please wait...");

                if (!DeviceUtils.isOldAndroid())
                    KeyHolder.setPrimaryKeyPair(deviceManager.loadKeyPair(ManagementClientActivity.this, KeyHolder.getPrimaryKeyId()));
                renewCertificate();
            }

        });

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                if (resultRequested)
                    setResultStatus("failed", message);
                finish();
            }

        });
    }

    /**
     * On Android M and later it defers to requestPhoneStatePermission. The pre-M branch repeats
     * the same granted path found there and in onRequestPermissionsResult, and the three copies
     * must stay in step.
     */
    private void startRegistration() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            requestPhoneStatePermission();

        } else {

            prefs.setAllPermissionGranted(true);
            if (telemetry) {
                // Telemetry mode records the host identifier and walks all stored serials.
                // Otherwise the attached sensor is checked for USB permission.
                KeyHolder.setHostId(AppUtils.getDeviceIdentifier(ManagementClientActivity.this));
                checkRegisteredDevices(true);
            } else {
                if (isUsbDeviceAttached(activeActivity))
                    checkUsbDevices(ManagementClientActivity.this);
                else
                    showActionDialog("Error", "Device not connected, Please connect fingerprint sensor", 3);
            }
        }
    }

    /**
     * The request is asynchronous. Its answer arrives in onRequestPermissionsResult with
     * permissionRequestCode, and only an already-granted permission continues straight away here.
     */
    private void requestPhoneStatePermission() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, permissionRequestCode);

        } else {

            prefs.setAllPermissionGranted(true);
            if (telemetry) {
                KeyHolder.setHostId(AppUtils.getDeviceIdentifier(ManagementClientActivity.this));
                checkRegisteredDevices(true);
            } else {
                if (isUsbDeviceAttached(activeActivity))
                    checkUsbDevices(ManagementClientActivity.this);
                else
                    showActionDialog("Error", "Device not connected, Please connect fingerprint sensor", 3);
            }
        }
    }

    private void registerUsbReceiver() {

        if (!receiverRegistered)
            registerReceiver(usbReceiver, usbFilter);
        // The flag is set in both cases, so calling this more than once registers the receiver
        // only once.
        receiverRegistered = true;
    }

    private void unregisterUsbReceiver() {

        if (receiverRegistered)
            unregisterReceiver(usbReceiver);
        receiverRegistered = false;
    }

    /**
     * Prepares the key material, then posts the registration with the given token. The outcome
     * comes back through onRegistrationSuccess or onRegistrationFailed and the related callbacks.
     */
    private void registerDevice(String token) {

        serverUrl = prefs.getDefaultUrl() + prefs.getRegistrationPath();
        if (deviceManager == null)
            deviceManager = KeyStoreManager.getInstance(ManagementClientActivity.this, ManagementClientActivity.this);

        // The device code is the Base64 form, without line wraps, of the SHA-256 of the serial.
        // The 32-byte digest always encodes to 44 characters, ending in one '=' pad.
        KeyHolder.setDeviceCode(android.util.Base64.encodeToString(hashSha256(deviceId), android.util.Base64.NO_WRAP));

        // Old Android keeps the key in a new p12 keystore file named from the serial plus a
        // generated id, and that file name becomes the access key. Newer versions generate a key
        // pair under a primary key id built the same way and keep it in KeyHolder.
        if (DeviceUtils.isOldAndroid()) {

            String p12File = readCertificateFile(deviceId + EventIdGenerator.generateId());
            if (p12File != null) {
                boolean isSet = deviceManager.createKeystore(deviceId, p12File, KeyHolder.getHostId(), this);

                if (isSet) {
                    KeyHolder.setAccessKey(p12File);
                }
            }

        } else {

            KeyHolder.setPrimaryKeyId(deviceId + EventIdGenerator.generateId());
            KeyPair keyPair = deviceManager.registerDevice(this, KeyHolder.getPrimaryKeyId(), this);
            KeyHolder.setPrimaryKeyPair(keyPair);
        }
        DeviceRegistrationClient registrationClient = new DeviceRegistrationClient(DeviceUtils.getServerHost(prefs.getEnvironment()));
        registrationClient.registerDevice(this, serverUrl, token, deviceId, deviceModel, prefs.isClientAuthOn(), this, deviceManager);
    }

    /**
     * Retires the current serial (key, DeviceDb record and set entry) and moves to the next
     * unflagged one. If that serial has no DeviceDb fields it is retired too by recursion. Each
     * call removes one serial from the set, so the recursion ends.
     */
    private void unregisterDevice() {

        dismissProgress();

        if (deviceManager == null)
            deviceManager = KeyStoreManager.getInstance(ManagementClientActivity.this, ManagementClientActivity.this);

        deviceManager.deleteKey(DeviceDb.getSecondField(ManagementClientActivity.this, deviceId));

        DeviceDb.remove(ManagementClientActivity.this, deviceId);
        boolean isDeviceRegistred = false;

        Set<String> newDeviceSet = prefs.getAllDeviceSerialNumbers();

        if (newDeviceSet != null) {
            newDeviceSet.remove(deviceId);
            prefs.setAllDeviceSerialNumbers(newDeviceSet);

            for (String serial : newDeviceSet) {
                deviceId = serial;
                deviceModel = prefs.getMiValue(deviceId);

                if (!prefs.getFlag(deviceId)) {
                    isDeviceRegistred = true;
                    break;
                }
            }
            if (isDeviceRegistred == true) {
                if (DeviceDb.getFirstField(ManagementClientActivity.this, deviceId) != null && DeviceDb.getSecondField(ManagementClientActivity.this, deviceId) != null) {
                    showProgress("Refreshing Device", "Please wait...");
                    refreshDevice();
                } else {
                    unregisterDevice();
                }
            } else {

                finish();
            }
        } else {
            finish();
        }
    }

    @SuppressLint("HardwareIds")
    void beginRegistration() {

        // Needs the network, otherwise it shows the action-1 retry dialog. It gets a fresh
        // KeyStoreManager and reads the serial and model from the sensor before any key work.
        if (AppUtils.isNetworkAvailable(this)) {

            dismissOpenDialogs();
            deviceManager = KeyStoreManager.getInstance(ManagementClientActivity.this, ManagementClientActivity.this);
            deviceId = getDeviceSerial();
            deviceModel = resolveDeviceModel();

            KeyHolder.setHostId(AppUtils.getDeviceIdentifier(ManagementClientActivity.this));

            // A null serial or an empty model means the sensor did not answer. The user gets a
            // retry dialog instead of a registration attempt.
            if (deviceId == null || deviceModel.isEmpty()) {

                showRegistrationFailedDialog("Registration Failed", "Sensor Not connected, Please connect it,Do you want to retry again?");
            } else {

                // Leftover keys for this serial are removed before continuing: the access-key
                // keystore on old Android, and stale aliases otherwise.
                if (DeviceUtils.isOldAndroid())
                    deviceManager.deleteKey(KeyHolder.getAccessKey());
                else
                    deviceManager.removeStaleKeys(this, deviceId);

                showProgress("Registering Device", "Please wait...");
                // The check flag is reset at the start of every attempt.
                prefs.setSafetyNetPass(false);
                continueRegistration();
            }

        } else {
            showActionDialog("Connectivity Error", "Please check your connection!!", 1);
        }
    }

    private void dismissProgress() {

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    private void restartSetup() {

        beginRegistration();
    }

    private void fetchRemoteConfig() {

        // onCreate always turns developer mode off before this call, so fetches use the one-hour
        // cache.
        long cacheExpiration = 3600; // 1 hour in seconds.
        // If your app is using developer mode, cacheExpiration is set to 0, so each fetch will
        // retrieve values from the service.
        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }

        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {

                // Values are read even when the fetch fails, in which case the activated or
                // default values are used.
                if (task.isSuccessful())
                    remoteConfig.activateFetched();

                long alarmTime = remoteConfig.getLong("alarm_time");
                prefs.setPlayStoreLink(remoteConfig.getString("l0h_rds_link"));

                // A stored alarm time of 0 means none has been saved yet. The new value is stored
                // and the service is ensured with false. A changed value is stored and passed with
                // true, and an unchanged one with false.
                if (prefs.getAlarmTime() == 0) {

                    prefs.setAlarmTime(alarmTime);
                    DeviceUtils.ensureServiceRunning(ManagementClientActivity.this, false);
                } else {

                    if (alarmTime != prefs.getAlarmTime()) {

                        prefs.setAlarmTime(alarmTime);
                        DeviceUtils.ensureServiceRunning(ManagementClientActivity.this, true);
                    } else {

                        DeviceUtils.ensureServiceRunning(ManagementClientActivity.this, false);
                    }
                }
            }
        });
    }

    /**
     * Both DeviceDb fields mean the device was registered before. A valid certificate is reported
     * as success, an invalid one triggers a refresh, and a keystore that is no longer registered
     * has its key and record wiped before registering again. A device missing either field is
     * registered from scratch.
     */
    private void continueRegistration() {

        String field1 = DeviceDb.getFirstField(ManagementClientActivity.this, deviceId);
        String field2 = DeviceDb.getSecondField(ManagementClientActivity.this, deviceId);

        if (field1 != null && field2 != null) {

            if (deviceManager.isRegistered(this)) {

                if (!deviceManager.isCertificateValid(this, deviceId)) {

                    dismissProgress();
                    showProgress("Refreshing Device", "Please wait...");
                    refreshDevice();
                } else {

                    dismissProgress();
                    if (resultRequested) {
                        setResultStatus("success", "Your device is ready for use");
                    } else
                        Toast.makeText(ManagementClientActivity.this, "Your device is ready for use", Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {

                deviceManager.deleteKey(DeviceDb.getSecondField(ManagementClientActivity.this, deviceId));
                DeviceDb.remove(ManagementClientActivity.this, deviceId);
                startOtpRegistration(otp);
            }
        } else {
            startOtpRegistration(otp);
        }
    }

    private byte[] hashSha256(String code) {

        // getBytes uses the platform default charset. null is returned only when SHA-256 is
        // unavailable.
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
            md.update(code.getBytes());
            byte[] mdbytes = md.digest();
            return mdbytes;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }

    private void refreshDevice() {

        // Reports the device using the stored device code from DeviceDb's first field, the model,
        // the version saved in preferences and the serial. Responses come back through
        // notifyProgress, onError or onStatusChanged.
        endpointUrl = prefs.getDefaultUrl() + prefs.getTelemetryPath();
        String host = DeviceUtils.getServerHost(prefs.getEnvironment());

        ManagementServerClient client = new ManagementServerClient(host);
        client.reportDeviceConnected(endpointUrl, DeviceDb.getFirstField(this, deviceId), deviceModel, prefs.isClientAuthOn(), this, this, prefs.getRdsVer(), deviceId);
    }

    private void startOtpRegistration(String token) {

        String modelNum = getDeviceModelName();
        // A sensor whose model name contains "RD" is treated as unsupported, while a null name is
        // allowed through. For example, any name containing "RD" goes to the unsupported-device
        // prompt.
        if (modelNum == null || !modelNum.contains("RD")) {

            if (AppUtils.isNetworkAvailable(this)) {

                dismissProgress();
                showProgress("Registering Device", "Please wait...");
                registerDevice(token);
            } else {

                showActionDialog("Connectivity Error", "Please check your connection!!", 2);
            }

        } else {

            showUnsupportedDialog("Unsupported Device", "Connected device is not supported by this RD Service. Press OK to download right RD Service", true);
        }
    }

    private String readCertificateFile(String certName) {

        String p12File;

        try {

            // Repeats the create call until it returns a file name. Only a FileNotFoundException
            // stops the loop, and it makes the method return null.
            do {
                 p12File = EndpointConfig.createFileIfAbsent(certName + ".p12", this);
            } while (p12File == null);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return p12File;
    }

    private void renewCertificate() {

        // Old Android builds a new p12 keystore and uses its file name as both the signature and
        // the secondary key id, so the rotation callbacks can find it under either name. If the
        // keystore cannot be set up, full setup restarts.
        refreshUrl = prefs.getDefaultUrl() + prefs.getRotationPath();
        if (DeviceUtils.isOldAndroid()) {

            String p12File = readCertificateFile(deviceId + EventIdGenerator.generateId());

            if (p12File != null) {

                boolean isSet = deviceManager.createKeystoreAlt(deviceId, p12File, KeyHolder.getHostId(), this);

                if (isSet) {

                    KeyHolder.setSignature(p12File);
                    KeyHolder.setSecondaryKeyId(p12File);

                    KeyRotationClient keyRotationClient = new KeyRotationClient(DeviceUtils.getServerHost(prefs.getEnvironment()));
                    keyRotationClient.rotateDeviceKey(this, refreshUrl, this, deviceId, deviceModel, prefs.isClientAuthOn(), deviceManager);
                } else {
                    restartSetup();
                }
            }
        } else {

            // Newer Android needs the primary key pair, device code and primary key id in
            // KeyHolder. rotateKey and handleRegistrationError fill them in, and if any is still
            // missing the full registration runs instead.
            if (KeyHolder.getPrimaryKeyPair() == null || KeyHolder.getDeviceCode() == null || KeyHolder.getPrimaryKeyId() == null) {
                restartSetup();
            } else {

                // The new secondary key id is the serial plus a generated id. The server reply
                // arrives in onKeyRotationInitiated or onKeyRotationFailed.
                KeyHolder.setSecondaryKeyId(deviceId + EventIdGenerator.generateId());
                KeyHolder.setSecondaryKeyPair(deviceManager.rotateKeyPair(this, KeyHolder.getSecondaryKeyId(), this));

                KeyRotationClient keyRotationClient = new KeyRotationClient(DeviceUtils.getServerHost(prefs.getEnvironment()));
                keyRotationClient.rotateDeviceKey(this, refreshUrl, this, deviceId, deviceModel, prefs.isClientAuthOn(), deviceManager);
            }
        }
    }

    /**
     * Returns null when the sensor lookup throws, which beginRegistration treats as a sensor that
     * is not connected.
     */
    private String getDeviceSerial() {

        String serial = null;
        DeviceInfoProvider dip = DeviceInfoProvider.getInstance();
        try {
            serial = dip.getSerialNumber(this, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serial;
    }

    private String getDeviceModelName() {

        String model = null;
        DeviceInfoProvider dip = DeviceInfoProvider.getInstance();
        try {
            model = dip.getDeviceModelName(this, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * The "S" and "P" environments, and likewise "PP", store the version "9.0.0" and turn the
     * sensor-reported model into a model code kept both in preferences and in deviceModel. The
     * names are compared without regard to case, two accepted names per code. An unrecognised
     * model or another environment leaves deviceModel as it was, and an exception empties it.
     */
    private String resolveDeviceModel() {

        String model = "";
        DeviceInfoProvider dip = DeviceInfoProvider.getInstance();
        try {
            model = dip.getModel(this, this);


            if (prefs.getEnvironment().equalsIgnoreCase("S") || prefs.getEnvironment().equalsIgnoreCase("P")) {
                prefs.setRdsVer("9.0.0");

                if (model != null) {

                    if (model.equalsIgnoreCase("CBM-E3") || model.equalsIgnoreCase("MSO1300-E3")) {
                        prefs.setMi("MSO1300E3L0SW");
                        deviceModel = "MSO1300E3L0SW";
                    } else if (model.equalsIgnoreCase("CBM-E2") || model.equalsIgnoreCase("MSO1300-E2")) {
                        prefs.setMi("MSO1300E2L0SW");
                        deviceModel = "MSO1300E2L0SW";
                    } else if (model.equalsIgnoreCase("CBM-E") || model.equalsIgnoreCase("MSO1300-E")) {
                        prefs.setMi("MSO1300EL0SW");
                        deviceModel = "MSO1300EL0SW";
                    }
                } else {
                    deviceModel = "";
                }
            } else if (prefs.getEnvironment().equalsIgnoreCase("PP")) {

                prefs.setRdsVer("9.0.0");

                if (model.equalsIgnoreCase("CBM-E3") || model.equalsIgnoreCase("MSO1300-E3")) {

                    prefs.setMi("MSO1300E3L0SW");
                    deviceModel = "MSO1300E3L0SW";
                } else if (model.equalsIgnoreCase("CBM-E2") || model.equalsIgnoreCase("MSO1300-E2")) {

                    prefs.setMi("MSO1300E2L0SW");
                    deviceModel = "MSO1300E2L0SW";
                } else if (model.equalsIgnoreCase("CBM-E") || model.equalsIgnoreCase("MSO1300-E")) {

                    prefs.setMi("MSO1300EL0SW");
                    deviceModel = "MSO1300EL0SW";
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            deviceModel = "";
        }
        return deviceModel;
    }

    private void disableButtons() {

        registerButton.setEnabled(false);
        unregisterButton.setEnabled(false);
        keyRotationButton.setEnabled(false);
    }

    private void enableButtons() {

        registerButton.setEnabled(true);
        unregisterButton.setEnabled(true);
        keyRotationButton.setEnabled(true);
    }

    /**
     * Rotation needs the key alias stored as DeviceDb's second field. Without it the device is
     * registered again from the start.
     */
    private void rotateKey() {

        dismissOpenDialogs();

        String alias = DeviceDb.getSecondField(ManagementClientActivity.this, deviceId);
        if (alias != null) {

            if (deviceManager == null)
                deviceManager = KeyStoreManager.getInstance(this, this);

            if (DeviceUtils.isOldAndroid()) {

                // When KeyHolder lacks the values needed, they are restored from DeviceDb, with
                // the first field as the device code and the second as the primary key id. A
                // missing record falls back to full registration.
                if (KeyHolder.getAccessKey() == null || KeyHolder.getDeviceCode() == null) {

                    KeyHolder.setAccessKey(DeviceDb.getSecondField(ManagementClientActivity.this, deviceId));
                    String field1 = DeviceDb.getFirstField(ManagementClientActivity.this, deviceId);
                    String field2 = DeviceDb.getSecondField(ManagementClientActivity.this, deviceId);

                    if (field1 != null && field2 != null) {

                        KeyHolder.setDeviceCode(field1);
                        KeyHolder.setPrimaryKeyId(field2);
                        showProgress("Registering Device", "Please wait...");
                        renewCertificate();
                    } else {
                        beginRegistration();
                    }
                } else {
                    renewCertificate();
                }
            } else {

                // Newer Android also reloads the primary key pair through the stored alias before
                // restoring the same fields.
                if (KeyHolder.getPrimaryKeyPair() == null || KeyHolder.getDeviceCode() == null || KeyHolder.getPrimaryKeyId() == null) {

                    KeyHolder.setPrimaryKeyPair(deviceManager.loadKeyPairWithAlias(alias, deviceId));
                    String field1 = DeviceDb.getFirstField(ManagementClientActivity.this, deviceId);
                    String field2 = DeviceDb.getSecondField(ManagementClientActivity.this, deviceId);

                    if (field1 != null && field2 != null) {

                        KeyHolder.setDeviceCode(field1);
                        KeyHolder.setPrimaryKeyId(field2);
                        showProgress("Registering Device", "Please wait...");
                        renewCertificate();
                    } else {
                        beginRegistration();
                    }
                } else {
                    renewCertificate();
                }
            }
        } else {

            beginRegistration();
        }
    }

    private void handleRegistrationError(String stateValue) {

        // In telemetry mode the key material is rebuilt and the rotation is retried without asking
        // the user. Otherwise the state message is shown as a toast and the user gets a retry
        // dialog.
        if (telemetry) {

            if (DeviceUtils.isOldAndroid()) {

                String p12File = readCertificateFile(deviceId + EventIdGenerator.generateId());
                if (p12File != null) {
                    boolean isSet = deviceManager.createKeystore(deviceId, p12File, KeyHolder.getHostId(), this);

                    if (isSet) {
                        KeyHolder.setAccessKey(p12File);
                    }
                }
            } else {

                KeyHolder.setPrimaryKeyPair(deviceManager.loadKeyPair(this, KeyHolder.getPrimaryKeyId()));
            }
            renewCertificate();
        } else {

            Toast.makeText(ManagementClientActivity.this, stateValue, Toast.LENGTH_LONG).show();
            dismissProgress();
            showRetryRegistrationDialog("Registration Failed", "Do you want to retry again?");
        }
    }

    /**
     * Closes only the dialogs listed in openDialogs, so the OTP dialog and the progress spinner
     * are handled separately.
     */
    public void dismissOpenDialogs() {

        for (AlertDialog aDialog : openDialogs) {
            if (aDialog.isShowing())
                aDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        activeActivity = null;
        usbAttachFlow = false;
        // Clears OTP mode and the stored code so that neither outlives this screen. otpReceiver
        // was registered in onCreate and is always unregistered here, while the USB receiver goes
        // through its guard.
        prefs.setActivityActive(false);
        prefs.setActivityInOtpMode(false);
        prefs.setOtpData("");
        dismissProgress();
        unregisterReceiver(otpReceiver);
        unregisterUsbReceiver();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The USB receiver does not run while the activity is in the background. onResume
        // registers it again.
        unregisterUsbReceiver();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case permissionRequestCode:
                // An empty result array, from a cancelled request, or a denial both end the
                // activity. A grant repeats the granted path used in startRegistration.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (telemetry) {
                        KeyHolder.setHostId(AppUtils.getDeviceIdentifier(ManagementClientActivity.this));
                        checkRegisteredDevices(true);
                    } else {
                        if (isUsbDeviceAttached(activeActivity))
                            checkUsbDevices(ManagementClientActivity.this);
                        else
                            showActionDialog("Error", "Device not connected, Please connect fingerprint sensor", 3);
                    }
                } else {

                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        activeActivity = this;
        // Registering here means the attach, permission and detach broadcasts are handled only
        // while the activity is in the foreground.
        registerUsbReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        // This often follows onPause. The receiverRegistered guard turns the repeated unregister
        // into a no-op.
        unregisterUsbReceiver();
    }
}
