/*
 * Each test enters a job through the entry point the app uses for it: an activity intent, a menu
 * item, a click, a broadcast receiver or the service. A ManagementServer is started for each test
 * and stopped in tearDown. Results are read from what the job leaves behind: SessionPreferences
 * flags and values, DeviceDb rows, toasts, notifications, scheduled alarms and the intents
 * Robolectric records as started. Jobs that run on network or capture threads are awaited with
 * Host.await on the flag or finish they end with.
 */
package com.dralavan.rdservice.nsandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import com.dralavan.rdservice.nsandroid.ecsclient.FingerprintCaptureSession;
import com.dralavan.rdservice.nsandroid.ecsclient.callback.StatusCallback;
import com.dralavan.rdservice.nsandroid.ecsclient.device.DeviceDb;
import com.dralavan.rdservice.nsandroid.ecsclient.managementclient.AlarmReceiver;
import com.dralavan.rdservice.nsandroid.ecsclient.managementclient.ManagementClientActivity;
import com.dralavan.rdservice.nsandroid.ecsclient.managementclient.ManagementClientService;
import com.dralavan.rdservice.nsandroid.ecsclient.managementclient.StartAtBootReceiver;
import com.dralavan.rdservice.nsandroid.ecsclient.pid.EncryptedPidData;
import com.dralavan.rdservice.nsandroid.ecsclient.reciever.OtpCommunicationReceiver;
import com.dralavan.rdservice.nsandroid.ecsclient.sensor.DeviceInfoProvider;
import com.dralavan.rdservice.nsandroid.ecsclient.settings.SessionPreferences;
import com.dralavan.rdservice.nsandroid.models.PidOptions;
import com.dralavan.rdservice.nsandroid.standin.ManagementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.simpleframework.xml.core.Persister;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/** One test a job of shared/JOBS.md, each started the way the job starts. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * A new server for each test, created in setUp and stopped in tearDown so its port is
     * released.
     */
    private ManagementServer server;
    private SessionPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Host.phone();
        server = Host.server();
        prefs = new SessionPreferences(Host.app());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A registered scanner (J2, J4), then a sync (J3) as the Refresh menu, the alarm or boot starts it. */
    private ManagementClientActivity registerAndSync() throws InterruptedException {
        Host.attachScanner("SN100", "MSO1300-E3", true);
        Host.registerAndRotate();
        // Cleared so the wait below can only end when the sync started by the Telemetry intent
        // sets the flag again.
        prefs.setSyncMc(false);
        ManagementClientActivity activity = Robolectric.buildActivity(ManagementClientActivity.class,
                new Intent().putExtra("Telemetry", true)).setup().get();
        Host.await(prefs::isSyncMc, 20000);
        return activity;
    }

    @Test
    public void launchScreenOpensTheManagementClientForAPermittedScanner() {
        Host.attachScanner("SN100", "MSO1300-E3", true);
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        // getNextStartedActivity removes the intent it returns, so each assertion below consumes
        // one start, in the order the starts happened.
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(ManagementClientActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(UsbManager.ACTION_USB_DEVICE_ATTACHED, started.getAction());

        controller.get().findViewById(R.id.finger_iv).performClick();
        assertEquals(UsbManager.ACTION_USB_DEVICE_ATTACHED, shadowOf(Host.app()).getNextStartedActivity().getAction());
        controller.get().findViewById(R.id.logo_iv).performClick();
        // The logo opens the Play Store link stored in SessionPreferences, carried as the intent's
        // data.
        assertEquals(prefs.getPlayStoreLink(), shadowOf(Host.app()).getNextStartedActivity().getDataString());

        // The Refresh menu item starts the same Telemetry sync that the alarm and boot start.
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        assertTrue(shadowOf(Host.app()).getNextStartedActivity().getBooleanExtra("Telemetry", false));

        // A detached broadcast must finish an open dashboard. Idling the main looper delivers the
        // broadcast to its receiver.
        ActivityController<DashboardActivity> second = Robolectric.buildActivity(DashboardActivity.class).setup();
        Host.app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(second.get().isFinishing());
    }

    @Test
    public void launchScreenOpensTheManagementClientOnThePhoneStateGrant() {
        Host.attachScanner("SN100", "MSO1300-E3", true);
        // With phone state denied, the dashboard asks for that permission before anything else.
        // The grant is then passed in by hand, as the system would after the dialog, and only then
        // does the management client start.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(Host.app()).getNextStartedActivity().getAction());
        dashboard.onRequestPermissionsResult(11, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(UsbManager.ACTION_USB_DEVICE_ATTACHED, shadowOf(Host.app()).getNextStartedActivity().getAction());
    }

    @Test
    public void registersTheAttachedScanner() throws Exception {
        Host.attachScanner("SN100", "MSO1300-E3", true);
        Robolectric.buildActivity(ManagementClientActivity.class, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).setup();
        Host.await(prefs::isSyncMc, 20000);
        assertNotNull(DeviceDb.getFirstField(Host.app(), "SN100"));
        // The sync flag is set, the scanner has a DeviceDb row, and the ready toast was shown.
        assertEquals("Your device is ready for use", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void syncReportsEachRegisteredScanner() throws Exception {
        assertTrue(registerAndSync().isFinishing());
    }

    @Test
    public void serverCommandsLeadToReRegistrationAndTheUpdateNotice() throws Exception {
        ManagementClientActivity activity = registerAndSync();
        // notifyProgress with the upgrade command and a link posts notification 4. Idling lets the
        // posted work run before the notification is read.
        activity.notifyProgress("_RDM_RDServiceUpgrade", "https://store.example/update");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.Notification notice = shadowOf((android.app.NotificationManager) Host.app()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4);
        assertEquals("RD Service update available", notice.extras.getString(android.app.Notification.EXTRA_TITLE));

        activity.onError("_RDM_Reregister");
        // _RDM_Reregister deletes the scanner's DeviceDb row. The wait times out if the row stays.
        Host.await(() -> DeviceDb.getFirstField(Host.app(), "SN100") == null, 5000);

        // With no stored serial numbers, the same command has nothing to remove, and the test
        // requires only that the activity finishes.
        prefs.setAllDeviceSerialNumbers(null);
        ManagementClientActivity withoutSerials = Robolectric.buildActivity(ManagementClientActivity.class,
                new Intent().putExtra("Telemetry", true)).setup().get();
        withoutSerials.onError("_RDM_Reregister");
        Host.await(withoutSerials::isFinishing, 5000);
    }

    @Test
    public void keyRotationImportsTheSignedCertificateAndStoresTheUidaiCertificate() throws Exception {
        Host.attachScanner("SN100", "MSO1300-E3", true);
        Host.registerAndRotate();
        // After rotation, the UIDAI certificate is stored as Base64, the mi value is set for the
        // scanner, the serial is in the registered list, and a second DeviceDb field exists.
        // PidTest uses that field as the device key's alias in the AndroidKeyStore.
        assertFalse(prefs.getUidaiCertificate().isEmpty());
        assertEquals("MSO1300E3L0SW", prefs.getMiValue("SN100"));
        assertTrue(prefs.getAllDeviceSerialNumbers().contains("SN100"));
        assertFalse(DeviceDb.getSecondField(Host.app(), "SN100").isEmpty());
    }

    @Test
    public void suspensionUnregistersTheScanner() throws Exception {
        ManagementClientActivity activity = registerAndSync();
        activity.onError("_RDM_InformSuspension");
        Host.await(() -> DeviceDb.getFirstField(Host.app(), "SN100") == null, 5000);
        assertFalse(prefs.getAllDeviceSerialNumbers().contains("SN100"));

        prefs.setAllDeviceSerialNumbers(null);
        ManagementClientActivity withoutSerials = Robolectric.buildActivity(ManagementClientActivity.class,
                new Intent().putExtra("Telemetry", true)).setup().get();
        withoutSerials.onError("_RDM_InformSuspension");
        Host.await(withoutSerials::isFinishing, 5000);
    }

    @Test
    public void deviceInfoAnswersReadyForARegisteredScanner() throws Exception {
        Host.attachScanner("SN100", "MSO1300-E3", true);
        Host.registerAndRotate();
        Activity activity = Robolectric.buildActivity(DeviceInfoActivity.class,
                new Intent("in.gov.uidai.rdservice.nsandroid.fp.INFO")).setup().get();
        Host.await(activity::isFinishing, 10000);
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getStringExtra("RD_SERVICE_INFO").contains("status=\"READY\""));
        String deviceInfo = result.getStringExtra("DEVICE_INFO");
        // The message argument prints DEVICE_INFO when either part is missing.
        assertTrue(deviceInfo, deviceInfo.contains("mi=\"MSO1300E3L0SW\"") && deviceInfo.contains("value=\"SN100\""));
        assertNull(result.getStringExtra("DNC"));
    }

    @Test
    public void captureRefusesACallerWithoutAuthorisation() throws Exception {
        Host.attachScanner("SN100", "MSO1300-E3", true);
        // The CustOpts carry an app id, a time flag and a bassign value that the service refuses,
        // so the capture answers with errCode 999.
        String options = "<PidOptions ver=\"1.0\"><Opts fCount=\"1\" fType=\"0\" iCount=\"0\" pCount=\"0\" format=\"0\" "
                + "pidVer=\"2.0\" timeout=\"10000\" posh=\"UNKNOWN\" env=\"P\"/><CustOpts><Param name=\"basappid\" value=\"app\"/>"
                + "<Param name=\"timeflag\" value=\"2026-01-01 10:00:00\"/><Param name=\"bassign\" value=\"AAAA\"/></CustOpts></PidOptions>";
        Activity activity = Robolectric.buildActivity(FingerCaptureActivity.class,
                new Intent("in.gov.uidai.rdservice.nsandroid.fp.CAPTURE").putExtra("PID_OPTIONS", options)).setup().get();
        Host.await(activity::isFinishing, 10000);
        String pidData = shadowOf(activity).getResultIntent().getStringExtra("PID_DATA");
        assertTrue(pidData, pidData.contains("errCode=\"999\""));
    }

    @Test
    public void captureSessionReturnsTheEncryptedPidOfTheCapturedFingers() throws Exception {
        Host.attachScanner("SN100", "MSO1300-E3", true);
        Host.registerAndRotate();
        // Set here so the capture is not refused for a missing sync, which is the SYNC case in
        // PidTest.
        prefs.setSyncMc(true);
        FingerCaptureActivity activity = Robolectric.buildActivity(FingerCaptureActivity.class).setup().get();
        PidOptions options = new Persister().read(PidOptions.class, "<PidOptions ver=\"1.0\"><Opts fCount=\"2\" fType=\"0\" "
                + "format=\"0\" pidVer=\"2.0\" timeout=\"10000\" posh=\"LEFT_INDEX,RIGHT_INDEX\"/></PidOptions>");
        // placeTemplate queues templates that the capture returns in order: 40 minutiae at quality
        // 200, then 50 at quality 100.
        DeviceInfoProvider.placeTemplate(Host.template(40, 200));
        DeviceInfoProvider.placeTemplate(Host.template(50, 100));
        AtomicReference<String> pidData = new AtomicReference<>();
        new FingerprintCaptureSession(activity, new ByteArrayInputStream(Base64.decode(prefs.getUidaiCertificate(), Base64.NO_WRAP)), null)
                .startFingerCapture(options, Arrays.asList("LEFT_INDEX", "RIGHT_INDEX"), new StatusCallback() {
                    @Override
                    public void onDeviceInfo(String deviceCustomId, EncryptedPidData encryptedPidData) {
                        pidData.set(activity.buildPidXml(encryptedPidData, options, "0", null));
                    }

                    @Override
                    public void onError(String error, String errorCode) {
                        pidData.set(error + ":" + errorCode);
                    }
                });
        Host.await(() -> pidData.get() != null, 20000);
        String xml = pidData.get();
        // nmPoints lists the minutia counts in capture order. The qScore values 78 and 39 agree
        // with 200 and 100 scaled by 100/255 and truncated.
        assertTrue(xml, xml.contains("errCode=\"0\"") && xml.contains("nmPoints=\"40,50\"") && xml.contains("qScore=\"78,39\""));
        // Data of type X plus an Skey ci attribute show that the PID went out in encrypted form.
        assertTrue(xml, xml.contains("<Data type=\"X\">") && xml.contains("<Skey ci=\""));
    }

    @Test
    public void serviceSchedulesTheSyncAlarmWhichOpensTheManagementClient() {
        Robolectric.buildService(ManagementClientService.class).startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
        // 86400000 ms puts one day between syncs.
        assertEquals(86400000L, alarms.getNextScheduledAlarm().getIntervalMs());

        // The alarm's receiver starts a Telemetry sync directly.
        new AlarmReceiver().onReceive(Host.app(), new Intent());
        assertTrue(shadowOf(Host.app()).getNextStartedActivity().getBooleanExtra("Telemetry", false));
    }

    @Test
    public void bootStartsTheServiceAndASync() {
        // Set first, so the last assertion shows that boot clears the flag.
        prefs.setSyncMc(true);
        new StartAtBootReceiver().onReceive(Host.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(ManagementClientService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(Host.app()).getNextStartedActivity().getBooleanExtra("Telemetry", false));
        assertFalse(prefs.isSyncMc());
    }

    @Test
    public void otpBroadcastRegistersWithTheDeliveredCode() throws Exception {
        Host.attachScanner("SN100", "MSO1300-E3", true);
        // The receiver forwards the OTP extra to the management client. Starting that intent by
        // hand then runs a registration with the OTP.
        new OtpCommunicationReceiver().onReceive(Host.app(), new Intent("android.intent.action.OTP_BROADCAST").putExtra("OTP", Host.OTP));
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Host.OTP, started.getStringExtra("OTP"));
        Robolectric.buildActivity(ManagementClientActivity.class, started).setup();
        Host.await(prefs::isSyncMc, 20000);
        assertNotNull(DeviceDb.getFirstField(Host.app(), "SN100"));
    }

    @Test
    public void remoteSettingsAreStoredAndAChangedIntervalRestartsTheService() throws Exception {
        // The small interval is set first, so seeing the remote value of one day shows that the
        // settings were fetched and stored. The changed interval then restarts the service.
        prefs.setAlarmTime(1000);
        // A FingerCaptureActivity with a caller extra starts the remote settings fetch.
        Robolectric.buildActivity(FingerCaptureActivity.class, new Intent().putExtra("caller", "app")).setup();
        Host.await(() -> prefs.getAlarmTime() == 86400000L, 5000);
        assertTrue(prefs.getPlayStoreLink().endsWith("com.dralavan.rdservice.nsandroid"));
        assertNotNull(shadowOf(Host.app()).getNextStartedService());
    }
}
