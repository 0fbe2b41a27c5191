/*
 * Answers a device-info request by returning two XML strings, DEVICE_INFO and RD_SERVICE_INFO,
 * through setResult, then finishes. A worker thread looks for a USB device with vendor ID 8797 or
 * 1947. With no device, or when the session reports a changed URL, the activity finishes with
 * empty or NOTREADY XML. Otherwise initClient builds the real XML, either straight away or after
 * usbReceiver gets a USB permission grant. The builders share resultCode and resultMessage: each
 * builder writes them and later steps read them. The order of calls therefore decides which status
 * and which DNR or DNC extra the caller sees.
 */
package com.dralavan.rdservice.nsandroid;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.dralavan.rdservice.nsandroid.util.AppUtils;
import com.dralavan.rdservice.nsandroid.ecsclient.FingerprintCaptureSession;
import com.dralavan.rdservice.nsandroid.ecsclient.callback.ResultCallback;
import com.dralavan.rdservice.nsandroid.ecsclient.pid.DeviceDetails;
import com.dralavan.rdservice.nsandroid.ecsclient.settings.SessionPreferences;
import com.dralavan.rdservice.nsandroid.models.AdditionalInfo;
import com.dralavan.rdservice.nsandroid.models.CustomOptionParam;
import com.dralavan.rdservice.nsandroid.models.DeviceInformation;
import com.dralavan.rdservice.nsandroid.models.InterfaceInfo;
import com.dralavan.rdservice.nsandroid.models.RDServiceInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class DeviceInfoActivity extends Activity {
    /**
     * Differs from DashboardActivity's action, so each activity's receiver reacts only to its own
     * permission requests.
     */
    private final String usbPermissionAction = "scl.rdservice.nsandroid.deviceInfo.USB_PERMISSION";
    private SessionPreferences deviceSession;
    private boolean receiverRegistered = false;
    private Activity activity;
    private FingerprintCaptureSession managementClient;
    /**
     * Written as a side effect by the XML builders and device-detail callbacks. An extra keyed by
     * the code is added only when it reads DNR or DNC (case-insensitive).
     */
    private String resultCode, resultMessage;
    /**
     * Set by checkUsbDevice and by usbReceiver. It decides whether the worker thread goes straight
     * to initClient.
     */
    private boolean permissionGranted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = DeviceInfoActivity.this;
        deviceSession = new SessionPreferences(activity);

        registerUsbReceiver(activity);

        // The USB scan and, when permission is already held, initClient run off the main thread.
        // The finish helpers post their work back through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (checkUsbDevice(activity)) {

                    if (deviceSession.isUrlChanged())
                        finishNotRegistered();
                    else {
                        // Without permission, checkUsbDevice has already sent a request. The
                        // thread then ends, and usbReceiver continues the flow.
                        if (permissionGranted)
                            initClient();
                    }

                } else {
                    finishWithResult(false);
                }
            }
        }).start();
    }

    /**
     * resultCode is reset to empty here, but buildEmptyDeviceInfoXml sets it to DNC inside the
     * runnable. So even a permission denial returns a DNC extra with "Device not Connected", next
     * to the NOTREADY XML.
     */
    private void finishWithResult(boolean isPermissionDeny) {
        resultMessage = "";
        resultCode = "";

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("DEVICE_INFO", buildEmptyDeviceInfoXml());
                resultIntent.putExtra("RD_SERVICE_INFO", buildNotReadyInfoXml(isPermissionDeny, false));

                if (resultCode.equalsIgnoreCase("DNR") ||
                        resultCode.equalsIgnoreCase("DNC")) {

                    resultIntent.putExtra(resultCode, resultMessage);
                }

                setResult(Activity.RESULT_OK, resultIntent);
                Log.e("Android: ", "stop:  onCreate()" + getIntent().getAction());
                finish();
            }
        });
    }

    /**
     * Returns true for the first matching device in map iteration order and records whether
     * permission is held. When it is not, it also sends a permission request, so every call can
     * prompt the user again.
     */
    private boolean checkUsbDevice(Context context) {

        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();

        if (!deviceList.isEmpty()) {

            for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {

                UsbDevice usbDevice = entry.getValue();

                int deviceVID = usbDevice.getVendorId();

                if (deviceVID == 8797
                        || deviceVID == 1947) {

                    if (!manager.hasPermission(usbDevice)) {
                        permissionGranted = false;
                        requestUsbPermission(context);
                    } else {
                        permissionGranted = true;
                    }

                    return true;
                }
            }

        }

        return false;

    }

    /**
     * Requests permission for every matching device. All replies share this activity's action and
     * go to usbReceiver.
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
     * buildEmptyDeviceInfoXml sets resultCode to DNC, and the assignments after it overwrite that.
     * The result is an extra keyed DNR with "Device Not Registered" and NOTREADY service info.
     */
    private void finishNotRegistered() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("DEVICE_INFO", buildEmptyDeviceInfoXml());

                // Must come after buildEmptyDeviceInfoXml, or its DNC would replace DNR.
                resultCode = "DNR";
                resultMessage = "Device Not Registered";
                resultIntent.putExtra("RD_SERVICE_INFO", buildNotReadyInfoXml(false, true));

                if (resultCode.equalsIgnoreCase("DNR") ||
                        resultCode.equalsIgnoreCase("DNC")) {

                    resultIntent.putExtra(resultCode, resultMessage);
                }

                setResult(Activity.RESULT_OK, resultIntent);
                Log.e("Android: ", "stop:  onCreate()" + getIntent().getAction());
                finish();
            }
        });

    }

    /**
     * Skips unregistering when the receiver was never registered, which would otherwise throw.
     */
    private void unregisterUsbReceiver(Context context) {

        if (receiverRegistered)
            context.unregisterReceiver(usbReceiver);

        receiverRegistered = false;

    }

    /**
     * Runs on the worker thread from onCreate, or on the main thread when reached from
     * usbReceiver.
     */
    private void initClient() {

        // Expects the stored certificate as Base64 without line breaks. The decoded bytes feed the
        // capture session through a stream.
        InputStream inputStream = new ByteArrayInputStream(Base64.decode(deviceSession.getUidaiCertificate(),
                Base64.NO_WRAP));

        managementClient = new FingerprintCaptureSession(activity, inputStream,
                null);

        resultMessage = "";
        resultCode = "";

        Intent resultIntent = new Intent();
        // Device info is built first because its callback or error branch sets resultCode.
        // buildServiceInfoXml then reads that code. For example, an onError with SYNC yields
        // NOTREADY "not sync" service info.
        resultIntent.putExtra("DEVICE_INFO", buildDeviceInfoXml());
        resultIntent.putExtra("RD_SERVICE_INFO", buildServiceInfoXml());

        if (resultCode.equalsIgnoreCase("DNR") ||
                resultCode.equalsIgnoreCase("DNC")) {

            resultIntent.putExtra(resultCode, resultMessage);
        }

        setResult(Activity.RESULT_OK, resultIntent);
        Log.e("Android: ", "stop:  onCreate()" + getIntent().getAction());
        finish();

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

                // The grant flag comes from the same "permission" extra as
                // UsbManager.EXTRA_PERMISSION_GRANTED. A grant builds the real result, and a
                // denial returns the permission-denied NOTREADY XML.
                if (intent.getExtras().getBoolean("permission")) {
                    permissionGranted = true;
                    initClient();
                } else {
                    permissionGranted = false;
                    finishWithResult(true);
                }

            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                // Any USB detach ends the request with not-connected XML, whichever device was
                // removed.
                finishWithResult(false);
            }
        }
    };

    /**
     * Besides returning empty device XML, it sets resultCode to DNC with "Device not Connected",
     * which the callers rely on.
     */
    private String buildEmptyDeviceInfoXml() {
        DeviceInformation deviceInformation = new DeviceInformation("", "", "", "", "", "", null);

        Serializer deviceInfoSerializer = new Persister();
        ByteArrayOutputStream deviceInfoStream = new ByteArrayOutputStream();
        try {
            deviceInfoSerializer.write(deviceInformation, deviceInfoStream);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String deviceInfo = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" +
                AppUtils.streamToString(new ByteArrayInputStream(deviceInfoStream.toByteArray()));
        resultCode = "DNC";
        resultMessage = "Device not Connected";
        return deviceInfo;
    }

    /**
     * Lists the CAPTURE and DEVICEINFO interfaces and picks one status. The order of precedence
     * is: not connected, DNR, SYNC, busy (USED), then READY.
     */
    public String buildServiceInfoXml() {

        RDServiceInfo rdServiceInfo;
        List<InterfaceInfo> interfaceInfoList = new ArrayList<>();

        interfaceInfoList.add(new InterfaceInfo("CAPTURE", "in.gov.uidai.rdservice.nsandroid.fp.CAPTURE"));
        interfaceInfoList.add(new InterfaceInfo("DEVICEINFO", "in.gov.uidai.rdservice.nsandroid.fp.INFO"));

        // Scans again and may send another permission request. The code left by buildDeviceInfoXml
        // is still in resultCode.
        if (checkUsbDevice(activity)) {

            if (resultCode.equalsIgnoreCase("DNR")) {
                rdServiceInfo = new RDServiceInfo("NOTREADY", "Device not Registered", interfaceInfoList);
            } else if (resultCode.equalsIgnoreCase("SYNC")) {
                rdServiceInfo = new RDServiceInfo("NOTREADY", "Management client not sync with Management Server. So please refresh manually or replugged device", interfaceInfoList);
            } else if (deviceSession.isFingerDeviceBusy()) {
                rdServiceInfo = new RDServiceInfo("USED", "Device used by another application", interfaceInfoList);
            } else {
                rdServiceInfo = new RDServiceInfo("READY", "Ready to use", interfaceInfoList);
            }

        } else rdServiceInfo = new RDServiceInfo("NOTREADY", "Device not connected", interfaceInfoList);


        Serializer serializer = new Persister();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            serializer.write(rdServiceInfo, outputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" +
                AppUtils.streamToString(new ByteArrayInputStream(outputStream.toByteArray()));
    }

    /**
     * A true isDeviceNotRegistered replaces whatever the permission flag chose. For example,
     * (true, true) yields "Device not registered", not the permission message.
     */
    public String buildNotReadyInfoXml(boolean isPermissionDeny, boolean isDeviceNotRegistered) {

        RDServiceInfo rdServiceInfo;
        List<InterfaceInfo> interfaceInfoList = new ArrayList<>();

        interfaceInfoList.add(new InterfaceInfo("CAPTURE", "in.gov.uidai.rdservice.nsandroid.fp.CAPTURE"));
        interfaceInfoList.add(new InterfaceInfo("DEVICEINFO", "in.gov.uidai.rdservice.nsandroid.fp.INFO"));

        if (isPermissionDeny)
            rdServiceInfo = new RDServiceInfo("NOTREADY", "Device don't have permission. Permission deny by user", interfaceInfoList);
        else
            rdServiceInfo = new RDServiceInfo("NOTREADY", "Device not connected", interfaceInfoList);

        if (isDeviceNotRegistered)
            rdServiceInfo = new RDServiceInfo("NOTREADY", "Device not registered. Device needs to be re initialized", interfaceInfoList);


        Serializer serializer = new Persister();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            serializer.write(rdServiceInfo, outputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" +
                AppUtils.streamToString(new ByteArrayInputStream(outputStream.toByteArray()));
    }

    /**
     * Returns empty device XML when the device is busy, missing or reports an error; otherwise it
     * returns XML built from the device details. Each branch also sets resultCode: empty when
     * busy, DNC when missing, or the callback's error code.
     */
    public String buildDeviceInfoXml() {

        // A one-slot array lets the anonymous callback assign the result. deviceInfo[0] is
        // returned as is, so it holds callback output only if getDeviceDetails calls back before
        // returning; otherwise it is null.
        final String[] deviceInfo = new String[1];

        if (checkUsbDevice(activity)) {

            if (deviceSession.isFingerDeviceBusy()) {
                DeviceInformation deviceInformation = new DeviceInformation("", "", "", "", "", "",
                        null);

                Serializer deviceInfoSerializer = new Persister();
                ByteArrayOutputStream deviceInfoStream = new ByteArrayOutputStream();
                try {
                    deviceInfoSerializer.write(deviceInformation, deviceInfoStream);
                } catch (Exception e) {
                    e.printStackTrace();
                }

               deviceInfo[0] = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" +
                        AppUtils.streamToString(new ByteArrayInputStream(deviceInfoStream.toByteArray()));

                // Clearing the codes here means no DNR or DNC extra, and buildServiceInfoXml then
                // reports USED.
                resultCode = "";
                resultMessage = "";
            } else {

                managementClient.getDeviceDetails(new ResultCallback() {
                    @Override
                    public void onResult(DeviceDetails deviceDetails) {

                        List<CustomOptionParam> customOptionParamList = new ArrayList<>();
                        // The same serial number is sent under two keys, serial_number and srno.
                        customOptionParamList.add(new CustomOptionParam("serial_number", deviceDetails.getSerialNumber()));
                        customOptionParamList.add(new CustomOptionParam("srno", deviceDetails.getSerialNumber()));

                        AdditionalInfo additionalInfo = new AdditionalInfo(customOptionParamList);

                        DeviceInformation deviceInformation = new DeviceInformation(deviceDetails.getDpId(),
                                deviceDetails.getRdsId(), deviceDetails.getRdsVer(), deviceDetails.getDc(),
                                deviceDetails.getMi(), deviceDetails.getMc(), additionalInfo);

                        Serializer deviceInfoSerializer = new Persister();
                        ByteArrayOutputStream deviceInfoStream = new ByteArrayOutputStream();
                        try {
                            deviceInfoSerializer.write(deviceInformation, deviceInfoStream);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        deviceInfo[0] = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" +
                                AppUtils.streamToString(new ByteArrayInputStream(deviceInfoStream.toByteArray()));
                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {

                        DeviceInformation emptyDevice = new DeviceInformation("", "", "", "", "", "",
                                null);

                        Serializer deviceInfoSerializer = new Persister();
                        ByteArrayOutputStream deviceInfoStream = new ByteArrayOutputStream();
                        try {
                            deviceInfoSerializer.write(emptyDevice, deviceInfoStream);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        deviceInfo[0] = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" +
                                AppUtils.streamToString(new ByteArrayInputStream(deviceInfoStream.toByteArray()));

                        // The device's error code passes through unchanged, so a DNR or SYNC here
                        // shapes the service status and the extra.
                        resultCode = errorCode;
                        resultMessage = errorMessage;
                    }
                });

            }

        } else {
            DeviceInformation emptyDevice = new DeviceInformation("", "", "", "", "", "",
                    null);

            Serializer deviceInfoSerializer = new Persister();
            ByteArrayOutputStream deviceInfoStream = new ByteArrayOutputStream();
            try {
                deviceInfoSerializer.write(emptyDevice, deviceInfoStream);
            } catch (Exception e) {
                e.printStackTrace();
            }

            deviceInfo[0] = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" +
                    AppUtils.streamToString(new ByteArrayInputStream(deviceInfoStream.toByteArray()));
            resultCode = "DNC";
            resultMessage = "Device not Connected";

        }

        return deviceInfo[0];
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreate.
        unregisterUsbReceiver(activity);
    }
}
