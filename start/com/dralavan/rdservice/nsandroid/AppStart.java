/*
 * Drives the whole app under Robolectric as a scripted session. start prepares the phone, the
 * management server from Host and an optional scanner, then runs each name from the steps property
 * in order and prints what appeared after it. run turns each step into the intents, broadcasts,
 * alarm firings or dialog clicks a phone and user would produce, and settle waits on the app's
 * background work through Host.await. The fields carry state across steps: managementClient is
 * reused by rotate, and the seen counters and set make show print each dialog, toast and
 * notification once. The server is stopped in finally even if a step throws.
 */
package com.dralavan.rdservice.nsandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dralavan.rdservice.nsandroid.ecsclient.FingerprintCaptureSession;
import com.dralavan.rdservice.nsandroid.ecsclient.callback.StatusCallback;
import com.dralavan.rdservice.nsandroid.ecsclient.device.DeviceDb;
import com.dralavan.rdservice.nsandroid.ecsclient.managementclient.ManagementClientActivity;
import com.dralavan.rdservice.nsandroid.ecsclient.managementclient.ManagementClientService;
import com.dralavan.rdservice.nsandroid.ecsclient.pid.EncryptedPidData;
import com.dralavan.rdservice.nsandroid.ecsclient.sensor.DeviceInfoProvider;
import com.dralavan.rdservice.nsandroid.ecsclient.settings.SessionPreferences;
import com.dralavan.rdservice.nsandroid.models.PidOptions;
import com.dralavan.rdservice.nsandroid.standin.ManagementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.simpleframework.xml.core.Persister;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The start: hosts the app under Robolectric and runs the steps given in -Dsteps, in order, in one
 * app, playing the phone and its user. It prints what a user or the calling app would see.
 * -Dscanner=permitted|unpermitted|none, -Doptions=PID_OPTIONS file, -Dotp=code for the OTP dialog
 * and broadcast, -Dtemplates=comma-separated template files (else templates are made).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Set in start before any step. Steps flip its flags and wait on them, so run depends on start
     * having built it.
     */
    private SessionPreferences prefs;
    /**
     * The last management client followed. rotate reuses it and starts a new one only while it is
     * null.
     */
    private ManagementClientActivity managementClient;
    /**
     * show adds the latest dialog here and prints it only when the add succeeds.
     */
    private final Set<Dialog> seenDialogs = new HashSet<>();
    /**
     * Index of the next toast to print. The shadow's list only grows, so printing resumes from
     * here after each step.
     */
    private int seenToasts;
    /**
     * Same resume index for posted notifications.
     */
    private int seenNotifications;

    @Test
    public void start() throws Exception {
        Host.phone();
        ManagementServer server = Host.server();
        prefs = new SessionPreferences(Host.app());
        // With "none" nothing is attached; any value other than "permitted" attaches SN100 without
        // USB permission.
        String scanner = property("scanner", "permitted");
        if (!scanner.equals("none")) {
            Host.attachScanner("SN100", "MSO1300-E3", scanner.equals("permitted"));
        }
        System.out.println("Management server stand-in at " + server.url() + ", scanner " + scanner);
        try {
            // Step names are trimmed, so spaces after commas are allowed. show(null) after each
            // step prints only app-wide output: toasts, notifications, new dialogs, and started
            // activities and services.
            for (String step : property("steps", "launch,register,rotate,sync,info,pid").split(",")) {
                System.out.println("\n== " + step);
                run(step.trim());
                show(null);
            }
        } finally {
            server.stop();
        }
    }

    private void run(String step) throws Exception {
        // Used both by the code dialog and by the otp broadcast, falling back to Host.OTP.
        String otp = property("otp", Host.OTP);
        switch (step) {
            case "launch":
                Activity dashboard = Robolectric.buildActivity(DashboardActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
                UsbManager usb = (UsbManager) Host.app().getSystemService(Context.USB_SERVICE);
                // The user is made to grant permission only when a device is listed without it.
                // The scanner is reattached as permitted and the permission broadcast is sent with
                // permission=true.
                if (!usb.getDeviceList().isEmpty() && !usb.hasPermission(usb.getDeviceList().values().iterator().next())) {
                    System.out.println("user grants the USB permission");
                    Host.attachScanner("SN100", "MSO1300-E3", true);
                    Host.app().sendBroadcast(new Intent("scl.rdservice.nsandroid.capture.USB_PERMISSION").putExtra("permission", true));
                    // The condition is true at once, so this only gives Host.await a single check
                    // before the dashboard is read.
                    settle(() -> true);
                }
                show(dashboard);
                System.out.println("user taps Refresh");
                shadowOf(dashboard).clickMenuItem(R.id.refresh);
                break;
            case "register":
                // Registration starts the way plugging in the scanner would, with a USB attach
                // intent to the management client.
                managementClient = follow(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
                break;
            case "register-otp":
                managementClient = follow(new Intent().putExtra("OTP", ""));
                show(managementClient);
                // The step takes the latest dialog to be the code dialog, fills et_input and
                // presses OK.
                Dialog dialog = ShadowDialog.getLatestDialog();
                System.out.println("user enters " + otp + " and taps OK");
                ((EditText) dialog.findViewById(R.id.et_input)).setText(otp);
                dialog.findViewById(R.id.ok_btn).performClick();
                // A dialog still open after OK has its field's error text printed.
                if (dialog.isShowing()) {
                    System.out.println("input error: " + ((EditText) dialog.findViewById(R.id.et_input)).getError());
                }
                settle(() -> prefs.isSyncMc());
                break;
            case "sync":
                // The flag is cleared first so that follow's wait on isSyncMc reflects this sync
                // rather than an earlier one.
                prefs.setSyncMc(false);
                managementClient = follow(new Intent().putExtra("Telemetry", true));
                break;
            case "rotate":
            case "suspend":
                // rotate reuses an earlier client, while suspend always starts a new one.
                if (managementClient == null || step.equals("suspend")) {
                    managementClient = follow(new Intent().putExtra("Telemetry", true));
                }
                System.out.println("a verified server command: " + (step.equals("rotate") ? "_RDM_RotateKey" : "_RDM_InformSuspension"));
                // Clearing registration lets rotate wait for it to be set again. suspend instead
                // waits until the SN100 device code is gone.
                prefs.setRegistrationDone(false);
                managementClient.onError(step.equals("rotate") ? "_RDM_RotateKey" : "_RDM_InformSuspension");
                settle(step.equals("rotate") ? () -> prefs.isRegistrationDone() : () -> DeviceDb.getFirstField(Host.app(), "SN100") == null);
                System.out.println("device code " + DeviceDb.getFirstField(Host.app(), "SN100") + ", key " + DeviceDb.getSecondField(Host.app(), "SN100")
                        + ", UIDAI certificate stored: " + !prefs.getUidaiCertificate().isEmpty());
                break;
            case "info":
                Activity info = Robolectric.buildActivity(DeviceInfoActivity.class, new Intent("in.gov.uidai.rdservice.nsandroid.fp.INFO")).setup().get();
                // The info step waits for the activity to finish, so show can print its result
                // intent.
                settle(info::isFinishing);
                show(info);
                break;
            case "capture":
                // Templates are placed before the activity starts. If it is still open after the
                // wait, a dialog is asking, and the user backs out.
                placeTemplates();
                Activity capture = Robolectric.buildActivity(FingerCaptureActivity.class,
                        new Intent("in.gov.uidai.rdservice.nsandroid.fp.CAPTURE").putExtra("PID_OPTIONS", options())).setup().get();
                settle(() -> capture.isFinishing() || asking());
                show(capture);
                if (!capture.isFinishing()) {
                    System.out.println("user presses Back");
                    capture.onBackPressed();
                    show(capture);
                }
                break;
            case "pid":
                pid();
                break;
            case "service":
                // Starts the service once with start id 1 and then lists the alarms it scheduled.
                Robolectric.buildService(ManagementClientService.class).startCommand(0, 1);
                showAlarms();
                break;
            case "alarm":
                ShadowAlarmManager alarms = shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
                if (alarms.peekNextScheduledAlarm() == null) {
                    System.out.println("no alarm scheduled: run the service step first");
                } else {
                    // Firing the alarm may start activities, so followStarted launches any
                    // management client it asked for.
                    alarms.fireAlarm(alarms.peekNextScheduledAlarm());
                    followStarted();
                    showAlarms();
                }
                break;
            case "boot":
                Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                followStarted();
                break;
            case "otp":
                Host.app().sendBroadcast(new Intent("android.intent.action.OTP_BROADCAST").putExtra("OTP", otp));
                followStarted();
                break;
            case "settings":
                Activity settings = Robolectric.buildActivity(FingerCaptureActivity.class, new Intent().putExtra("caller", "start")).setup().get();
                // No condition marks this screen as ready, so a fixed one-second pause is used.
                pause();
                show(settings);
                System.out.println("alarm_time " + prefs.getAlarmTime() + ", l0h_rds_link " + prefs.getPlayStoreLink());
                break;
            default:
                System.out.println("unknown step");
        }
    }

    /** J7's capture behind the calling-app authorisation: the session that a valid authorisation starts. */
    private void pid() throws Exception {
        placeTemplates();
        FingerCaptureActivity activity = Robolectric.buildActivity(FingerCaptureActivity.class).setup().get();
        PidOptions options = new Persister().read(PidOptions.class, options());
        String posh = options.getPidOption().getPosh();
        // A posh of "null", in any case, means no finger names; otherwise the comma list is used,
        // so LEFT_INDEX,RIGHT_INDEX gives two names.
        List<String> names = posh.equalsIgnoreCase("null") ? null : Arrays.asList(posh.split(","));
        AtomicReference<String> result = new AtomicReference<>();
        // The session reads the UIDAI certificate stored in prefs, which this step does not store
        // itself. Success builds the XML with error text "0", a failure with the session's error
        // and code; either one ends the wait below.
        new FingerprintCaptureSession(activity, new ByteArrayInputStream(Base64.decode(prefs.getUidaiCertificate(), Base64.NO_WRAP)), null)
                .startFingerCapture(options, names, new StatusCallback() {
                    @Override
                    public void onDeviceInfo(String deviceCustomId, EncryptedPidData encryptedPidData) {
                        result.set(activity.buildPidXml(encryptedPidData, options, "0", null));
                    }

                    @Override
                    public void onError(String error, String errorCode) {
                        result.set(activity.buildPidXml(null, options, error, errorCode));
                    }
                });
        settle(() -> result.get() != null);
        System.out.println("PID_DATA " + result.get());
    }

    private String options() throws Exception {
        String path = property("options", null);
        // Default options ask for fCount 2 with timeout 10000 and posh naming both index fingers.
        // A file given by -Doptions replaces them whole, read as UTF-8.
        return path == null ? "<PidOptions ver=\"1.0\"><Opts fCount=\"2\" fType=\"0\" iCount=\"0\" pCount=\"0\" format=\"0\" "
                + "pidVer=\"2.0\" timeout=\"10000\" posh=\"LEFT_INDEX,RIGHT_INDEX\" env=\"P\"/></PidOptions>"
                : new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
    }

    private void placeTemplates() throws Exception {
        String files = property("templates", null);
        // Without -Dtemplates, two templates are generated by Host; otherwise each listed file is
        // placed in the order given.
        if (files == null) {
            DeviceInfoProvider.placeTemplate(Host.template(40, 200));
            DeviceInfoProvider.placeTemplate(Host.template(52, 150));
        } else {
            for (String file : files.split(",")) {
                DeviceInfoProvider.placeTemplate(Files.readAllBytes(Paths.get(file)));
            }
        }
    }

    /** Starts the management client as Android would and lets it work. */
    private ManagementClientActivity follow(Intent intent) throws Exception {
        ManagementClientActivity activity = Robolectric.buildActivity(ManagementClientActivity.class, intent).setup().get();
        // The wait stops at the first of three events: the activity finishing, the sync flag being
        // set, or a dialog waiting for the user.
        settle(() -> activity.isFinishing() || prefs.isSyncMc() || asking());
        show(activity);
        return activity;
    }

    /** Launches the app's own activities that the step started, as Android would. */
    private void followStarted() throws Exception {
        settle(() -> true);
        // Only intents for ManagementClientActivity are launched. follow's own show drains what
        // that client starts, so those intents are printed there but not followed.
        for (Intent next; (next = shadowOf(Host.app()).getNextStartedActivity()) != null; ) {
            printIntent("started activity", next);
            if (next.getComponent() != null && next.getComponent().getClassName().equals(ManagementClientActivity.class.getName())) {
                managementClient = follow(next);
            }
        }
    }

    /** True while a dialog that waits for the user, not a progress dialog, is showing. */
    private static boolean asking() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Progress dialogs are excluded so that waits do not end while work is still running.
        return dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog);
    }

    /** Lets the main looper and the app's threads run for a second. */
    private void pause() throws Exception {
        long end = System.currentTimeMillis() + 1000;
        // The clock itself is the condition, so this returns after about a second, well inside
        // settle's 15 s limit.
        settle(() -> System.currentTimeMillis() > end);
    }

    private void settle(java.util.function.BooleanSupplier done) throws Exception {
        try {
            // Host.await signals a timeout with AssertionError. It is printed and swallowed so the
            // script goes on with the next step.
            Host.await(done, 15000);
        } catch (AssertionError e) {
            System.out.println("(still waiting after 15 s)");
        }
    }

    private void show(Activity activity) {
        if (activity != null) {
            for (int id : new int[]{R.id.rd_service_status_tv, R.id.msg_tv}) {
                View view = activity.findViewById(id);
                // Only the status and message views that hold text are printed.
                if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                    System.out.println("screen: " + ((TextView) view).getText());
                }
            }
            // Result extras are printed only once the activity is finishing and has set a result
            // intent.
            if (activity.isFinishing() && shadowOf(activity).getResultIntent() != null) {
                System.out.println("result code " + shadowOf(activity).getResultCode());
                Bundle extras = shadowOf(activity).getResultIntent().getExtras();
                for (String key : extras.keySet()) {
                    System.out.println("result " + key + " = " + extras.get(key));
                }
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && seenDialogs.add(dialog)) {
            TextView title = dialog.findViewById(R.id.title_tv);
            TextView message = dialog.findViewById(R.id.msg_tv);
            // A dialog without title_tv is reported as the authentication code dialog.
            System.out.println("dialog: " + (title == null ? "authentication code" : title.getText() + ": " + message.getText()));
        }
        List<Toast> toasts = shadowOf(Host.app()).getShownToasts();
        for (; seenToasts < toasts.size(); seenToasts++) {
            // The toast text is read by reflection from the shadow's text field.
            System.out.println("toast: " + org.robolectric.util.ReflectionHelpers.getField(shadowOf(toasts.get(seenToasts)), "text"));
        }
        List<Notification> notifications = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (; seenNotifications < notifications.size(); seenNotifications++) {
            Bundle extras = notifications.get(seenNotifications).extras;
            System.out.println("notification: " + extras.get(Notification.EXTRA_TITLE) + ": " + extras.get(Notification.EXTRA_TEXT));
        }
        // Draining these queues means later reads see only intents queued after this call.
        for (Intent next; (next = shadowOf(Host.app()).getNextStartedActivity()) != null; ) {
            printIntent("started activity", next);
        }
        for (Intent next; (next = shadowOf(Host.app()).getNextStartedService()) != null; ) {
            printIntent("started service", next);
        }
    }

    private static void showAlarms() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // The next trigger is printed as a Date in the default time zone.
            System.out.println("alarm: every " + alarm.getIntervalMs() + " ms, next at " + new java.util.Date(alarm.getTriggerAtMs()));
        }
    }

    /** A property that Maven passes empty when it is not given. */
    private static String property(String name, String otherwise) {
        // An empty value counts as absent, so -Dsteps= runs the default steps.
        String value = System.getProperty(name, "");
        return value.isEmpty() ? otherwise : value;
    }

    private static void printIntent(String what, Intent intent) {
        List<String> extras = new ArrayList<>();
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                extras.add(key + "=" + intent.getExtras().get(key));
            }
        }
        // The short class name, action and data are printed only when present, followed by the
        // extras as a key=value list.
        System.out.println(what + ": " + (intent.getComponent() == null ? "" : intent.getComponent().getShortClassName() + " ")
                + (intent.getAction() == null ? "" : intent.getAction() + " ") + (intent.getData() == null ? "" : intent.getData() + " ") + extras);
    }
}
