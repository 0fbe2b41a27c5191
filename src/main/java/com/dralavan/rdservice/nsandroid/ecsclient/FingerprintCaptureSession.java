/*
 * Drives a USB fingerprint sensor through a multi-finger capture and turns the templates into
 * encrypted PID data, reporting through a StatusCallback or ResultCallback. startFingerCapture
 * checks that the device is connected, registered and synced, stores the options, finger names and
 * callback in fields, and calls startCapture, which asks the sensor for one template. The sensor
 * then calls back into onTemplateCaptured, which stores each template and requests the next one
 * until the count is reached, then hands all templates and the quality and minutiae strings to
 * PidRequestBuilder. Sensor failures arrive through the listener methods and are mapped to error
 * codes by handleCaptureError. generatePid and generateDevicePid build PID data without a capture,
 * and getDeviceDetails returns device information after the same checks as a capture.
 */
package com.dralavan.rdservice.nsandroid.ecsclient;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.dralavan.rdservice.nsandroid.FingerCaptureActivity;
import com.dralavan.rdservice.nsandroid.ecsclient.callback.ResultCallback;
import com.dralavan.rdservice.nsandroid.ecsclient.callback.StatusCallback;
import com.dralavan.rdservice.nsandroid.ecsclient.device.DeviceDb;
import com.dralavan.rdservice.nsandroid.ecsclient.device.ErrorListener;
import com.dralavan.rdservice.nsandroid.ecsclient.device.KeyStoreManager;
import com.dralavan.rdservice.nsandroid.ecsclient.encryption.PidRequestBuilder;
import com.dralavan.rdservice.nsandroid.ecsclient.pid.DeviceDetails;
import com.dralavan.rdservice.nsandroid.ecsclient.pid.EncryptedPidData;
import com.dralavan.rdservice.nsandroid.ecsclient.sensor.DeviceInfoProvider;
import com.dralavan.rdservice.nsandroid.ecsclient.sensor.SensorEventListener;
import com.dralavan.rdservice.nsandroid.ecsclient.sensor.model.CaptureError;
import com.dralavan.rdservice.nsandroid.ecsclient.sensor.model.CaptureProgress;
import com.dralavan.rdservice.nsandroid.ecsclient.sensor.model.RegistrationState;
import com.dralavan.rdservice.nsandroid.ecsclient.settings.ErrorMessages;
import com.dralavan.rdservice.nsandroid.ecsclient.settings.SessionPreferences;
import com.dralavan.rdservice.nsandroid.models.PidOptions;
import com.dralavan.rdservice.nsandroid.util.AppUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the sensor's event listener and the key store's error listener, so each captureTemplate
 * call here passes this session as the receiver of results.
 */
public class FingerprintCaptureSession implements ErrorListener, SensorEventListener {

    private Activity activity;
    private InputStream inputStream;
    private DeviceInfoProvider sensor;
    private SessionPreferences deviceSession;
    private KeyStoreManager deviceManager;
    /**
     * Finger position names from the caller; used only when their count equals fCount, and read
     * from the end of the list backwards.
     */
    private List<String> fingerNames;
    /**
     * Raw fCount and timeout strings from the PID options; both are parsed again on every capture
     * in the sequence, so they must stay unchanged until it ends.
     */
    private String fingerCountText = "";
    private String timeoutText = "";
    /**
     * Fingers still to capture; decremented once per non-null template and then used as the index
     * into fingerNames.
     */
    private int remainingFingers = 0;
    private boolean isSimpleCapture = true;
    private PidOptions pidOptions;
    /**
     * Templates of one capture sequence, replaced with a new map by startCapture.
     */
    private HashMap<String, byte[]> capturedTemplates;
    private StatusCallback callback;
    /**
     * Comma-terminated lists with one entry per event, e.g. "10,12," after two templates; they are
     * sent to the PID builder as they stand.
     */
    private String minutiaeCounts = "";
    private String qualityScores = "";

