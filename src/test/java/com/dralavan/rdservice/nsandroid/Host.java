/*
 * Static helpers that set up the Robolectric phone and the ManagementServer for the tests. phone()
 * must run first in each test, since it installs the providers and key store the client's
 * cryptography needs. server() then points SessionPreferences at a new server, attachScanner()
 * makes a USB device visible, and only after these can registerAndRotate() register it. await() is
 * the polling loop every asynchronous step relies on, and template() builds the fingerprint bytes
 * the capture paths consume.
 */
package com.dralavan.rdservice.nsandroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.provider.Settings;

import com.dralavan.rdservice.nsandroid.ecsclient.managementclient.ManagementClientActivity;
import com.dralavan.rdservice.nsandroid.ecsclient.settings.SessionPreferences;
import com.dralavan.rdservice.nsandroid.standin.AndroidKeyStoreProvider;
import com.dralavan.rdservice.nsandroid.standin.ManagementServer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.security.Security;
import java.util.function.BooleanSupplier;

/**
 * The host's part, for the tests and the start: the phone (its key store, the BC provider Android
 * carries, automatic time, the phone-state grant, an attached scanner) and the management server.
 */
public class Host {

    /**
     * Both codes are handed to ManagementServer. Other tests build a server with only one of them,
     * so that the other is refused.
     */
    public static final String TOKEN = "SCL-9999-8888-777";
    public static final String OTP = "ABCD-1234-EFGH-567";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs the key store and BC, sets automatic time and this phone's id, grants phone state. */
    public static void phone() {
        // Security providers are process-wide and outlive a single test, so BC is added only when
        // it is absent.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        AndroidKeyStoreProvider.install();
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        // A fixed ANDROID_ID gives the phone the same identity in every test.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    public static ManagementServer server() throws Exception {
        // Must run before any management client starts, because it sets the default URL the client
        // contacts. Tests stop the returned server themselves.
        ManagementServer server = new ManagementServer(0, TOKEN, OTP);
        new SessionPreferences(app()).setDefaultUrl(server.url());
        return server;
    }

    public static UsbDevice attachScanner(String serial, String model, boolean permitted) {
        // The built UsbDevice gets its serial number through this reader stub, which returns the
        // given serial to any package that asks.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 8797, 1, 0, 0, 0, "Scanner", model, "1.0",
                new UsbConfiguration[0], serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        // permitted decides whether the shadow UsbManager reports permission for this device.
        // Passing false lets a test drive the permission-denied path.
        shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /**
     * Registers the attached scanner (J2), then runs the key rotation that a verified _RDM_RotateKey
     * command starts (J4), in one management client as the server's command would reach it.
     */
    public static ManagementClientActivity registerAndRotate() throws InterruptedException {
        SessionPreferences prefs = new SessionPreferences(app());
        ManagementClientActivity activity = Robolectric.buildActivity(ManagementClientActivity.class,
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).setup().get();
        // Waits for registration to set the sync flag, then clears it. Next, _RDM_RotateKey is
        // sent through onError, which takes a command name, and the end of the rotation is awaited
        // through isRegistrationDone.
        await(prefs::isSyncMc, 20000);
        prefs.setSyncMc(false);
        activity.onError("_RDM_RotateKey");
        await(prefs::isRegistrationDone, 20000);
        return activity;
    }

    /** Runs the main looper until the condition holds, while network and capture threads work. */
    public static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        // The do-while checks at least once, even when millis is zero. Each round runs everything
        // posted to the main looper, where background threads deliver their results, then sleeps
        // 20 ms so those threads can progress. The AssertionError turns a timeout into a test
        // failure.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("Timed out");
    }

    /** An ISO 19794-2 template: a 30-byte header with the finger quality at byte 26, then 6 bytes a minutia. */
    public static byte[] template(int minutiae, int quality) {
        // For template(40, 200): 30 + 6 × 40 = 270 bytes. Byte 26 holds 200 as the signed byte
        // -56, and byte 27 holds 40. Counts above 255 would wrap.
        byte[] template = new byte[30 + 6 * minutiae];
        template[26] = (byte) quality;
        template[27] = (byte) minutiae;
        // The filler depends only on the index, so two calls with the same arguments give equal
        // arrays, which PidTest compares byte for byte.
        for (int i = 30; i < template.length; i++) {
            template[i] = (byte) (i * 7);
        }
        return template;
    }
}
