/*
 * Runs ManagementClientActivity against one of two servers and checks how the client reacts. The
 * first is a ManagementServer that accepts only one code. The second is a JDK HttpServer that
 * gives every request a fixed status and JSON body. The checks cover dialogs, toasts, the
 * client-auth flag in SessionPreferences, the headers sent and whether DeviceDb changes. Every
 * test has a scanner attached in setUp. Each server writes its URL to SessionPreferences before
 * the activity starts, since that is where the client finds it.
 */
package com.dralavan.rdservice.nsandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dralavan.rdservice.nsandroid.ecsclient.device.DeviceDb;
import com.dralavan.rdservice.nsandroid.ecsclient.managementclient.ManagementClientActivity;
import com.dralavan.rdservice.nsandroid.ecsclient.settings.SessionPreferences;
import com.dralavan.rdservice.nsandroid.standin.ManagementServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** How the management clients take the server's error answers, an unreachable server and unverified commands. */
@RunWith(RobolectricTestRunner.class)
public class ManagementErrorsTest {

    private SessionPreferences prefs;
    /**
     * The server's handler threads add to this list while the test thread reads it, hence the
     * copy-on-write list.
     */
    private final List<String> authHeaders = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        Host.phone();
        prefs = new SessionPreferences(Host.app());
        Host.attachScanner("SN100", "MSO1300-E3", true);
    }

    /** A server that gives every request the same answer, and notes the auth header it gets. */
    private HttpServer answering(int status, String body) throws Exception {
        // Port 0 lets the system pick a free loopback port. The URL below uses the port that was
        // actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // String.valueOf records a missing header as the text "null", which one test asserts
            // for the first request.
            authHeaders.add(String.valueOf(exchange.getRequestHeaders().getFirst("AuthorizationInformation")));
            // body.length() counts characters. It matches the bytes written because every body
            // here is ASCII.
            exchange.sendResponseHeaders(status, body.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body.getBytes());
            }
        });
        server.start();
        prefs.setDefaultUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return server;
    }

    private ManagementClientActivity attach() {
        return Robolectric.buildActivity(ManagementClientActivity.class, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).setup().get();
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(R.id.title_tv);
        // A dialog without a title_tv view is taken to be the code-entry dialog.
        return title == null ? "authentication code" : title.getText().toString();
    }

    @Test
    public void aRefusedCodeAsksForTheAuthenticationCodeWhichThenRegisters() throws Exception {
        // This server knows only the OTP, so the code the client sends first is refused and the
        // code dialog opens.
        ManagementServer server = new ManagementServer(0, Host.OTP);
        prefs.setDefaultUrl(server.url());
        try {
            attach();
            Host.await(() -> "authentication code".equals(dialogTitle()), 20000);
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.et_input)).setText("TOO-SHORT");
            dialog.findViewById(R.id.ok_btn).performClick();
            assertEquals("Invalid authentication code", ((EditText) dialog.findViewById(R.id.et_input)).getError().toString());
            ((EditText) dialog.findViewById(R.id.et_input)).setText(Host.OTP);
            dialog.findViewById(R.id.ok_btn).performClick();
            Host.await(prefs::isSyncMc, 20000);
            assertNotNull(DeviceDb.getFirstField(Host.app(), "SN100"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aRefusedCodeFromTheOtpFlowEndsTheRegistration() throws Exception {
        // Only TOKEN is accepted here, so the OTP carried in the intent is refused and the
        // registration ends with a toast.
        ManagementServer server = new ManagementServer(0, Host.TOKEN);
        prefs.setDefaultUrl(server.url());
        try {
            ManagementClientActivity activity = Robolectric.buildActivity(ManagementClientActivity.class,
                    new Intent().putExtra("OTP", Host.OTP)).setup().get();
            Host.await(activity::isFinishing, 20000);
            assertEquals("Registration Failed:\nInvalid Authentication Code", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }

    @Test
    public void anUnsupportedDeviceIsToldSo() throws Exception {
        // The error code in the body makes the client show the Unsupported Device dialog.
        HttpServer server = answering(400, "{\"errorCode\":\"1118\",\"errorMessage\":\"Model not supported\"}");
        try {
            attach();
            Host.await(() -> "Unsupported Device".equals(dialogTitle()), 20000);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void anInvalidSessionTurnsOnClientAuthenticationForTheNextRequest() throws Exception {
        HttpServer server = answering(401, "{\"errorCode\":\"1001\",\"errorMessage\":\"Invalid session\"}");
        try {
            ManagementClientActivity activity = attach();
            // A 401 with the invalid-session code turns client authentication on, and then the
            // activity finishes.
            Host.await(prefs::isClientAuthOn, 20000);
            Host.await(activity::isFinishing, 20000);
            // The first request went out without the header.
            assertEquals("null", authHeaders.get(0));
            // A second client, started after the flag is on, sends the header with the client-auth
            // prefix.
            Robolectric.buildActivity(ManagementClientActivity.class, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).setup();
            Host.await(() -> authHeaders.size() == 2, 20000);
            assertTrue(authHeaders.get(1), authHeaders.get(1).startsWith("auth rdm:standin-client:"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void anUnreachableServerFailsTheRegistration() throws Exception {
        // Starting and then stopping the server leaves a loopback URL on which nothing listens.
        HttpServer server = answering(200, "{}");
        server.stop(0);
        ManagementClientActivity activity = attach();
        Host.await(activity::isFinishing, 40000);
        assertEquals("Registration Failed:\nServer could not be reached. Please check your internet connectivity", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnsignedOrStaleCommandIsNotCarriedOut() throws Exception {
        // Registers with a ManagementServer, then stops it so the later syncs reach only the
        // fixed-answer servers. The key alias is kept for comparison.
        ManagementServer standIn = Host.server();
        Host.registerAndRotate();
        standIn.stop();
        String key = DeviceDb.getSecondField(Host.app(), "SN100");
        long now = System.currentTimeMillis();
        // Each sync receives a _RDM_RotateKey command with the signature AAAA: once stamped now
        // and once stamped an hour earlier.
        for (long timestamp : new long[]{now, now - 3600000}) {
            HttpServer server = answering(200, "{\"hostCommands\":[],\"deviceCommands\":[{\"deviceCode\":\"x\",\"modelId\":\"m\","
                    + "\"command\":\"_RDM_RotateKey\",\"commandId\":\"1\",\"priority\":1,\"timestamp\":" + timestamp
                    + ",\"commandData\":\"\",\"signature\":\"AAAA\"}]}");
            try {
                // Cleared each round, so the wait ends only when this round's sync sets the flag.
                prefs.setSyncMc(false);
                Robolectric.buildActivity(ManagementClientActivity.class, new Intent().putExtra("Telemetry", true)).setup();
                Host.await(prefs::isSyncMc, 20000);
            } finally {
                server.stop(0);
            }
        }
        // Neither command changed the key alias, the date-and-time toast was shown during the
        // runs, and client authentication stayed off.
        assertEquals(key, DeviceDb.getSecondField(Host.app(), "SN100"));
        assertTrue(ShadowToast.showedToast("Please set \"Date and Time\" to automatic"));
        assertFalse(prefs.isClientAuthOn());
    }
}