    public FingerprintCaptureSession() {
    }


    /**
     * Sets up the session preferences and the key store manager, passing this session in as the
     * ErrorListener, then picks the sensor: the firmware variant when firmware bytes are given,
     * otherwise the instance from getInstance.
     */
    public FingerprintCaptureSession(Activity activity, InputStream inputStream, byte[] firmware) {
        this.activity = activity;
        this.inputStream = inputStream;
        deviceSession = new SessionPreferences(activity);
        deviceManager = KeyStoreManager.getInstance(this, activity);
        if (firmware != null) {
            sensor = DeviceInfoProvider.withFirmware(firmware);
        } else {
            sensor = DeviceInfoProvider.getInstance();
        }
    }

    /**
     * Reports whether any attached USB device has one of the two accepted vendor IDs; an empty
     * device list returns false at once, and other devices are skipped.
     */
    private boolean isDeviceConnected(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        if (deviceList.isEmpty()) {
            return false;
        } else {
            for (Map.Entry<String, UsbDevice> list : deviceList.entrySet()) {
                UsbDevice device = list.getValue();
                int deviceVID = device.getVendorId();
                if ((deviceVID == 0x225d) || (deviceVID == 0x079b)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void startCapture() {
        try {
            // fCount must be non-blank and parse to 1 through 10; a non-numeric value throws
            // NumberFormatException, caught below and reported as CODE_INTERNAL with the exception
            // message.
            if (fingerCountText.trim().isEmpty()) {
                callback.onError(ErrorMessages.CODE_FCOUNT, "Invalid value for fCount");
                return;
            } else {
                remainingFingers = Integer.parseInt(fingerCountText);
                if (remainingFingers <= 0 || remainingFingers >= 11) {
                    callback.onError(ErrorMessages.CODE_FCOUNT, "Invalid value for fCount");
                    return;
                }
            }
            // The timeout arrives in milliseconds and is cut to whole seconds, with anything under
            // a second raised to 1: "500" gives 1, "1500" gives 1, "20000" gives 20.
            int timeout = 0;
            if (timeoutText.trim().isEmpty()) {
                callback.onError(ErrorMessages.CODE_TIMEOUT, "Invalid value for timeout");
                return;
            } else {
                timeout = Integer.parseInt(timeoutText);
                if ((timeout / 1000) == 0) {// milliseconds to seconds, at least 1
                    timeout = 1;
                } else {
                    timeout = timeout / 1000;
                }
                if (timeout == 0) {
                    callback.onError(ErrorMessages.CODE_TIMEOUT, "Invalid value for timeout");
                    return;
                }
            }

            // A new map per sequence keeps templates from an earlier capture out of this PID; the
            // busy flag is raised before the sensor is asked.
            capturedTemplates = new HashMap<>();
            deviceSession.setFingerDeviceBusy(true);

            // Names are used only when the list size equals fCount; the first prompt uses the last
            // name, e.g. fCount 3 with [A, B, C] asks for C, and underscores become spaces.
            if (fingerNames != null && fingerNames.size() == Integer.parseInt(fingerCountText)) {
                String finger = fingerNames.get(remainingFingers - 1);
                if (finger.equalsIgnoreCase("UNKNOWN")) {
                    ((FingerCaptureActivity) activity).showHtmlMessage("Please put your finger");
                } else {
                    ((FingerCaptureActivity) activity).showHtmlMessage("Please put your <b>" + finger.replace("_", " ") + "</b> finger");
                }
            } else {
                ((FingerCaptureActivity) activity).showHtmlMessage("Please put your finger");
            }
            // Nothing is returned here; the template comes back through onTemplateCaptured and
            // failures through the error callbacks.
            sensor.captureTemplate(timeout, this, activity);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(ErrorMessages.CODE_INTERNAL, e.getMessage());
        }

    }


    /**
     * Scales a positive reading by 100/255 with integer division: 255 gives 100, 128 gives 50;
     * zero or negative readings are appended unscaled.
     */
    private void appendQuality(int quality) {
        if (quality > 0) {
            int finQuality = (quality * 100) / 255;
            qualityScores = qualityScores + finQuality + ",";
        } else {
            qualityScores = qualityScores + quality + ",";
        }
    }

    /**
     * Derives the minutiae count from template length, taking 30 bytes as fixed overhead and 6
     * bytes per point: a 90-byte template gives 10.
     */
    private void appendMinutiaeCount(byte[] template) {
        int minutiaeCount = (template.length - 30) / 6;
        minutiaeCounts = minutiaeCounts + minutiaeCount + ",";
    }

    /**
     * Maps sensor errors onto callback codes: permission and communication problems both become
     * CODE_DEVICE_NOT_READY, a timeout CODE_CAPTURE_TIMEOUT, an abort CODE_CAPTURE_FAILED, and
     * anything else CODE_INTERNAL; nothing is reported while no callback is set.
     */
    private void handleCaptureError(CaptureError err) {
        if (callback != null) {
            if (err.equals(CaptureError.USB_PERMISSION_REQUIRED)) {
                callback.onError(ErrorMessages.CODE_DEVICE_NOT_READY, "Give permission to take fingerprint");
            } else if (err.equals(CaptureError.COMMUNICATION_ERROR)) {
                callback.onError(ErrorMessages.CODE_DEVICE_NOT_READY, "Please replugged the fingerprint and try again");
            } else if (err.equals(CaptureError.REQUEST_TIMED_OUT)) {
                callback.onError(ErrorMessages.CODE_CAPTURE_TIMEOUT, "Capture Timeout");
            } else if (err.equals(CaptureError.COMMAND_ABORTED)) {
                callback.onError(ErrorMessages.CODE_CAPTURE_FAILED, "Capture Failed");
            } else {
                callback.onError(ErrorMessages.CODE_INTERNAL, "Internal Error");
            }
        }
    }


    /**
     * Asks the sensor to abort the current capture; exceptions are printed and not passed to the
     * callback.
     */
    public void cancelCapture() {
        try {
            sensor.abortCapture(this, activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onErrorMessage(String reason) {

    }

    @Override
    public void onFingerProgress(int quality) {
        // Each progress reading adds one entry to qualityScores, so the string holds one value per
        // reading.
        appendQuality(quality);
    }

    @Override
    public void onTemplateCaptured(byte[] template) {
        int timeout = 0;
        String finger = "UNKNOWN";
        ((FingerCaptureActivity) activity).showHtmlMessage("Finger capture successfully");
        // A non-null template counts as one captured finger; a null one goes to the else branch,
        // which waits and retries without changing the count.
        if (template != null) {

            // Decrementing first makes the count the index of the finger just captured: with three
            // names the first template is stored under index 2 and the next prompt uses index 1.
            remainingFingers--;
            appendMinutiaeCount(template);

            if (fingerNames != null && fingerNames.size() == Integer.parseInt(fingerCountText)) {
                capturedTemplates.put(fingerNames.get(remainingFingers), template);
                if (remainingFingers > 0) {
                    finger = fingerNames.get(remainingFingers - 1);
                }
            } else if (fingerNames != null && fingerNames.size() == 1) {
                capturedTemplates.put("" + remainingFingers, template);
            } else {
                capturedTemplates.put("" + remainingFingers, template);
            }

            // More fingers remain: pause 600 ms on the thread that delivered this callback,
            // recompute the timeout as startCapture does, prompt, and request the next template.
            if (remainingFingers > 0) {
                try {
                    Thread.sleep(600);
                    timeout = Integer.parseInt(timeoutText);
                    if ((timeout / 1000) == 0) {// milliseconds to seconds, at least 1
                        timeout = 1;
                    } else {
                        timeout = timeout / 1000;
                    }

                    if (finger.equalsIgnoreCase("UNKNOWN")) {
                        ((FingerCaptureActivity) activity).showHtmlMessage("Please put your another finger");
                    } else {
                        ((FingerCaptureActivity) activity).showHtmlMessage("Please put your <b>" + finger.replace("_", " ") + "</b> finger");
                    }
                    sensor.captureTemplate(timeout, this, activity);
                } catch (Exception e) {
                    // A failed follow-up request lowers the busy flag and ends the sequence with
                    // CODE_CAPTURE_FAILED.
                    deviceSession.setFingerDeviceBusy(false);
                    e.printStackTrace();
                    callback.onError(ErrorMessages.CODE_CAPTURE_FAILED, "Problem in finger capture");
                }
            } else {
                // All fingers captured: build the PID from the collected templates together with
                // the minutiae and quality strings.
                if (isSimpleCapture) {
                    try {
                        String deviceId = sensor.getDeviceId(this, activity);
                        // Simple mode uses the XML builder with null options; startFingerCapture
                        // clears isSimpleCapture, so sessions started there take the options
                        // branch below.
                        EncryptedPidData encryptedPidData = new PidRequestBuilder(activity, inputStream).createFingerPidFromXml(capturedTemplates, deviceId, deviceManager, null, minutiaeCounts, qualityScores);
                        if (encryptedPidData != null) {
                            // Result code "0" marks success. Any other value is passed on as the
                            // error code, with the result message as the message.
                            if (encryptedPidData.getResultCode().equalsIgnoreCase("0")) {
                                if (callback != null) {
                                    // The busy flag is lowered before the caller hears the
                                    // outcome, so the device is free when the callback runs.
                                    deviceSession.setFingerDeviceBusy(false);
                                    callback.onDeviceInfo("Pid created successfully", encryptedPidData);
                                }
                            } else {
                                if (callback != null) {
                                    deviceSession.setFingerDeviceBusy(false);
                                    callback.onError(encryptedPidData.getResultCode(), encryptedPidData.getResultMessage());
                                }
                            }
                        } else {
                            if (callback != null) {
                                deviceSession.setFingerDeviceBusy(false);
                                // A null result from the builder is reported as CODE_INTERNAL.
                                callback.onError(ErrorMessages.CODE_INTERNAL, "Problem occurred in pid generation");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onError(ErrorMessages.CODE_CAPTURE_FAILED, "Problem in finger capture");
                    }

                } else {
                    try {
                        String deviceId = sensor.getDeviceId(this, activity);
                        // Same outcome handling as the simple branch, but the caller's pidOptions
                        // go to createFingerPid.
                        EncryptedPidData encryptedPidData = new PidRequestBuilder(activity, inputStream).createFingerPid(capturedTemplates, deviceId, deviceManager, pidOptions, minutiaeCounts, qualityScores);

                        if (encryptedPidData != null) {
                            if (encryptedPidData.getResultCode().equalsIgnoreCase("0")) {
                                if (callback != null) {
                                    deviceSession.setFingerDeviceBusy(false);
                                    callback.onDeviceInfo("Pid created successfully", encryptedPidData);
                                }
                            } else {
                                if (callback != null) {
                                    deviceSession.setFingerDeviceBusy(false);
                                    callback.onError(encryptedPidData.getResultCode(), encryptedPidData.getResultMessage());
                                }
                            }

                        } else {
                            if (callback != null) {
                                deviceSession.setFingerDeviceBusy(false);
                                callback.onError(ErrorMessages.CODE_INTERNAL, "Problem occurred in pid generation");
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onError(ErrorMessages.CODE_CAPTURE_FAILED, "Problem in finger capture");
                    }

                }


            }
        } else {
            // Null template: the count is unchanged, so the same finger is asked for again after
            // the same 600 ms pause; finger is still "UNKNOWN" here, so the generic prompt is
            // shown.
            try {
                Thread.sleep(600);
                timeout = Integer.parseInt(timeoutText);
                if ((timeout / 1000) == 0) {// milliseconds to seconds, at least 1
                    timeout = 1;
                } else {
                    timeout = timeout / 1000;
                }

                if (finger.equalsIgnoreCase("UNKNOWN")) {
                    ((FingerCaptureActivity) activity).showHtmlMessage("Please put your another finger");
                } else {
                    ((FingerCaptureActivity) activity).showHtmlMessage("Please put your <b>" + finger.replace("_", " ") + "</b> finger");
                }
                sensor.captureTemplate(timeout, this, activity);
            } catch (Exception e) {
                deviceSession.setFingerDeviceBusy(false);
                e.printStackTrace();
                callback.onError(ErrorMessages.CODE_CAPTURE_FAILED, "Problem in finger capture");
            }
        }
    }


    /**
     * Checks in order, each with its own code: connected (DNC), registered (DNR), synced (SYNC);
     * only then updates the environment with the device serial and returns device details. Results
     * go to resultCallback, not the session callback.
     */
    public void getDeviceDetails(ResultCallback resultCallback) {
        try {
            boolean isDeviceConnected = isDeviceConnected(activity);
            if (isDeviceConnected) {
                String deviceId = sensor.getDeviceId(this, activity);
                // A device counts as registered when DeviceDb holds a non-empty first field for
                // its id.
                String deviceCode = DeviceDb.getFirstField(activity, deviceId);
                if (deviceCode == null || deviceCode.isEmpty()) {
                    resultCallback.onError("DNR", "Device not registered");
                    return;
                }

                boolean isRDSync = deviceSession.isSyncMc();
                if (isRDSync) {
                    String deviceSerial = sensor.getSerialNumber(this, activity);
                    // The environment is updated with the serial before the details are built.
                    AppUtils.updateEnvironment(activity, deviceSession.getEnvironment(), deviceSerial);

                    DeviceDetails deviceDetails = new PidRequestBuilder(activity, inputStream).buildDeviceInfo(deviceId, deviceManager, true);
                    resultCallback.onResult(deviceDetails);
                } else {
                    resultCallback.onError("SYNC", "Device not synced with management server");
                }
            } else {
                resultCallback.onError("DNC", "Device not connected");
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including from the sensor calls, ends with CODE_INTERNAL and the
            // exception message.
            resultCallback.onError(ErrorMessages.CODE_INTERNAL, e.getMessage());
        }
    }

    /**
     * All four sensor error callbacks share one mapping, so a new CaptureError value lands in the
     * CODE_INTERNAL case until handleCaptureError names it.
     */
    @Override
    public void onDeviceError(CaptureError err) {
        handleCaptureError(err);
    }

    @Override
    public void onCaptureError(CaptureError err) {
        handleCaptureError(err);
    }

    @Override
    public void onPermissionError(CaptureError err) {
        handleCaptureError(err);
    }

    @Override
    public void onAbortError(CaptureError err) {
        handleCaptureError(err);
    }

    @Override
    public void onCaptureProgress(CaptureProgress progress) {

    }

    /**
     * Only NOT_REGISTERED is reported, as DNR; other states pass without effect.
     */
    @Override
    public void onRegistrationState(RegistrationState state) {
        if (state.equals(RegistrationState.NOT_REGISTERED)) {
            if (callback != null) {
                callback.onError("DNR", "Device Not Registered");
            }
        }

    }

    /**
     * Builds PID data without a capture: the sync check comes first and returns before any field
     * changes, then the device id, or "" when no device is attached, goes to the builder with the
     * connection flag. No registration check is made here.
     */
    public void generatePid(PidOptions pid, StatusCallback callback) {

        try {
            EncryptedPidData encryptedPidData = null;
            boolean isRDSync = deviceSession.isSyncMc();
            if (!isRDSync) {
                if (callback != null) {
                    callback.onError("SYNC", "Device not synced with management server");
                }
                return;
            }

            boolean isDeviceConnected = isDeviceConnected(activity);
            String deviceId = "";
            if (isDeviceConnected) {
                deviceId = sensor.getDeviceId(this, activity);
            }
            // Kept in fields so later sensor callbacks report to this caller.
            pidOptions = pid;
            this.callback = callback;
            encryptedPidData = new PidRequestBuilder(activity, inputStream).createPidData(deviceId, pidOptions, deviceManager, isDeviceConnected);

            if (encryptedPidData != null) {
                if (callback != null) {
                    callback.onDeviceInfo("Pid created successfully", encryptedPidData);
                }
            } else {
                if (callback != null) {
                    callback.onError(ErrorMessages.CODE_INTERNAL, "Problem occur in pid generation");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Builder or sensor exceptions are reported as CODE_CAPTURE_FAILED, unlike the
            // null-result case, which uses CODE_INTERNAL.
            callback.onError(ErrorMessages.CODE_CAPTURE_FAILED, "Problem occur in pid generation");
        }


    }

    /**
     * Stores the options, finger names and callback before any check, so any error raised from
     * here on, including later sensor callbacks, reaches the new callback.
     */
    public void startFingerCapture(PidOptions pid, List<String> poshList, StatusCallback callback) {
        try {
            pidOptions = pid;
            this.callback = callback;
            fingerCountText = pid.getPidOption().getfCount();
            timeoutText = pid.getPidOption().getTimeout();
            fingerNames = poshList;
            // Routes the final PID build in onTemplateCaptured to createFingerPid with these
            // options.
            isSimpleCapture = false;

            boolean isDeviceConnected = isDeviceConnected(activity);
            if (isDeviceConnected) {
                String deviceId = sensor.getDeviceId(this, activity);
                String deviceCode = DeviceDb.getFirstField(activity, deviceId);
                if (deviceCode == null || deviceCode.isEmpty()) {
                    this.callback.onError("DNR", "Device not registered");
                    return;
                }

                // Registration is checked before sync, so an unregistered device reports DNR even
                // when sync is also missing.
                boolean isRDSync = deviceSession.isSyncMc();
                if (isRDSync) {
                    String deviceSerial = sensor.getSerialNumber(this, activity);
                    AppUtils.updateEnvironment(activity, deviceSession.getEnvironment(), deviceSerial);

                    // Environment refresh happens before startCapture, which then validates fCount
                    // and timeout.
                    startCapture();
                } else {
                    this.callback.onError("SYNC", "Device not synced with management server");
                }
            } else {
                this.callback.onError("DNC", "Device not connected");
            }

        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(ErrorMessages.CODE_CAPTURE_FAILED, "Problem in finger capture");
        }

    }


    /**
     * Same flow and error codes as generatePid, differing only in calling createPidDataV2.
     */
    public void generateDevicePid(PidOptions pid, StatusCallback callback) {
        try {
            EncryptedPidData encryptedPidData = null;
            boolean isRDSync = deviceSession.isSyncMc();
            if (!isRDSync) {
                if (callback != null) {
                    callback.onError("SYNC", "Device not synced with management server");
                }
                return;
            }

            boolean isDeviceConnected = isDeviceConnected(activity);
            String deviceId = "";
            if (isDeviceConnected) {
                deviceId = sensor.getDeviceId(this, activity);
            }
            pidOptions = pid;
            this.callback = callback;
            encryptedPidData = new PidRequestBuilder(activity, inputStream).createPidDataV2(deviceId, pidOptions, deviceManager, isDeviceConnected);

            if (encryptedPidData != null) {
                if (callback != null) {
                    callback.onDeviceInfo("Pid created successfully", encryptedPidData);
                }
            } else {
                if (callback != null) {
                    callback.onError(ErrorMessages.CODE_INTERNAL, "Problem occur in pid generation");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(ErrorMessages.CODE_CAPTURE_FAILED, "Problem occur in pid generation");
        }
    }

}
