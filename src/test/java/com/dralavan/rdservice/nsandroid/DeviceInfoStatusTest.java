/*
 * Drives DeviceInfoActivity through Robolectric with the scanner missing, refused, unregistered or
 * registered, and reads the status attribute and the DNC, DNR and DEVICE_INFO extras from the
 * result intent it finishes with. Each test prepares the phone, changes scanner or
 * SessionPreferences state, and only then calls info(), because the activity reads that state when
 * it starts.
 */
package com.dralavan.rdservice.nsandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dralavan.rdservice.nsandroid.ecsclient.settings.SessionPreferences;
import com.dralavan.rdservice.nsandroid.standin.ManagementServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** DeviceInfoActivity's RD_SERVICE_INFO status and its DNC and DNR extras. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoStatusTest {

    /**
     * Backed by the same store the activity reads, so flags set here are what the next info() call
     * sees.
     */
    private SessionPreferences prefs;

    @Before
    public void setUp() {
        Host.phone();
        prefs = new SessionPreferences(Host.app());
    }

    /**
     * Runs the activity through its start-up lifecycle with the INFO action, then polls for up to
     * 10 seconds until it finishes, so the result intent is set before it is read.
     */
    private Intent info() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(DeviceInfoActivity.class,
                new Intent("in.gov.uidai.rdservice.nsandroid.fp.INFO")).setup().get();
        Host.await(activity::isFinishing, 10000);
        return shadowOf(activity).getResultIntent();
    }

    private static String status(Intent result) {
        String info = result.getStringExtra("RD_SERVICE_INFO");
        // Takes the text between the quote after status= and the quote before info=. "status=" has
        // 7 characters, so adding 8 also skips the opening quote. For status="USED" info=... this
        // yields USED. It needs the status attribute to sit directly before info.
        return info.substring(info.indexOf("status=") + 8, info.indexOf("\" info="));
    }

    @Test
    public void withoutAScannerTheServiceIsNotReadyAndNotConnected() throws Exception {
        Intent result = info();
        // With no USB device attached, the answer is NOTREADY and the DNC extra carries the
        // reason.
        assertEquals("NOTREADY", status(result));
        assertEquals("Device not Connected", result.getStringExtra("DNC"));
    }

    @Test
    public void anUnregisteredScannerGetsDnr() throws Exception {
        Host.attachScanner("SN100", "MSO1300-E3", true);
        Intent result = info();
        assertEquals("NOTREADY", status(result));
        assertTrue(result.getStringExtra("RD_SERVICE_INFO").contains("Device not Registered"));
        assertEquals("Device not registered", result.getStringExtra("DNR"));

        // Marks the server URL as changed. The same unregistered scanner then gets a different
        // message and a DNR text with other capitals, and both assertions are exact.
        prefs.setUrlChanged(true);
        result = info();
        assertTrue(result.getStringExtra("RD_SERVICE_INFO").contains("re initialized"));
        assertEquals("Device Not Registered", result.getStringExtra("DNR"));
    }

    @Test
    public void aRegisteredScannerIsReadyOnlyWhenSyncedAndFree() throws Exception {
        ManagementServer server = Host.server();
        try {
            Host.attachScanner("SN100", "MSO1300-E3", true);
            Host.registerAndRotate();
            // The scanner is registered but not synced: the answer is not ready, and DNR stays
            // absent because the scanner is registered.
            prefs.setSyncMc(false);
            Intent result = info();
            assertEquals("NOTREADY", status(result));
            assertTrue(result.getStringExtra("RD_SERVICE_INFO").contains("not sync"));
            assertNull(result.getStringExtra("DNR"));

            prefs.setSyncMc(true);
            // Once synced, the busy flag alone moves the status to USED, with an empty dc
            // attribute.
            prefs.setFingerDeviceBusy(true);
            result = info();
            assertEquals("USED", status(result));
            assertTrue(result.getStringExtra("DEVICE_INFO").contains("dc=\"\""));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aDeniedUsbPermissionIsReported() throws Exception {
        // With permitted set to false, the USB permission stays ungranted. The broadcast then
        // delivers the refusal that the permission dialog would send.
        Host.attachScanner("SN100", "MSO1300-E3", false);
        Activity activity = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
        Host.app().sendBroadcast(new Intent("scl.rdservice.nsandroid.deviceInfo.USB_PERMISSION").putExtra("permission", false));
        Host.await(activity::isFinishing, 10000);
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra("RD_SERVICE_INFO").contains("Permission deny by user"));
    }
}
