// Stand-in for the fingerprint scanner and its SDK (neither is to be had here). It answers for the
// supported scanner attached to the UsbManager: its serial number, its product name as model, and
// the serial as key alias and device id. A capture takes the next template a run has placed on the
// scanner with placeTemplate, or times out as the real scanner does when no finger comes.
package com.dralavan.rdservice.nsandroid.ecsclient.sensor;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.dralavan.rdservice.nsandroid.ecsclient.sensor.model.CaptureError;
import com.dralavan.rdservice.nsandroid.ecsclient.sensor.model.CaptureProgress;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DeviceInfoProvider {

    private static final byte[] ABORT = new byte[0];
    private static final BlockingQueue<byte[]> fingers = new LinkedBlockingQueue<>();
    private static DeviceInfoProvider instance;
    private final byte[] firmware;

    private DeviceInfoProvider(byte[] firmware) {
        this.firmware = firmware;
    }

    public static synchronized DeviceInfoProvider getInstance() {
        if (instance == null) {
            instance = new DeviceInfoProvider(null);
        }
        return instance;
    }

    public static DeviceInfoProvider withFirmware(byte[] firmware) {
        return new DeviceInfoProvider(firmware);
    }

    /** A finger on the scanner: an ISO 19794-2 template the next capture delivers. */
    public static void placeTemplate(byte[] template) {
        fingers.add(template);
    }

    private UsbDevice attachedDevice(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (device.getVendorId() == 0x225d || device.getVendorId() == 0x079b) {
                return device;
            }
        }
        throw new IllegalStateException("Device not connected");
    }

    public String getSerialNumber(SensorEventListener listener, Context context) {
        return attachedDevice(context).getSerialNumber();
    }

    public String getDeviceId(SensorEventListener listener, Context context) {
        return getSerialNumber(listener, context);
    }

    public String getAlias(SensorEventListener listener, Context context) {
        return getSerialNumber(listener, context);
    }

    public String getModel(SensorEventListener listener, Context context) {
        return attachedDevice(context).getProductName();
    }

    public String getDeviceModelName(SensorEventListener listener, Context context) {
        return attachedDevice(context).getProductName();
    }

    /**
     * Waits up to timeoutSeconds for a finger on a worker thread, then reports its quality (the
     * template's finger quality byte, 0 to 255) and delivers the template.
     */
    public void captureTemplate(final int timeoutSeconds, final SensorEventListener listener, Activity activity) {
        UsbDevice device = attachedDevice(activity);
        if (!((UsbManager) activity.getSystemService(Context.USB_SERVICE)).hasPermission(device)) {
            listener.onPermissionError(CaptureError.USB_PERMISSION_REQUIRED);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] template = fingers.poll(timeoutSeconds, TimeUnit.SECONDS);
                    if (template == null) {
                        listener.onCaptureError(CaptureError.REQUEST_TIMED_OUT);
                    } else if (template == ABORT) {
                        listener.onAbortError(CaptureError.COMMAND_ABORTED);
                    } else {
                        listener.onCaptureProgress(CaptureProgress.FINGER_CAPTURED);
                        listener.onFingerProgress(template.length > 26 ? template[26] & 0xFF : 0);
                        listener.onTemplateCaptured(template);
                    }
                } catch (InterruptedException e) {
                    listener.onAbortError(CaptureError.COMMAND_ABORTED);
                }
            }
        }).start();
    }

    public void abortCapture(SensorEventListener listener, Activity activity) {
        fingers.add(ABORT);
    }
}
