/*
 * Checks, under Robolectric, four parts of the app's storage and request code. SessionPreferences
 * must keep only its server settings through resetPreferences. DeviceDb must store two fields per
 * serial. DeviceUtils must map environment codes to hosts, parse hex and restart
 * ManagementClientService. The last test rebuilds the AuthHeaderBuilder signature by its own
 * means: it repeats SHA digests, decrypts the header's AES/CBC token with the client secret and
 * compares the two results.
 */
package com.dralavan.rdservice.nsandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import com.dralavan.rdservice.nsandroid.ecsclient.auth.AuthHeaderBuilder;
import com.dralavan.rdservice.nsandroid.ecsclient.device.DeviceDb;
import com.dralavan.rdservice.nsandroid.ecsclient.managementclient.ManagementClientService;
import com.dralavan.rdservice.nsandroid.ecsclient.settings.DeviceUtils;
import com.dralavan.rdservice.nsandroid.ecsclient.settings.SessionPreferences;
import com.dralavan.rdservice.nsandroid.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Stored settings, the device records, the server host and the request signature. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void resetKeepsOnlyTheServerSettings() {
        SessionPreferences prefs = new SessionPreferences(Host.app());
        prefs.setDefaultUrl("http://127.0.0.1:1/");
        prefs.setTelemetryPath("t");
        prefs.setEnvironment("S");
        prefs.setClientAuthOn(true);
        prefs.setRegistrationDone(true);
        prefs.setUidaiCertificate("cert");
        prefs.setAlarmTime(5);
        // Every value set above is read back after the reset. The URL, telemetry path, environment
        // and client-auth flag must survive, while registration, certificate and alarm time return
        // to defaults. 86400000 ms is 24 × 60 × 60 × 1000, one day.
        prefs.resetPreferences();
        assertEquals("http://127.0.0.1:1/", prefs.getDefaultUrl());
        assertEquals("t", prefs.getTelemetryPath());
        assertEquals("S", prefs.getEnvironment());
        assertTrue(prefs.isClientAuthOn());
        assertFalse(prefs.isRegistrationDone());
        assertEquals("", prefs.getUidaiCertificate());
        assertEquals(86400000L, prefs.getAlarmTime());
    }

    @Test
    public void deviceDbKeepsTheDeviceCodeAndKeyOfEachSerial() {
        DeviceDb.save(Host.app(), "SN1", "code-1", "key-1");
        // An empty key is stored and read back as empty, which differs from an unknown serial such
        // as SN3: that reads as null.
        DeviceDb.save(Host.app(), "SN2", "code-2", "");
        assertEquals("code-1", DeviceDb.getFirstField(Host.app(), "SN1"));
        assertEquals("key-1", DeviceDb.getSecondField(Host.app(), "SN1"));
        assertEquals("", DeviceDb.getSecondField(Host.app(), "SN2"));
        assertNull(DeviceDb.getFirstField(Host.app(), "SN3"));
        // remove drops only SN1, so SN2 is still present until clearAll.
        DeviceDb.remove(Host.app(), "SN1");
        assertNull(DeviceDb.getSecondField(Host.app(), "SN1"));
        DeviceDb.clearAll(Host.app());
        assertNull(DeviceDb.getFirstField(Host.app(), "SN2"));
    }

    @Test
    public void deviceUtilsPicksTheHostDecodesHexAndRestartsTheService() {
        // Only "pp" and "S" are given their own hosts here; the unlisted code "X" gets the plain
        // host.
        assertEquals("pre-rdm.vendor.example/", DeviceUtils.getServerHost("pp"));
        assertEquals("stage-rdm.vendor.example/", DeviceUtils.getServerHost("S"));
        assertEquals("rdm.vendor.example/", DeviceUtils.getServerHost("X"));
        // Hex parsing accepts mixed case: "1aF0" gives the two bytes 0x1A and 0xF0.
        assertArrayEquals(new byte[]{0x1A, (byte) 0xF0}, DeviceUtils.hexToBytes("1aF0"));
        assertFalse(DeviceUtils.isOldAndroid());
        // Robolectric records service calls rather than running them, so the shadow's stopped and
        // started queues must each name ManagementClientService.
        DeviceUtils.ensureServiceRunning(Host.app(), true);
        assertEquals(ManagementClientService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(ManagementClientService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Hashes the UTF-8 payload once and then the digest 1023 more times, 1024 rounds in all.
     * BigInteger.toString(16) gives lower-case hex and drops leading zeros, so a hash with leading
     * zero bits yields a shorter string.
     */
    private static String rounds(String algorithm, String payload) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        byte[] hash = digest.digest(payload.getBytes("UTF-8"));
        for (int i = 0; i < 1023; i++) {
            hash = digest.digest(hash);
        }
        return new BigInteger(1, hash).toString(16);
    }

    @Test
    public void authHeaderCarriesTheEncryptedHashOfTheSignedRequest() throws Exception {
        String body = "{\"a\":1}";
        // The default zone is switched while the header is built and restored in finally. The
        // timestamp is then produced under a non-GMT zone, and later tests keep the original zone.
        TimeZone local = TimeZone.getDefault();
        String[] header;
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            header = new AuthHeaderBuilder().buildAuthHeaders(body, "http://127.0.0.1:1/rdm-telemetry-app/telemetry",
                    AppUtils.authClientId, AppUtils.authClientSecret, "POST");
        } finally {
            TimeZone.setDefault(local);
        }
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The second header element must parse as a GMT timestamp within a minute of now, whatever
        // zone was the default.
        assertTrue(header[1], Math.abs(System.currentTimeMillis() - gmt.parse(header[1]).getTime()) < 60000);
        String prefix = "auth rdm:" + AppUtils.authClientId + ":";
        assertTrue(header[0], header[0].startsWith(prefix));
        // After the prefix the token is Base64: its first 16 bytes are the CBC IV and the rest is
        // ciphertext, decrypted with the Base64-decoded client secret as the AES key.
        byte[] encrypted = Base64.decode(header[0].substring(prefix.length()), Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(AppUtils.authClientSecret, Base64.NO_WRAP), "AES"),
                new IvParameterSpec(Arrays.copyOf(encrypted, 16)));
        // One field per line: method, body length, hashed body, content type, timestamp, and a
        // path built from the client id and the URL path with a trailing slash. The 7-character
        // body {"a":1} gives the length line "7".
        String signed = "POST\n" + body.length() + "\n" + rounds("SHA-256", body) + "\napplication/json; charset=utf-8\n"
                + header[1] + "\nrdm/" + AppUtils.authClientId + "/rdm-telemetry-app/telemetry/";
        // The plaintext must equal the SHA-512 rounds of that string, so any change in field order
        // or separators breaks the match.
        assertEquals(rounds("SHA-512", signed), new String(cipher.doFinal(Arrays.copyOfRange(encrypted, 16, encrypted.length)), "UTF-8"));
    }
}
