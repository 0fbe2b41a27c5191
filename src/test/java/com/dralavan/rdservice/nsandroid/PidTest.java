/*
 * setUp registers SN100 with a ManagementServer, so that a device key, its DeviceDb fields and the
 * UIDAI certificate exist. It then opens a FingerCaptureActivity for the builders and capture
 * sessions to work in. builder() hands the stored certificate to PidRequestBuilder. decrypt()
 * reverses the result with the server's matching private key, so each test can read the plain PID
 * back. The tests check the XML and protobuf payloads, the per-finger signature, the result codes
 * for bad input and the capture session's checks.
 */
package com.dralavan.rdservice.nsandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.dralavan.rdservice.nsandroid.ecsclient.FingerprintCaptureSession;
import com.dralavan.rdservice.nsandroid.ecsclient.callback.StatusCallback;
import com.dralavan.rdservice.nsandroid.ecsclient.device.DeviceDb;
import com.dralavan.rdservice.nsandroid.ecsclient.device.KeyStoreManager;
import com.dralavan.rdservice.nsandroid.ecsclient.encryption.PidProto;
import com.dralavan.rdservice.nsandroid.ecsclient.encryption.PidRequestBuilder;
import com.dralavan.rdservice.nsandroid.ecsclient.pid.EncryptedPidData;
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
import org.simpleframework.xml.core.Persister;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The PID: its XML and protobuf forms, its encryption for the UIDAI key, and the capture session's rules. */
@RunWith(RobolectricTestRunner.class)
public class PidTest {

    private ManagementServer server;
    private SessionPreferences prefs;
    private FingerCaptureActivity activity;
    private KeyStoreManager keys;

