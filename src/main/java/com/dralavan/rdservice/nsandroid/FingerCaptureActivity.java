/*
 * Takes a PID_OPTIONS XML extra, validates it on a background thread, and runs one biometric
 * capture through FingerprintCaptureSession: a finger capture with optional positions, a PID built
 * from demographic options, or an OTP-only device PID. Success and most errors are returned to the
 * calling app the same way: a PID_DATA XML extra from buildPidXml, set with RESULT_OK, after which
 * the activity finishes and kills its own process. A finger capture may have to wait for USB
 * permission. In that case the request is parked in pendingAction, pendingOptions and
 * pendingPoshList, and usbReceiver resumes it when the permission broadcast arrives. The persisted
 * busy flag in deviceSettings is cleared whenever a result XML is built or the activity is torn
 * down. When there is no PID_OPTIONS text, the only work done is refreshing Firebase Remote Config
 * values.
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
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.dralavan.rdservice.nsandroid.ecsclient.FingerprintCaptureSession;
import com.dralavan.rdservice.nsandroid.ecsclient.callback.StatusCallback;
import com.dralavan.rdservice.nsandroid.ecsclient.managementclient.ManagementClientActivity;
import com.dralavan.rdservice.nsandroid.ecsclient.pid.DeviceDetails;
import com.dralavan.rdservice.nsandroid.ecsclient.pid.EncryptedPidData;
import com.dralavan.rdservice.nsandroid.ecsclient.settings.DeviceUtils;
import com.dralavan.rdservice.nsandroid.ecsclient.settings.ErrorMessages;
import com.dralavan.rdservice.nsandroid.ecsclient.settings.SessionPreferences;
import com.dralavan.rdservice.nsandroid.models.AdditionalInfo;
import com.dralavan.rdservice.nsandroid.models.CustomOptionParam;
import com.dralavan.rdservice.nsandroid.models.PiDemoOptionInfo;
import com.dralavan.rdservice.nsandroid.models.PidCustomOption;
import com.dralavan.rdservice.nsandroid.models.PidData;
import com.dralavan.rdservice.nsandroid.models.PidDataDeviceInfo;
import com.dralavan.rdservice.nsandroid.models.PidDataEncData;
import com.dralavan.rdservice.nsandroid.models.PidDataResponse;
import com.dralavan.rdservice.nsandroid.models.PidDataSkey;
import com.dralavan.rdservice.nsandroid.models.PidDemoOptionInfo;
import com.dralavan.rdservice.nsandroid.models.PidOption;
import com.dralavan.rdservice.nsandroid.models.PidOptions;
import com.dralavan.rdservice.nsandroid.util.AppUtils;
import com.dralavan.rdservice.nsandroid.utils.CommonUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class FingerCaptureActivity extends AppCompatActivity {
    /**
     * The parsed request. navigateInError passes it to buildPidXml, so error results repeat the
     * requested counts once parsing has succeeded. Before that it is null, and only the code and
     * message are filled in.
     */
    private PidOptions pidOptions;
    /**
     * Persisted settings shared with the rest of the app: the Base64 certificate, the environment
     * letter, the busy flag, registration and URL-change state, and the remote-config values
     * written by fetchRemoteConfig.
     */
    private SessionPreferences deviceSettings;
    private Activity activity;
    /**
     * Replaced on every buildPidXml call, with real device details on success or empty strings on
     * error.
     */
    private PidDataDeviceInfo deviceInfo = null;
    private WebView webView;
    /**
     * The last XML built by buildPidXml. It is returned unchanged if serialization throws, which
     * gives the empty string on a first call.
     */
    private String responseXml = "";
    private TextView messageView;
    private Handler uiHandler;
    private Thread initThread;
    private ErrorMessages errorMessages;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * The session of the capture in progress. Teardown cancels it only while the busy flag is set
     * and a session exists.
     */
    private FingerprintCaptureSession captureClient;
    /**
     * The value -1 means the option was not supplied. These are the numeric forms of the PidOption
     * strings, filled in by the validation in onCreate.
     */
    private int fingerCount = -1, presenceCount = -1, irisCount = -1, fingerType = -1, format = -1, lastErrorCode = -1, timeoutMs = -1;
    /**
     * Must stay a compile-time constant, because onRequestPermissionsResult uses it as a switch
     * case label.
     */
    private final int permissionRequestCode = 11;
    /**
     * Matched in onActivityResult to recognise the result that reports a changed server URL.
     */
    private int changeUrlRequestCode = 101;
    /**
     * Used both in the PendingIntent from requestUsbPermission and in the receiver's IntentFilter.
     * Both must use the same string, or the grant broadcast is never seen.
     */
    private final String usbPermissionAction = "scl.rdservice.nsandroid.capture.USB_PERMISSION";
    /**
     * Guards registration so that the receiver is registered once and unregistered only while
     * registered.
     */
    private boolean receiverRegistered = false;
    private boolean usbPermissionGranted = false;
    /**
     * The value 1 marks a finger capture that is waiting for USB permission, and -1 means nothing
     * is pending. usbReceiver only resets the values 2 and 3.
     */
    private int pendingAction = -1;
    private PidOptions pendingOptions;
    private List<String> pendingPoshList;
    /**
     * Registered in onCreate for the permission broadcast and for USB detach. A grant resumes the
     * parked capture, a denial reports 720, and a detach ends the request with 730.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(final android.content.Context context, final Intent intent) {
            final String action = intent.getAction();
            if (action.equals(usbPermissionAction)) {
                // The flag is set before the capture is resumed, so that startCaptureWithPosh
                // takes its capture branch instead of parking the request again.
                if (intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED)) {
                    loadCaptureWebView();
                    usbPermissionGranted = true;
                    if (pendingAction == 1) {
                        pendingAction = -1;
                        startCaptureWithPosh(pendingOptions, pendingPoshList);
                    } else if (pendingAction == 2) {
                        pendingAction = -1;
                    } else if (pendingAction == 3) {
                        pendingAction = -1;
                    }
                } else {
                    usbPermissionGranted = false;
                    // A refused permission ends the request. The caller gets PID_DATA with code
                    // 720 and nothing is retried.
                    navigateInError(null, "720", "Device not ready, Permission deny by user");
                }
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                // Unplugging any USB device during the request goes through finishWithError, which
                // also adds the DNC extra.
                finishWithError("730", "Capture Failed");
            }
        }
    };

    /**
     * Reports the first rule that fails through navigateInError. The language must be valid if
     * given. For the Pi options, ms must be P or E, mv and lmv must be integers from 1 to 100, the
     * name must be at most 60 characters, lname requires a language, and the gender must be M, F
     * or T (all letter codes ignoring case).
     */
    private void validateDemoOptions(PidDemoOptionInfo pidDemoOptionInfo) {
        // When several rules fail, only the first is reported. navigateInError returns at once, so
        // each failing branch returns right after calling it.
        if (pidDemoOptionInfo.getLang() != null && !CommonUtils.isValidLanguage(pidDemoOptionInfo.getLang())) {
            navigateInError(null, ErrorMessages.CODE_DEMO, errorMessages.getMessage(ErrorMessages.CODE_DEMO));
        } else if (pidDemoOptionInfo.getPiDemoOptionInfo() != null && pidDemoOptionInfo.getPiDemoOptionInfo() != null) {
            PiDemoOptionInfo piDemoOptionInfo = pidDemoOptionInfo.getPiDemoOptionInfo();
            if (piDemoOptionInfo.getMs() != null) {
                if (piDemoOptionInfo.getMs().equalsIgnoreCase("P")) {
                    if (piDemoOptionInfo.getMv() != null) {
                        try {
                            int i = Integer.parseInt(piDemoOptionInfo.getMv());
                            if (i < 1 || i > 100) {
                                navigateInError(null, ErrorMessages.CODE_DEMO, errorMessages.getMessage(ErrorMessages.CODE_DEMO));
                                return;
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            navigateInError(null, ErrorMessages.CODE_DEMO, errorMessages.getMessage(ErrorMessages.CODE_DEMO));
                            return;
                        }
                    }
                } else if (!piDemoOptionInfo.getMs().equalsIgnoreCase("E")) {
                    navigateInError(null, ErrorMessages.CODE_DEMO, errorMessages.getMessage(ErrorMessages.CODE_DEMO));
                    return;
                }
            }
            // This range check runs for any ms value, including none. For example, mv "0", "101"
            // or "x" each fail, while mv "100" passes.
            if (piDemoOptionInfo.getMv() != null) {
                try {
                    int i = Integer.parseInt(piDemoOptionInfo.getMv());
                    if (i < 1 || i > 100) {
                        navigateInError(null, ErrorMessages.CODE_DEMO, errorMessages.getMessage(ErrorMessages.CODE_DEMO));
                        return;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    navigateInError(null, ErrorMessages.CODE_DEMO, errorMessages.getMessage(ErrorMessages.CODE_DEMO));
                    return;
                }
            }
            // The limit is on the string length. A 61-character name fails, and a 60-character
            // name passes.
            if (piDemoOptionInfo.getName() != null && piDemoOptionInfo.getName().length() > 60) {
                navigateInError(null, ErrorMessages.CODE_DEMO, errorMessages.getMessage(ErrorMessages.CODE_DEMO));
                return;
            } else if (piDemoOptionInfo.getLname() != null && pidDemoOptionInfo.getLang() == null) {
                navigateInError(null, ErrorMessages.CODE_DEMO, errorMessages.getMessage(ErrorMessages.CODE_DEMO));
                return;
            }
            // Parsed with Integer.parseInt, so surrounding spaces such as " 5" fail as well as
            // out-of-range values.
            if (piDemoOptionInfo.getLmv() != null) {
                try {
                    int i = Integer.parseInt(piDemoOptionInfo.getLmv());
                    if (i < 1 || i > 100) {
                        navigateInError(null, ErrorMessages.CODE_DEMO, errorMessages.getMessage(ErrorMessages.CODE_DEMO));
                        return;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    navigateInError(null, ErrorMessages.CODE_DEMO, errorMessages.getMessage(ErrorMessages.CODE_DEMO));
                    return;
                }
            }
            if (piDemoOptionInfo.getGender() != null) {
                String gender = piDemoOptionInfo.getGender();
                if (!gender.equalsIgnoreCase("M") && !gender.equalsIgnoreCase("F") && !gender.equalsIgnoreCase("T")) {
                    navigateInError(null, ErrorMessages.CODE_DEMO, errorMessages.getMessage(ErrorMessages.CODE_DEMO));
                    return;
                }
            }
        }

    }

    /**
     * Builds the PID from the demographic options without asking for USB permission. The custom
     * options must first pass the signature and time check, and the session is given the stored
     * certificate and the optional hex key.
     */
    private void startCapture(final PidOptions options) {
        if (isCustomOptionValid(options.getCustomOption())) {
            // The stored certificate is Base64 with no line breaks. It is decoded into bytes and
            // handed to the session as a stream.
            ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(deviceSettings.getUidaiCertificate(), Base64.NO_WRAP));
            captureClient = new FingerprintCaptureSession(activity, bais, getCustomKey(options.getCustomOption()));
            captureClient.generatePid(options, new StatusCallback() {
                @Override
                public void onDeviceInfo(String deviceInfo, final EncryptedPidData encryptedPidData) {
                    // The callback may arrive off the UI thread, so setting the result and
                    // finishing are posted to the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            syncUiThread();
                            Intent intent = new Intent();
                            // The code "0" goes into the response as the success code, together
                            // with the encrypted data and the request's counts.
                            intent.putExtra("PID_DATA", buildPidXml(encryptedPidData, options, "0", null));
                            setResult(Activity.RESULT_OK, intent);
                            Log.e("Android: ", "stop:  onSuccess()");
                            finish();
                            // finish() and setResult run first. killProcess then ends the whole
                            // app process, not just this activity.
                            Process.killProcess(Process.myPid());
                        }
                    });
                }

                @Override
                public void onError(String errCode, final String errMsg) {
                    // The flag is cleared so that the next request is not refused by the busy
                    // check in onCreate.
                    deviceSettings.setFingerDeviceBusy(false);
                    navigateInError(null, errCode, errMsg);
                }
            });
        } else {
            // Code 999 is used when the basappid, timeflag or bassign parameters are missing,
            // unsigned or out of date.
            navigateInError(null, "999", "Internal Error. You are not authorised user.");
        }
    }

    /**
     * Needs the custom options to pass the signature and time check, and a supported scanner to be
     * attached. The request is parked first, so a permission grant delivered to usbReceiver can
     * call this method again with the same options and position list.
     */
    private void startCaptureWithPosh(final PidOptions options, final List<String> poshList) {
        if (isCustomOptionValid(options.getCustomOption())) {
            // checkUsbDevice may start a permission request as a side effect. It returns true even
            // when permission is still missing.
            if (checkUsbDevice(activity)) {
                pendingAction = 1;
                pendingOptions = options;
                pendingPoshList = poshList;
                byte[] key = getCustomKey(options.getCustomOption());
                // Without permission this call ends here. The capture starts later from
                // usbReceiver, when the grant broadcast arrives.
                if (usbPermissionGranted) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(deviceSettings.getUidaiCertificate(), Base64.NO_WRAP));
                    captureClient = new FingerprintCaptureSession(activity, bais, key);
                    // poshList may be null, which is the case when no positions were requested.
                    captureClient.startFingerCapture(options, poshList, new StatusCallback() {
                        @Override
                        public void onDeviceInfo(String deviceInfo, final EncryptedPidData encryptedPidData) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    syncUiThread();
                                    deviceSettings.setFingerDeviceBusy(false);
                                    Intent intent = new Intent();
                                    intent.putExtra("PID_DATA", buildPidXml(encryptedPidData, options, "0", null));
                                    setResult(Activity.RESULT_OK, intent);
                                    Log.e("Android: ", "stop:  onSuccess()");
                                    finish();
                                    Process.killProcess(Process.myPid());
                                }
                            });
                        }

                        @Override
                        public void onError(String errCode, final String errMsg) {
                            Log.e("Android: ", "stop:  onFailure()" + errMsg);
                            deviceSettings.setFingerDeviceBusy(false);
                            navigateInError(null, errCode, errMsg);
                        }
                    });
                }
            } else {
                // Code 720 is reported when no attached USB device has one of the accepted vendor
                // IDs.
                navigateInError(null, "720", "Device not ready");
            }
        } else {
            navigateInError(null, "999", "Internal Error. You are not authorised user.");
        }
    }

    /**
     * Used on back press and on USB detach. It cancels any running capture and returns an error
     * PID_DATA through the same result mechanism as navigateInError, then unregisters the receiver
     * and ends the process.
     */
    private void finishWithError(String errCode, String errMsg) {
        if (deviceSettings.isFingerDeviceBusy() && captureClient != null) {
            captureClient.cancelCapture();
        }
        deviceSettings.setFingerDeviceBusy(false);
        syncUiThread();
        Intent intent = new Intent();
        // Unlike navigateInError, this path always adds the DNC extra, whatever the error code.
        intent.putExtra("DNC", "Device Not Connected");
        intent.putExtra("PID_DATA", buildPidXml(null, null, errCode, errMsg));
        setResult(Activity.RESULT_OK, intent);
        // The receiver is unregistered here because the process is killed right after, and
        // onDestroy may not get to do it.
        unregisterUsbReceiver(this);
        finish();
        Process.killProcess(Process.myPid());
    }

    /**
     * Shows a dialog that cannot be dismissed, so every path out of it goes through a button. In
     * date-time mode, the single OK opens the date settings and reports CODE_INTERNAL. Otherwise
     * OK reads "Proceed" and opens the management client, while Cancel opens the date settings and
     * reports CODE_INTERNAL.
     */
    private void showDialog(final String title, final String msg, final boolean isDateTimePopup) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = LayoutInflater.from(FingerCaptureActivity.this);
                View dialogLayout = inflater.inflate(R.layout.custom_failed_dialog, null);
                TextView titleTV = (TextView) dialogLayout.findViewById(R.id.title_tv);
                TextView msgTV = (TextView) dialogLayout.findViewById(R.id.msg_tv);
                Button okButton = (Button) dialogLayout.findViewById(R.id.ok_btn);
                Button cancelButton = (Button) dialogLayout.findViewById(R.id.cancel_btn);
                if (isDateTimePopup) {
                    // INVISIBLE rather than GONE, so the Cancel button keeps its place in the
                    // layout.
                    cancelButton.setVisibility(View.INVISIBLE);
                } else {
                    okButton.setText("Proceed");
                    cancelButton.setVisibility(View.VISIBLE);
                }
                titleTV.setText(title);
                msgTV.setText(msg);
                AlertDialog.Builder builder = new AlertDialog.Builder(FingerCaptureActivity.this);
                builder.setView(dialogLayout);
                final AlertDialog dialog = builder.create();
                // Together with the next line, this stops back press and outside taps from closing
                // the dialog without a button action.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (isDateTimePopup) {
                            Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
                            startActivity(intent);
                            navigateInError(null, ErrorMessages.CODE_INTERNAL, "Device date time is not set to automatic.");
                        } else {
                            // The Telemetry extra is set to true for the management client. This
                            // path finishes without setting a PID_DATA result.
                            Intent intent = new Intent(FingerCaptureActivity.this, ManagementClientActivity.class);
                            intent.putExtra("Telemetry", true);
                            startActivity(intent);
                            finish();
                        }

                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
                        startActivity(intent);
                        navigateInError(null, ErrorMessages.CODE_INTERNAL, "Management client not sync with Management Server. So please refresh manually or replugged device.");
                    }
                });
            }
        });
    }


    /**
     * Returns true at the first device whose vendor ID matches, and reports whether it already has
     * permission through usbPermissionGranted. For example, with one matching device lacking
     * permission, a request is sent, the flag becomes false and the method still returns true.
     */
    private boolean checkUsbDevice(android.content.Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();
        if (!usbDeviceList.isEmpty()) {
            for (Map.Entry<String, UsbDevice> entry : usbDeviceList.entrySet()) {
                UsbDevice usbDevice = entry.getValue();
                int deviceVID = usbDevice.getVendorId();
                // only the supported scanner vendor IDs are handled
                if ((deviceVID == 8797) || (deviceVID == 1947)) {
                    if (!usbManager.hasPermission(usbDevice)) {
                        usbPermissionGranted = false;
                        // The request goes to requestUsbPermission, which asks for every matching
                        // device and not only this one.
                        requestUsbPermission(context);
                    } else {
                        usbPermissionGranted = true;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true only when basappid, timeflag and bassign are all present and non-empty, the
     * Base64 bassign verifies as a signature over basappid, and timeflag is close to the device
     * clock. Parameter names match ignoring case. Entries with a null name or value are skipped,
     * and a later duplicate overwrites an earlier one.
     */
    private boolean isCustomOptionValid(PidCustomOption customOption) {
        String basAppId = "", timeFlag = "", basSign = "";
        // With no custom options there is nothing to verify, so the request is treated as
        // unauthorised.
        if (customOption == null || customOption.getCustomOptionParamList() == null || customOption.getCustomOptionParamList().size() == 0) {
            return false;
        }
        for (CustomOptionParam customOptionParam : customOption.getCustomOptionParamList()) {
            if (customOptionParam.getParamName() == null || customOptionParam.getParamValue() == null) {
                continue;
            }
            if (customOptionParam.getParamName().equalsIgnoreCase("basappid")) {
                basAppId = customOptionParam.getParamValue();
            } else if (customOptionParam.getParamName().equalsIgnoreCase("timeflag")) {
                timeFlag = customOptionParam.getParamValue();
            } else if (customOptionParam.getParamName().equalsIgnoreCase("bassign")) {
                basSign = customOptionParam.getParamValue();
            }

        }
        if (basAppId != null && !basAppId.isEmpty() && timeFlag != null && !timeFlag.isEmpty() && basSign != null && !basSign.isEmpty()) {
            // Base64.DEFAULT accepts encoded text with or without line breaks.
            if (CommonUtils.verifySignature(Base64.decode(basSign, Base64.DEFAULT), basAppId)) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                    Date timeFlagDate, currentDate;
                    // The time flag is parsed, formatted and parsed again with the same pattern.
                    // The current time is formatted and parsed too, so both values carry whole
                    // seconds only.
                    timeFlagDate = sdf.parse(sdf.format(sdf.parse(timeFlag)));
                    currentDate = sdf.parse(sdf.format(new Date()));
                    // the age of the time flag must be less than 2 minutes either way
                    long ageMinutes = (currentDate.getTime() - timeFlagDate.getTime()) / 60000;
                    if (ageMinutes > -2 && ageMinutes < 2) {
                        return true;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * The return value is reversed from what a validity check might suggest. True means an error
     * has already been reported and the caller must stop, and false means the list is accepted.
     * Lists longer than 10 entries fail before getPoshStatus is asked. From getPoshStatus, 0, 2
     * and 3 map to distinct errors and any other value passes.
     */
    private boolean validatePosh(List<String> poshList) {
        int poshError = 0;
        if (poshList.size() > 10) {
            navigateInError(null, ErrorMessages.CODE_POSH, errorMessages.getMessage(ErrorMessages.CODE_POSH));
        } else if ((poshError = CommonUtils.getPoshStatus(poshList)) == 0) {
            navigateInError(null, ErrorMessages.CODE_POSH, errorMessages.getMessage(ErrorMessages.CODE_POSH));
        } else if (poshError == 2) {
            navigateInError(null, ErrorMessages.CODE_FACE_MATCH, errorMessages.getMessage(ErrorMessages.CODE_FACE_MATCH));
        } else if (poshError == 3) {
            navigateInError(null, ErrorMessages.CODE_IRIS_UNSUPPORTED, errorMessages.getMessage(ErrorMessages.CODE_IRIS_UNSUPPORTED));
        } else {
            return false;
        }
        return true;
    }

    /**
     * Asks for permission on every attached device with a matching vendor ID. The answer comes
     * back as a usbPermissionAction broadcast handled by usbReceiver.
     */
    private void requestUsbPermission(android.content.Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();
        if (!usbDeviceList.isEmpty()) {
            for (Map.Entry<String, UsbDevice> entry : usbDeviceList.entrySet()) {
                UsbDevice usbDevice = entry.getValue();
                int deviceVID = usbDevice.getVendorId();
                if ((deviceVID == 8797) || (deviceVID == 1947)) {
                    // Request code 0 and an Intent with no extras. The granted flag and the device
                    // are added by the system when it answers.
                    PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(usbPermissionAction), 0);
                    usbManager.requestPermission(usbDevice, mPermissionIntent);
                }
            }
        }
    }

    /**
     * Follows the same path as startCapture, but asks the session for generateDevicePid, which is
     * used when only an OTP is given. Here too no USB device check is made.
     */
    private void startOtpCapture(final PidOptions options) {
        if (isCustomOptionValid(options.getCustomOption())) {
            ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(deviceSettings.getUidaiCertificate(), Base64.NO_WRAP));
            captureClient = new FingerprintCaptureSession(activity, bais, getCustomKey(options.getCustomOption()));
            captureClient.generateDevicePid(options, new StatusCallback() {
                @Override
                public void onDeviceInfo(String s, final EncryptedPidData encryptedPidData) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            syncUiThread();
                            Intent intent = new Intent();
                            intent.putExtra("PID_DATA", buildPidXml(encryptedPidData, options, "0", null));
                            setResult(Activity.RESULT_OK, intent);
                            Log.e("Android: ", "stop:  onSuccess()");
                            finish();
                            Process.killProcess(Process.myPid());
                        }
                    });
                }

                @Override
                public void onError(String errCode, final String errMsg) {
                    deviceSettings.setFingerDeviceBusy(false);
                    navigateInError(null, errCode, errMsg);
                }
            });
        } else {
            navigateInError(null, "999", "Internal Error. You are not authorised user.");
        }
    }

    /**
     * Returns the hex-decoded value of the first parameter named key (ignoring case) with non-null
     * name and value, or null when there is none. The result goes straight to the
     * FingerprintCaptureSession constructor.
     */
    private byte[] getCustomKey(PidCustomOption customOption) {
        if (customOption == null || customOption.getCustomOptionParamList() == null || customOption.getCustomOptionParamList().size() == 0) {
            return null;
        }
        for (CustomOptionParam customOptionParam : customOption.getCustomOptionParamList()) {
            if (customOptionParam.getParamName() != null && customOptionParam.getParamValue() != null) {
                if (customOptionParam.getParamName().equalsIgnoreCase("key")) {
                    return DeviceUtils.hexToBytes(customOptionParam.getParamValue());
                }
            }
        }
        return null;
    }

    private void unregisterUsbReceiver(android.content.Context context) {
        // The flag check is needed because Context.unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered. finishWithError and
        // onDestroy can both reach this method.
        if (receiverRegistered) {
            context.unregisterReceiver(usbReceiver);
        }
        receiverRegistered = false;
    }

    /**
     * Listens for the permission answer and for USB detach. The flag keeps a second call from
     * registering the same receiver twice.
     */
    private void registerUsbReceiver(android.content.Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(usbPermissionAction);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (!receiverRegistered) {
            context.registerReceiver(usbReceiver, filter);
        }
        receiverRegistered = true;
    }

    private void initViews() {
        webView = (WebView) findViewById(R.id.web_view);
        messageView = (TextView) findViewById(R.id.msg_tv);
    }

    /**
     * Shows the bundled capture animation. It is posted to the UI thread because it is called from
     * the init thread and from usbReceiver.
     */
    private void loadCaptureWebView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.setWebViewClient(new WebViewClient() {
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                    }
                });
                webView.getSettings().setJavaScriptEnabled(true);
                webView.loadUrl("file:///android_asset/finger1.gif");
                // Hardware layers are used from KitKat on, and software layers on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            }
        });
    }

    /**
     * Posts an empty task to the UI thread and returns without waiting for it to run.
     */
    private void syncUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Needed only from Android M on, as onCreate calls it there. If the permission is missing, the
     * answer arrives in onRequestPermissionsResult. If it is already granted, the flag is recorded
     * at once.
     */
    private void requestPhoneStatePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,  new String[]{
                            Manifest.permission.READ_PHONE_STATE},
                    permissionRequestCode);
        } else {
            deviceSettings.setAllPermissionGranted(true);
        }
    }

    /**
     * Posted to the UI thread because it is called from the init thread and the completion
     * listener is tied to this activity. Values are read even when the fetch fails. In that case
     * the previously activated values, or the defaults from remote_config_defaults, are used.
     */
    private void fetchRemoteConfig() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // onCreate turns developer mode off, so in practice the cache lasts 3600 seconds
                // and a fetch within an hour reuses cached values.
                long cacheExpiration = remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled() ? 0 : 3600;
                remoteConfig.fetch(cacheExpiration).addOnCompleteListener(FingerCaptureActivity.this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            remoteConfig.activateFetched();
                        }
                        long latestTime = remoteConfig.getLong("alarm_time");
                        String latestPlayStoreLink = remoteConfig.getString("l0h_rds_link");
                        deviceSettings.setPlayStoreLink(latestPlayStoreLink);
                        // A stored alarm time of 0 means none has been saved yet. The value is
                        // then stored and ensureServiceRunning is called with false. A changed
                        // value calls it with true, and an equal value does nothing.
                        if (deviceSettings.getAlarmTime() == 0) {
                            deviceSettings.setAlarmTime(latestTime);
                            DeviceUtils.ensureServiceRunning(FingerCaptureActivity.this, false);
                        } else if (latestTime != deviceSettings.getAlarmTime()) {
                            deviceSettings.setAlarmTime(latestTime);
                            DeviceUtils.ensureServiceRunning(FingerCaptureActivity.this, true);
                        }
                    }
                });
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == changeUrlRequestCode && resultCode == Activity.RESULT_OK && data != null) {
            boolean isUrlChanged = data.getBooleanExtra("changeUrl", false);
            if (isUrlChanged) {
                if (deviceSettings.isRegistrationDone()) {
                    deviceSettings.resetPreferences();
                    deviceSettings.setUrlChanged(true);
                    finish();
                    Process.killProcess(Process.myPid());
                } else {
                    finish();
                    Process.killProcess(Process.myPid());
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        finishWithError("730", "Capture Failed");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger_capture);
        activity = this;
        uiHandler = new Handler();
        initViews();
        registerUsbReceiver(activity);
        deviceSettings = new SessionPreferences(activity);
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // With developer mode off, fetchRemoteConfig uses its one-hour cache.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build();
        remoteConfig.setConfigSettings(configSettings);
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPhoneStatePermission();
        } else {
            deviceSettings.setAllPermissionGranted(true);
        }
        errorMessages = ErrorMessages.getInstance();
        // Captured as final so that the worker thread can read the launch extras.
        final Bundle extras = getIntent().getExtras();
        initThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (extras != null) {
                    String pidOptionsStringXml = extras.getString("PID_OPTIONS");
                    if (pidOptionsStringXml != null && !pidOptionsStringXml.isEmpty()) {
                        try {
                            Serializer serializer = new Persister();
                            // A malformed XML string throws here and ends in the catch below with
                            // CODE_PID_OPTIONS.
                            pidOptions = serializer.read(PidOptions.class, pidOptionsStringXml);
                            PidOption option = pidOptions.getPidOption();
                            loadCaptureWebView();

                            // The checks run in a fixed order, and the first failing one ends the
                            // request: automatic date and time must be on, the device must not
                            // need re-initialising, and no other capture may be marked busy.
                            if(!CommonUtils.isAutoTimeEnabled(activity)){
                                showDialog("Time & Date not in Sync", "Please set Date & Time to automatic after clicking OK", true);
                            } else if (deviceSettings.isUrlChanged()) {
                                navigateInError(null, ErrorMessages.CODE_REINIT_NEEDED, "Device needs to be re initialized");
                            } else if (deviceSettings.isFingerDeviceBusy()) {
                                navigateInError(null, ErrorMessages.CODE_DEVICE_BUSY, errorMessages.getMessage(ErrorMessages.CODE_DEVICE_BUSY));
                            } else {
                                // A given env must equal the stored environment, ignoring case.
                                // Without env, the stored environment must be "P".
                                if (option.getEnv() != null) {
                                    if (!deviceSettings.getEnvironment().equalsIgnoreCase(option.getEnv())) {
                                        navigateInError(null, ErrorMessages.CODE_INTERNAL, errorMessages.getMessage(ErrorMessages.CODE_INTERNAL));
                                        return;
                                    }
                                } else if (!deviceSettings.getEnvironment().equalsIgnoreCase("P")) {
                                    navigateInError(null, ErrorMessages.CODE_INTERNAL, errorMessages.getMessage(ErrorMessages.CODE_INTERNAL));
                                    return;
                                }
                                usbPermissionGranted = false;
                                if (option != null) {
                                    // When each of these eight fields is the text "null", the
                                    // request becomes a one-finger capture. fCount is set to "1"
                                    // and the timeout to "30000", and the other fields are copied
                                    // unchanged.
                                    if (option.getFormat().equalsIgnoreCase("null") &&
                                            option.getPidVer().equalsIgnoreCase("null") &&
                                            option.getfCount().equalsIgnoreCase("null") &&
                                            option.getfType().equalsIgnoreCase("null") &&
                                            option.getiCount().equalsIgnoreCase("null") &&
                                            option.getpCount().equalsIgnoreCase("null") &&
                                            option.getPosh().equalsIgnoreCase("null") &&
                                    option.getOtp().equalsIgnoreCase("null")) {

                                        PidOption pidOption = new PidOption("1", option.getfType(), option.getiCount(), option.getiType(), option.getpCount(), option.getpType(), option.getFormat(), option.getPidVer(), "30000", option.getOtp(), option.getWadh(), option.getEnv(), option.getPosh());
                                        PidOptions pidOptions = new PidOptions(FingerCaptureActivity.this.pidOptions.getVer(), pidOption, FingerCaptureActivity.this.pidOptions.getPidDemoOption(), FingerCaptureActivity.this.pidOptions.getCustomOption());
                                        startCaptureWithPosh(pidOptions, null);

                                    } else if (option.getfCount().isEmpty()) {
                                        navigateInError(null, ErrorMessages.CODE_FCOUNT, errorMessages.getMessage(ErrorMessages.CODE_FCOUNT));
                                    } else if (option.getiCount().isEmpty()) {
                                        navigateInError(null, ErrorMessages.CODE_ICOUNT, errorMessages.getMessage(ErrorMessages.CODE_ICOUNT));
                                    } else if (option.getpCount().isEmpty()) {
                                        navigateInError(null, ErrorMessages.CODE_FACE_MATCH, errorMessages.getMessage(ErrorMessages.CODE_FACE_MATCH));
                                    } else if (option.getfType().isEmpty()) {
                                        navigateInError(null, ErrorMessages.CODE_FTYPE, errorMessages.getMessage(ErrorMessages.CODE_FTYPE));
                                    } else if (option.getFormat().isEmpty()) {
                                        navigateInError(null, ErrorMessages.CODE_FORMAT, errorMessages.getMessage(ErrorMessages.CODE_FORMAT));
                                    } else if (option.getPidVer().isEmpty()) {
                                        navigateInError(null, ErrorMessages.CODE_PID_VERSION, errorMessages.getMessage(ErrorMessages.CODE_PID_VERSION));
                                    } else if (option.getTimeout().isEmpty()) {
                                        navigateInError(null, ErrorMessages.CODE_TIMEOUT, errorMessages.getMessage(ErrorMessages.CODE_TIMEOUT));
                                    } else if (option.getPosh().isEmpty()) {
                                        navigateInError(null, ErrorMessages.CODE_POSH, errorMessages.getMessage(ErrorMessages.CODE_POSH));
                                    } else {
                                        String[] poshDevices = null;
                                        // Resets every numeric option to -1, meaning not given,
                                        // before the fields are parsed below.
                                        fingerCount = presenceCount = irisCount = fingerType = format = lastErrorCode = timeoutMs = -1;
                                        if (pidOptions.getPidDemoOption() != null) {
                                            validateDemoOptions(pidOptions.getPidDemoOption());
                                        }
                                        // Only 0 and 1 are accepted. buildPidXml later writes "0"
                                        // as type X and any other value as P.
                                        if (!option.getFormat().equalsIgnoreCase("null")) {
                                            try {
                                                format = Integer.parseInt(option.getFormat());
                                                if (format != 0 && format != 1) {
                                                    navigateInError(null, ErrorMessages.CODE_FORMAT, errorMessages.getMessage(ErrorMessages.CODE_FORMAT));
                                                    return;
                                                }
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                                navigateInError(null, ErrorMessages.CODE_FORMAT, errorMessages.getMessage(ErrorMessages.CODE_FORMAT));
                                                return;
                                            }
                                        }
                                        // Only PID version "2.0", or none, is supported. Any other
                                        // value reaches CODE_PID_VERSION at the end of this block.
                                        if (option.getPidVer().equalsIgnoreCase("null") || option.getPidVer().equalsIgnoreCase("2.0")) {
                                            if (!option.getTimeout().equalsIgnoreCase("null")) {
                                                try {
                                                    // A timeout of 0 passes this check, and only
                                                    // negative or non-numeric values are rejected.
                                                    timeoutMs = Integer.parseInt(option.getTimeout());
                                                    if (timeoutMs < 0) {
                                                        navigateInError(null, ErrorMessages.CODE_TIMEOUT, errorMessages.getMessage(ErrorMessages.CODE_TIMEOUT));
                                                        return;
                                                    }
                                                } catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                    navigateInError(null, ErrorMessages.CODE_TIMEOUT, errorMessages.getMessage(ErrorMessages.CODE_TIMEOUT));
                                                    return;
                                                }
                                            }
                                            if (!option.getfCount().equalsIgnoreCase("null")) {
                                                try {
                                                    // fCount is not range-checked here. The branches
                                                    // below accept 0 or -1 for non-finger requests and 1
                                                    // to 10 for finger captures, and reject everything
                                                    // else.
                                                    fingerCount = Integer.parseInt(option.getfCount());
                                                } catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                    navigateInError(null, ErrorMessages.CODE_FCOUNT, errorMessages.getMessage(ErrorMessages.CODE_FCOUNT));
                                                    return;
                                                }
                                            }
                                            if (!option.getiCount().equalsIgnoreCase("null")) {
                                                try {
                                                    irisCount = Integer.parseInt(option.getiCount());
                                                    // 1 or 2 irises get the unsupported-iris error, and
                                                    // any other non-zero count gets CODE_ICOUNT. For
                                                    // example, "3" gives CODE_ICOUNT and "0" passes.
                                                    if ((irisCount == 1) || (irisCount == 2)) {
                                                        navigateInError(null, ErrorMessages.CODE_IRIS_UNSUPPORTED, errorMessages.getMessage(ErrorMessages.CODE_IRIS_UNSUPPORTED));
                                                        return;
                                                    } else if (irisCount != 0) {
                                                        navigateInError(null, ErrorMessages.CODE_ICOUNT, errorMessages.getMessage(ErrorMessages.CODE_ICOUNT));
                                                        return;
                                                    }
                                                } catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                    navigateInError(null, ErrorMessages.CODE_ICOUNT, errorMessages.getMessage(ErrorMessages.CODE_ICOUNT));
                                                    return;
                                                }
                                            }
                                            if (!option.getpCount().equalsIgnoreCase("null")) {
                                                try {
                                                    presenceCount = Integer.parseInt(option.getpCount());
                                                    // Only a pCount of 0 or -1 is accepted. Any other
                                                    // number, or text that is not a number, reports
                                                    // CODE_FACE_MATCH.
                                                    if ((presenceCount == -1) || (presenceCount == 0)) {
                                                        if ((fingerType == -1) || (fingerType == 0)) {
                                                        } else {
                                                            navigateInError(null, ErrorMessages.CODE_FTYPE, errorMessages.getMessage(ErrorMessages.CODE_FTYPE));
                                                            return;
                                                        }
                                                    } else {
                                                        navigateInError(null, ErrorMessages.CODE_FACE_MATCH, errorMessages.getMessage(ErrorMessages.CODE_FACE_MATCH));
                                                        return;
                                                    }
                                                } catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                    navigateInError(null, ErrorMessages.CODE_FACE_MATCH, errorMessages.getMessage(ErrorMessages.CODE_FACE_MATCH));
                                                    return;
                                                }
                                            }
                                            if (!option.getfType().equalsIgnoreCase("null")) {
                                                try {
                                                    fingerType = Integer.parseInt(option.getfType());
                                                    // Only finger type 0 is accepted.
                                                    if (fingerType != 0) {
                                                        navigateInError(null, ErrorMessages.CODE_FTYPE, errorMessages.getMessage(ErrorMessages.CODE_FTYPE));
                                                        return;
                                                    }
                                                } catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                    navigateInError(null, ErrorMessages.CODE_FTYPE, errorMessages.getMessage(ErrorMessages.CODE_FTYPE));
                                                    return;
                                                }
                                            }
                                            if (!option.getPosh().equalsIgnoreCase("null")) {
                                                // Positions are comma-separated. A single entry
                                                // passes the count check when it is UNKNOWN
                                                // (ignoring case) or when fCount is 1. Several
                                                // entries must match fCount exactly, so "a,b" with
                                                // fCount 2 goes on to validatePosh, while with
                                                // fCount 3 it reports CODE_POSH.
                                                poshDevices = option.getPosh().split("[,]");
                                                if (poshDevices.length == 1) {
                                                    if ((poshDevices[0].equalsIgnoreCase("UNKNOWN")) || (poshDevices.length == fingerCount)) {
                                                        // A true result means validatePosh has already
                                                        // reported the error, so this thread only has to
                                                        // stop.
                                                        if (validatePosh(Arrays.asList(poshDevices))) {
                                                            return;
                                                        }
                                                    } else {
                                                        navigateInError(null, ErrorMessages.CODE_POSH, errorMessages.getMessage(ErrorMessages.CODE_POSH));
                                                        return;
                                                    }
                                                } else if (poshDevices.length == fingerCount) {
                                                    if (validatePosh(Arrays.asList(poshDevices))) {
                                                        return;
                                                    }
                                                } else {
                                                    navigateInError(null, ErrorMessages.CODE_POSH, errorMessages.getMessage(ErrorMessages.CODE_POSH));
                                                    return;
                                                }
                                            }
                                            // With no fingers requested, the demographic options
                                            // take priority over the OTP. Pa, Pfa or Pi options
                                            // lead to startCapture, and otherwise an OTP that is
                                            // not "null" leads to startOtpCapture. If neither is
                                            // given, the request is reported as CODE_FCOUNT.
                                            if ((fingerCount == 0) || (fingerCount == -1)) {
                                                PidDemoOptionInfo pidDemoOptionInfo = pidOptions.getPidDemoOption();
                                                if (pidDemoOptionInfo != null) {
                                                    if ((pidDemoOptionInfo.getPaDemoOptionInfo() != null) || (pidDemoOptionInfo.getPfaDemoOptionInfo() != null) || (pidDemoOptionInfo.getPiDemoOptionInfo() != null)) {
                                                        startCapture(pidOptions);
                                                    } else if ((pidOptions.getPidOption().getOtp() != null) && (!pidOptions.getPidOption().getOtp().equalsIgnoreCase("null"))) {
                                                        startOtpCapture(pidOptions);
                                                    } else {
                                                        navigateInError(null, ErrorMessages.CODE_FCOUNT, errorMessages.getMessage(ErrorMessages.CODE_FCOUNT));
                                                    }

                                                } else if ((pidOptions.getPidOption().getOtp() != null) && (!pidOptions.getPidOption().getOtp().equalsIgnoreCase("null"))) {
                                                    startOtpCapture(pidOptions);
                                                } else {
                                                    navigateInError(null, ErrorMessages.CODE_FCOUNT, errorMessages.getMessage(ErrorMessages.CODE_FCOUNT));
                                                }

                                            } else if ((fingerCount > 0) && (fingerCount < 11)) {
                                                if (timeoutMs == -1) {
                                                    PidOption pidOption = new PidOption(option.getfCount(), option.getfType(), option.getiCount(), option.getiType(), option.getpCount(), option.getpType(), option.getFormat(), option.getPidVer(), "30000", option.getOtp(), option.getWadh(), option.getEnv(), option.getPosh());
                                                    PidOptions pidOptions = new PidOptions(FingerCaptureActivity.this.pidOptions.getVer(), pidOption, FingerCaptureActivity.this.pidOptions.getPidDemoOption(), FingerCaptureActivity.this.pidOptions.getCustomOption());
                                                    if (poshDevices != null) {
                                                        startCaptureWithPosh(pidOptions, Arrays.asList(poshDevices));
                                                    } else {
                                                        startCaptureWithPosh(pidOptions, null);
                                                    }
                                                } else {
                                                    if (poshDevices != null) {
                                                        startCaptureWithPosh(pidOptions, Arrays.asList(poshDevices));
                                                    } else {
                                                        startCaptureWithPosh(pidOptions, null);
                                                    }
                                                }
                                            } else {
                                                // For example, fCount 11 or -5 ends here with
                                                // CODE_FCOUNT.
                                                navigateInError(null, ErrorMessages.CODE_FCOUNT, errorMessages.getMessage(ErrorMessages.CODE_FCOUNT));
                                            }
                                        } else {
                                            navigateInError(null, ErrorMessages.CODE_PID_VERSION, errorMessages.getMessage(ErrorMessages.CODE_PID_VERSION));
                                        }
                                    }
                                } else {
                                    navigateInError(null, ErrorMessages.CODE_PID_OPTIONS, errorMessages.getMessage(ErrorMessages.CODE_PID_OPTIONS));
                                }

                            }
                        } catch (Exception e) {
                            // Any exception in parsing or validation, such as an option field left
                            // null by the XML, is reported as CODE_PID_OPTIONS.
                            e.printStackTrace();
                            navigateInError(null, ErrorMessages.CODE_PID_OPTIONS, errorMessages.getMessage(ErrorMessages.CODE_PID_OPTIONS));
                        }

                    } else {
                        // With no PID_OPTIONS text, only the remote config refresh runs. No result
                        // is set and the activity stays open.
                        fetchRemoteConfig();
                    }
                }

            }
        });
        initThread.start();
    }

    @Override
    protected void onDestroy() {
        syncUiThread();
        if (deviceSettings.isFingerDeviceBusy() && captureClient != null) {
            captureClient.cancelCapture();
        }
        deviceSettings.setFingerDeviceBusy(false);
        unregisterUsbReceiver(activity);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case permissionRequestCode: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    deviceSettings.setAllPermissionGranted(true);
                    checkUsbDevice(activity);
                } else {
                    finish();
                }
                return;
            }
        }
    }

    /**
     * Clears the busy flag, then builds a PidData response and serializes it with Simple XML
     * behind an XML declaration. Success passes encryptedPidData with code "0". Errors pass null
     * data with the error code and message. When encryptedPidData is given, options must be given
     * too, because the data format is read from them.
     */
    public String buildPidXml(EncryptedPidData encryptedPidData, PidOptions options, String errCode, String errMsg) {
        try {
            deviceSettings.setFingerDeviceBusy(false);
            String fCount, fType, iCount, iType, pCount, pType, format;
            PidDataResponse pidDataResponse = null;
            if (options != null) {
                fCount = options.getPidOption().getfCount();
                // The literal text "null" in a count or type field is written as a missing value.
                if (fCount.equalsIgnoreCase("null")) {
                    fCount = null;
                }
                fType = options.getPidOption().getfType();
                if (fType.equalsIgnoreCase("null")) {
                    fType = null;
                }
                // When a count and a type are both present, the type is forced to "0". For
                // example, fCount "2" with fType "1" is written with fType "0".
                if (fCount != null && fType != null) {
                    fType = "0";
                }
                iCount = options.getPidOption().getiCount();
                if (iCount.equalsIgnoreCase("null")) {
                    iCount = null;
                }
                iType = options.getPidOption().getiType();
                if (iType.equalsIgnoreCase("null")) {
                    iType = null;
                }
                if (iCount != null && iType != null) {
                    iType = "0";
                }
                pCount = options.getPidOption().getpCount();
                if (pCount.equalsIgnoreCase("null")) {
                    pCount = null;
                }
                pType = options.getPidOption().getpType();
                if (pType.equalsIgnoreCase("null")) {
                    pType = null;
                }
                // Without capture data, the point count and quality score remain null.
                if (encryptedPidData == null) { // without capture data, nmPoints and qScore stay null
                    pidDataResponse = new PidDataResponse(errCode, errMsg, fCount, fType, iCount, iType, pCount, pType, null, null);
                } else {
                    pidDataResponse = new PidDataResponse(errCode, errMsg, fCount, fType, iCount, iType, pCount, pType, encryptedPidData.getNmPoints(), encryptedPidData.getQScore());
                }
            } else { // without options, only the error code and message are set
                pidDataResponse = new PidDataResponse(errCode, errMsg, null, null, null, null, null, null, null, null);

            }

            // The success path copies the key identifier, wrapped key, HMAC, encrypted data and
            // the device details from the session into the response.
            if (encryptedPidData != null) {
                PidDataSkey dataSkey = new PidDataSkey(encryptedPidData.getKeyIdentifier(), encryptedPidData.getWrappedKey());
                format = options.getPidOption().getFormat();
                // Format "0" becomes type "X". Anything else, including "1", becomes "P".
                if (format.equalsIgnoreCase("0")) {
                    format = "X";
                } else {
                    format = "P";
                }
                PidDataEncData dataEncData = new PidDataEncData(format, encryptedPidData.getEncryptedData());
                String hmac = encryptedPidData.getHmacValue();
                DeviceDetails details = encryptedPidData.getDeviceDetails();
                List<CustomOptionParam> params = new ArrayList<CustomOptionParam>();
                // The serial number is written twice, under the names serial_number and srno.
                params.add(new CustomOptionParam("serial_number", details.getSerialNumber()));
                params.add(new CustomOptionParam("srno", details.getSerialNumber()));
                AdditionalInfo info = new AdditionalInfo(params);
                deviceInfo = new PidDataDeviceInfo(details.getDpId(), details.getRdsId(), details.getRdsVer(), details.getDc(), details.getMi(), details.getMc(), info);

                PidData pidData = new PidData(pidDataResponse, deviceInfo, dataSkey, hmac, dataEncData);
                Serializer serializer = new Persister();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                serializer.write(pidData, baos);
                responseXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" + AppUtils.streamToString(new ByteArrayInputStream(baos.toByteArray()));
            } else {
                // Error responses carry empty strings in place of the key, data and device fields,
                // so the XML keeps the same elements.
                PidDataEncData dataEncData = new PidDataEncData("", "");
                PidDataSkey dataSkey = new PidDataSkey("", "");
                deviceInfo = new PidDataDeviceInfo("", "", "", "", "", "", null);
                PidData pidData = new PidData(pidDataResponse, deviceInfo, dataSkey, "", dataEncData);
                Serializer serializer = new Persister();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                serializer.write(pidData, baos);
                responseXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" + AppUtils.streamToString(new ByteArrayInputStream(baos.toByteArray()));
            }
        } catch (Exception e) {
            // A failure while building or serializing is only logged. The caller then gets the
            // previous responseXml value.
            e.printStackTrace();
        }
        return responseXml;
    }

    /**
     * Returns at once, because the reporting work runs later on the UI thread. Callers must
     * therefore stop their own flow after calling it. The codes dnr and dnc also add an extra
     * keyed by the code exactly as passed. SYNC opens the management-client dialog instead of
     * returning a result. Every other code returns PID_DATA built from the current pidOptions and
     * ends the process.
     */
    public void navigateInError(final EncryptedPidData encryptedPidData, final String errCode, final String errMsg) {
        syncUiThread();
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                if (errCode.equalsIgnoreCase("dnr")) {
                    intent.putExtra(errCode, "Device Not Registered");
                }
                if (errCode.equalsIgnoreCase("dnc")) {
                    intent.putExtra(errCode, "Device Not Connected");
                }
                if (errCode.equalsIgnoreCase("SYNC")) {
                    // This branch sets no result and does not finish. The dialog's buttons decide
                    // what happens next.
                    showDialog("RD Service NOT Ready", "Management client not sync with Management Server. So please refresh manually or replugged device", false);
                } else {
                    intent.putExtra("PID_DATA", buildPidXml(encryptedPidData, pidOptions, errCode, errMsg));
                    setResult(Activity.RESULT_OK, intent);
                    Log.e("Android: ", "stop:  navigateInError()");
                    finish();
                    Process.killProcess(Process.myPid());
                }
            }
        });
    }

    /**
     * Renders HTML text into messageView on the UI thread. From Android N on it uses the compact
     * mode flag, and before that the one-argument fromHtml.
     */
    public void showHtmlMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    messageView.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    messageView.setText(Html.fromHtml(message));
                }
            }
        });
    }
}