    @Before
    public void setUp() throws Exception {
        Host.phone();
        server = Host.server();
        prefs = new SessionPreferences(Host.app());
        Host.attachScanner("SN100", "MSO1300-E3", true);
        Host.registerAndRotate();
        activity = Robolectric.buildActivity(FingerCaptureActivity.class).setup().get();
        keys = KeyStoreManager.getInstance(null, activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private PidRequestBuilder builder() {
        // The certificate is stored as Base64 without line breaks, hence NO_WRAP.
        return new PidRequestBuilder(activity, new ByteArrayInputStream(Base64.decode(prefs.getUidaiCertificate(), Base64.NO_WRAP)));
    }

    private static PidOptions options(String attributes) throws Exception {
        return new Persister().read(PidOptions.class, "<PidOptions ver=\"1.0\"><Opts " + attributes + "/></PidOptions>");
    }

    /** Unwraps the session key with the stand-in's UIDAI key and decrypts data and hash. */
    private byte[] decrypt(EncryptedPidData pid) throws Exception {
        // Three steps. RSA with PKCS#1 padding recovers the AES session key from the wrapped key.
        // The first 19 bytes of the encrypted data are the timestamp in the clear, and the rest is
        // the AES-GCM ciphertext. The hmac value, decrypted with the same key and timestamp, must
        // equal the SHA-256 of the plaintext.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, server.uidaiPrivateKey());
        SecretKeySpec key = new SecretKeySpec(rsa.doFinal(Base64.decode(pid.getWrappedKey(), Base64.NO_WRAP)), "AES");
        // DEFAULT decoding also accepts line breaks in the Base64.
        byte[] data = Base64.decode(pid.getEncryptedData(), Base64.DEFAULT);
        byte[] ts = Arrays.copyOf(data, 19);
        byte[] plain = gcm(key, ts, Arrays.copyOfRange(data, 19, data.length));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(plain), gcm(key, ts, Base64.decode(pid.getHmacValue(), Base64.DEFAULT)));
        return plain;
    }

    private static byte[] gcm(SecretKeySpec key, byte[] ts, byte[] data) throws Exception {
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        // The 12-byte IV is bytes 7 to 18 of the timestamp, the AAD is bytes 3 to 18, and the tag
        // is 128 bits. A timestamp shorter than 19 bytes would not fit this split.
        gcm.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Arrays.copyOfRange(ts, 7, 19)));
        gcm.updateAAD(Arrays.copyOfRange(ts, 3, 19));
        return gcm.doFinal(data);
    }

    @Test
    public void xmlPidIsEncryptedForTheUidaiKeyAndEachFingerSignedWithTheDeviceKey() throws Exception {
        HashMap<String, byte[]> fingers = new LinkedHashMap<>();
        fingers.put("LEFT_INDEX", Host.template(40, 200));
        // The count is passed as "40," and nmPoints comes back as "40", without the trailing
        // comma.
        EncryptedPidData pid = builder().createFingerPid(fingers, "SN100", keys, options("format=\"0\" otp=\"123456\""), "40,", "78,");
        assertEquals("0", pid.getResultCode());
        assertEquals("40", pid.getNmPoints());
        String xml = new String(decrypt(pid), "UTF-8");
        assertTrue(xml, xml.contains("<Pv otp=\"123456\"/>") && xml.contains("posh=\"LEFT_INDEX\""));

        X509Certificate uidai = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.decode(prefs.getUidaiCertificate(), Base64.NO_WRAP)));
        // The key identifier is the expiry day of the UIDAI certificate, in yyyyMMdd form.
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(uidai.getNotAfter()), pid.getKeyIdentifier());

        // The pattern has no DOTALL, so ts and bs must be on one line. The greedy .* takes the
        // last bs on that line.
        Matcher m = Pattern.compile("ts=\"([^\"]+)\".*bs=\"([^\"]+)\"").matcher(xml);
        assertTrue(m.find());
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        // The second DeviceDb field is the alias of the device key in the AndroidKeyStore, and its
        // certificate must verify bs.
        verifier.initVerify(store.getCertificate(DeviceDb.getSecondField(Host.app(), "SN100")));
        // The signed data is the SHA-256 of the raw template, followed by ts joined with the first
        // DeviceDb field, in that order.
        verifier.update(MessageDigest.getInstance("SHA-256").digest(Host.template(40, 200)));
        verifier.update((m.group(1) + DeviceDb.getFirstField(Host.app(), "SN100")).getBytes("UTF-8"));
        assertTrue(verifier.verify(Base64.decode(m.group(2), Base64.NO_WRAP)));
    }

    @Test
    public void protobufPidCarriesEachFingerAtItsPosition() throws Exception {
        HashMap<String, byte[]> fingers = new LinkedHashMap<>();
        fingers.put("RIGHT_THUMB", Host.template(30, 100));
        // A position the builder does not name, such as "0", becomes UNKNOWN. The LinkedHashMap
        // keeps insertion order, so Bio 0 is RIGHT_THUMB.
        fingers.put("0", Host.template(35, 100));
        EncryptedPidData pid = builder().createFingerPid(fingers, "SN100", keys, options("format=\"1\""), "", "");
        PidProto.PidMessage message = PidProto.PidMessage.parseFrom(decrypt(pid));
        assertEquals(2, message.getData().getBioCount());
        assertEquals(PidProto.FingerType.RIGHT_THUMB, message.getData().getBio(0).getPosition());
        assertEquals(PidProto.FingerType.UNKNOWN, message.getData().getBio(1).getPosition());
        // 30 minutiae give 30 × 6 + 30 = 210 bytes, so the whole template is carried unchanged.
        assertEquals(30 * 6 + 30, message.getData().getBio(0).getBioValue().size());
    }

    @Test
    public void builderRefusesAMissingOrUnregisteredScannerAndAnUnknownPosition() throws Exception {
        HashMap<String, byte[]> fingers = new HashMap<>();
        fingers.put("LEFT_TOE", Host.template(30, 100));
        // An empty serial gives DNC and an unregistered serial gives DNR, before the position
        // matters. With SN100, format 1 and the unknown LEFT_TOE, the result is 1003.
        assertEquals("DNC", builder().createFingerPid(fingers, "", keys, options("format=\"0\""), "", "").getResultCode());
        assertEquals("DNR", builder().createFingerPid(fingers, "SN999", keys, options("format=\"0\""), "", "").getResultCode());
        assertEquals("1003", builder().createFingerPid(fingers, "SN100", keys, options("format=\"1\""), "", "").getResultCode());
        assertEquals("DNR", builder().createFingerPidFromXml(fingers, "SN999", keys, null, "", "").getResultCode());
        // Deleting the device key makes the XML builder fail with 1003, even for a registered
        // scanner.
        keys.deleteKey(DeviceDb.getSecondField(Host.app(), "SN100"));
        assertEquals("1003", builder().createFingerPidFromXml(fingers, "SN100", keys, null, "", "").getResultCode());
    }

    @Test
    public void demoOnlyPidCarriesTheDemographicsAndRejectsAnUnknownLanguage() throws Exception {
        PidOptions demo = new Persister().read(PidOptions.class, "<PidOptions ver=\"1.0\"><Opts format=\"0\"/>"
                + "<Demo lang=\"HINDI\"><Pi ms=\"E\" name=\"Asha\" gender=\"F\"/></Demo></PidOptions>");
        String xml = new String(decrypt(builder().createPidData("SN100", demo, keys, true)), "UTF-8");
        assertTrue(xml, xml.contains("<Demo lang=\"HINDI\">") && xml.contains("name=\"Asha\""));

        PidOptions unknown = new Persister().read(PidOptions.class, "<PidOptions ver=\"1.0\"><Opts format=\"1\"/>"
                + "<Demo lang=\"KLINGON\"><Pi ms=\"E\"/></Demo></PidOptions>");
        // An unknown language in the protobuf format is refused with 1003.
        assertEquals("1003", builder().createPidData("SN100", unknown, keys, true).getResultCode());
    }

    /**
     * Runs a capture session with the given Opts and returns one of three things: the decrypted
     * PID, the text of a decryption exception, or the error argument passed to onError. The tests
     * below compare that error with codes.
     */
    private String capture(String attributes, List<String> posh) throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        new FingerprintCaptureSession(activity, new ByteArrayInputStream(Base64.decode(prefs.getUidaiCertificate(), Base64.NO_WRAP)), null)
                .startFingerCapture(options(attributes), posh, new StatusCallback() {
                    @Override
                    public void onDeviceInfo(String deviceCustomId, EncryptedPidData encryptedPidData) {
                        try {
                            result.set(new String(decrypt(encryptedPidData), "UTF-8"));
                        } catch (Exception e) {
                            result.set(e.toString());
                        }
                    }

                    @Override
                    public void onError(String error, String errorCode) {
                        result.set(error);
                    }
                });
        Host.await(() -> result.get() != null, 10000);
        return result.get();
    }

    @Test
    public void captureSessionChecksCountTimeoutAndState() throws Exception {
        // Finger counts of 0 and 11 both give 120, an empty timeout gives 160, a 500 ms timeout
        // gives 700, and a cleared sync flag gives SYNC.
        assertEquals("120", capture("fCount=\"0\" timeout=\"1000\"", null));
        assertEquals("120", capture("fCount=\"11\" timeout=\"1000\"", null));
        assertEquals("160", capture("fCount=\"1\" timeout=\"\"", null));
        assertEquals("700", capture("fCount=\"1\" timeout=\"500\"", null));
        prefs.setSyncMc(false);
        assertEquals("SYNC", capture("fCount=\"1\" timeout=\"1000\"", null));
    }

    @Test
    public void capturedFingersTakeThePositionsFromTheLastOne() throws Exception {
        // Both templates are queued before the capture starts, and the session takes them in this
        // order.
        DeviceInfoProvider.placeTemplate(Host.template(40, 200));
        DeviceInfoProvider.placeTemplate(Host.template(50, 100));
        String xml = capture("fCount=\"2\" format=\"0\" timeout=\"5000\"", Arrays.asList("LEFT_INDEX", "RIGHT_INDEX"));
        // The element labelled RIGHT_INDEX, the last posh entry, must hold the first queued
        // template (40 minutiae, quality 200) in Base64.
        Matcher m = Pattern.compile("posh=\"RIGHT_INDEX\"[^>]*>([^<]+)<").matcher(xml);
        assertTrue(xml, m.find());
        assertArrayEquals(Host.template(40, 200), Base64.decode(m.group(1), Base64.NO_WRAP));
    }
}
