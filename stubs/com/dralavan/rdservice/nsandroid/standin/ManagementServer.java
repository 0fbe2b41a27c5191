// Stand-in for the vendor's management server, which commands devices and is not to be had here.
// A small HTTP server on 127.0.0.1 that speaks the protocol the app's clients speak: registration
// (AES-GCM payload under a session key wrapped with this server's RSA key), key rotation (device
// certificates signed with this server's key, a UIDAI encryption certificate of its own), the
// rotation confirmation and telemetry. It accepts only the one-time tokens it is started with. It
// holds no vendor key, so it sends no server commands. Its private key stays here in stubs/; the
// app's AppUtils holds the public half.
package com.dralavan.rdservice.nsandroid.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

public class ManagementServer {

    private static final String SERVER_KEY = "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQC37KvnDQR3WmBYMogBCVznE1GPGY4XGwX0CQbB8QurN8kmBnBCj8ZwZoOgyDG66xUhrTwykc53txBTWLUrIn2m87uzgRHyhwwSo87+uxf/WCMEwI5I4YYBDPunRzl5PTUNWGl3bnP5dLIMaXU2TMqgM+Z4pg+SBh9sOyezM1lAQfKmYz7UBxSeE+Mi2L9TPHeLEAdovZWlkllaHeJqDjWFXnGK6YLsF/D4QkuF+vn78K1HzYOELxJrmllULj9CiPiajJUj5vWuL+St+2c1ikxDrM56T9TuouwgguDwTe75FeBjdT3rBSWxUED+N2wSTwnPoZsiNVM9gj1XH0sItbmbAgMBAAECggEAEE1xG0TDHZUsLwUjmvvqeSz0MLvyJUgm6e+W4r/r6dxC/xTZBH1b+ICNsEWuasQFlnuVd2IHLANU9h5JyK4A9zhpbcrF/XpM7qYIZfnNcbutNvGeawVabGNrNvOQO5faSPmKN6TZsMXQNltuoUaDO1n+VrlZbfcO9/fyV+b4RUKsYBE0/useRXXS7k4aAzlVb9wy/3McRiBHObizXEIUT6MIsna9ktSRLLOs1Txu0Jc/74EyA+tVOf/dfLi27DJC75g7OcsDu2eyl2z3g08WMBB81tq/fTjDVgwL2NtrApVVaSv5WG7fnhjOe+GlNFl0G+e9y3MIH9My/8n+F3GUAQKBgQD4Is6dMh6iorlrNC792DehDDY6fCvhyKNqLjgcSZsfNq6Sr/G99xs4BSHbcrjrctvY5mhzcsRWpic5KR88twwo9adK+YwF/mrPIhJe9CSA2wEzH0t+WdPHUGOoBaZ2z8duua9sQ9NfXjeZCqvnN0coF2UjdeWKzCaQLS0JN7QSAQKBgQC9wOZVYvi+G8jNKDds5ZBVOyHFtlCUeZ7M4qg/zfne7Kk+0R79V0GPEmDumlHJkMpqwa5T14nLzEbFLsuv9mRkCFpvOhPUNni2N/otkflzIYMnvvwgSffLn+SdT7GnwaPDTUD4dd73PjuT3o/sERM7QNB3Wy/wgiJkzVtHs9jTmwKBgQDl/hU2XQNKSbvFYxv/S47cZl5JPVjLMVZOj8KQbaUrfFq5Of2+zzDabt9f8Wj3S4H8/CtqfsD/c4g9kiES/LN3r6I9eypPT+8eSH1wp6jCCryE7wfheE80mg2U6o/N5m768X9owUFFTyYHY33MlU8OGQk0og195hYEYuswdQIiAQKBgAHdV2YXZuJXW43Ii2LijpyHzDkpJXmQCGNzBrw5xe7O3Irleyx6IwbI43L0yUD1z0dlR9VDFPOPulJNt2qvPSVOf7UAGRnIvz7rJeY0vQLInYVSdx/KGklB9Pkmw1QmrvlIVQ8b+Wjsj6FQWpGzSUEXzfSeTMZMQRJEglUeC09pAoGALq4GzZ1/J1l3cwgISl09h+BSSP/jzUPeEibGLALVOt3bIRqPj6+Hq4cd+bUFshVJkZKOtPh0YPDbDDWoKUCIzKtr3pOLZvjOiHqgWUL+eED+D6SfqXirP0grE0pe24r7BbgBH+yMGnTq9GKPYLTZwKH3JEffAWOvbastTmt2f6o=";

    private final PrivateKey serverKey;
    private final KeyPair uidaiKeyPair;
    private final X509Certificate uidaiCertificate;
    private final Set<String> tokens = new HashSet<>();
    /** Device code to the device's current public key. */
    private final Map<String, PublicKey> devices = new ConcurrentHashMap<>();
    /** Transaction id to the device code and the new key waiting for confirmation. */
    private final Map<String, Object[]> rotations = new ConcurrentHashMap<>();
    private final HttpServer server;

    public ManagementServer(int port, String... oneTimeTokens) throws Exception {
        serverKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(SERVER_KEY)));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(2048);
        uidaiKeyPair = generator.generateKeyPair();
        uidaiCertificate = certificate("CN=UIDAI stand-in", uidaiKeyPair.getPublic(), 365);
        tokens.addAll(Arrays.asList(oneTimeTokens));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL for SessionPreferences.setDefaultUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public PrivateKey uidaiPrivateKey() {
        return uidaiKeyPair.getPrivate();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        JSONObject answer;
        try {
            JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            if (path.endsWith("/registration")) {
                answer = register(request);
            } else if (path.endsWith("/keyRotation") && exchange.getRequestMethod().equals("POST")) {
                answer = rotate(request.getJSONObject("deviceKeyData"));
            } else if (path.contains("/keyRotation/") && exchange.getRequestMethod().equals("PUT")) {
                answer = confirm(path.substring(path.lastIndexOf('/') + 1), request.getJSONObject("deviceKeyData"));
            } else if (path.endsWith("/telemetry")) {
                answer = telemetry(request);
            } else {
                status = 404;
                answer = error("1404", "Unknown path");
            }
        } catch (RefusedException e) {
            status = 400;
            answer = error(e.code, e.getMessage());
        } catch (Exception e) {
            status = 500;
            answer = error("1500", String.valueOf(e.getMessage()));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject register(JSONObject request) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, serverKey);
        byte[] sessionKey = rsa.doFinal(Base64.getDecoder().decode(request.getString("encSessionKey")));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Calcutta"));
        String timestamp = format.format(new Date(request.getLong("timestamp")));
        JSONObject data = new JSONObject(new String(gcm(false, sessionKey, timestamp,
                Base64.getDecoder().decode(request.getString("registerDeviceData"))), StandardCharsets.UTF_8));
        if (!tokens.contains(data.getString("oneTimeToken"))) {
            throw new RefusedException("1105", "Invalid one time token");
        }
        if (data.getString("serialNo").isEmpty() || data.getString("modelId").isEmpty()) {
            throw new RefusedException("1102", "Serial number and model are needed");
        }
        String deviceCode = UUID.randomUUID().toString();
        devices.put(deviceCode, publicKey(data.getString("deviceKeyModulas"), data.getString("deviceKeyPublicExponent")));
        byte[] reply = new JSONObject().put("deviceCode", deviceCode).toString().getBytes(StandardCharsets.UTF_8);
        return new JSONObject().put("registerDeviceData", Base64.getEncoder().encodeToString(gcm(true, sessionKey, timestamp, reply)));
    }

    private JSONObject rotate(JSONObject data) throws Exception {
        String deviceCode = data.getString("deviceCode");
        PublicKey current = devices.get(deviceCode);
        if (current == null) {
            throw new RefusedException("1107", "Device not registered");
        }
        String signed = data.getString("modelId") + deviceCode + data.getString("timestamp")
                + data.getString("newDeviceKeyModulas") + data.getString("newDeviceKeyPublicExponent");
        if (!verify(current, signed, data.getString("signature"))) {
            throw new RefusedException("1108", "Signature validation failed");
        }
        PublicKey newKey = publicKey(data.getString("newDeviceKeyModulas"), data.getString("newDeviceKeyPublicExponent"));
        String txnId = UUID.randomUUID().toString();
        rotations.put(txnId, new Object[]{deviceCode, newKey});
        RSAPublicKey uidaiKey = (RSAPublicKey) uidaiKeyPair.getPublic();
        String modulus = Base64.getEncoder().encodeToString(uidaiKey.getModulus().toByteArray());
        String exponent = Base64.getEncoder().encodeToString(uidaiKey.getPublicExponent().toByteArray());
        String uidaiCi = new SimpleDateFormat("yyyyMMdd").format(uidaiCertificate.getNotAfter());
        String deviceCert = Base64.getEncoder().encodeToString(certificate("CN=" + deviceCode, newKey, 1).getEncoded());
        return new JSONObject().put("deviceKeyData", new JSONObject()
                .put("txnId", txnId).put("status", "success")
                .put("uidaiKeyModulas", modulus).put("uidaiKeyPublicExponent", exponent).put("uidaiCI", uidaiCi)
                .put("signedDeviceCert", deviceCert)
                .put("uidaiCert", Base64.getEncoder().encodeToString(uidaiCertificate.getEncoded()))
                .put("signature", sign(txnId + "success" + modulus + exponent + uidaiCi + deviceCert)));
    }

    private JSONObject confirm(String txnId, JSONObject data) throws Exception {
        Object[] rotation = rotations.get(txnId);
        if (rotation == null) {
            throw new RefusedException("1109", "Unknown transaction");
        }
        String signed = data.getString("modelId") + data.getString("deviceCode") + data.getString("timestamp")
                + txnId + data.getString("status") + data.getString("errorMessage");
        if (!rotation[0].equals(data.getString("deviceCode")) || !verify((PublicKey) rotation[1], signed, data.getString("signature"))) {
            throw new RefusedException("1108", "Signature validation failed");
        }
        rotations.remove(txnId);
        devices.put((String) rotation[0], (PublicKey) rotation[1]);
        String timestamp = String.valueOf(System.currentTimeMillis());
        return new JSONObject().put("deviceKeyData", new JSONObject()
                .put("modelId", data.getString("modelId")).put("deviceCode", rotation[0]).put("timestamp", timestamp)
                .put("status", "success").put("txnId", txnId)
                .put("signature", sign(data.getString("modelId") + rotation[0] + timestamp + "success" + txnId)));
    }

    private JSONObject telemetry(JSONObject request) throws Exception {
        JSONArray events = request.getJSONArray("deviceEvents");
        JSONArray received = new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            if (!devices.containsKey(events.getJSONObject(i).optString("deviceCode"))) {
                throw new RefusedException("1107", "Device not registered");
            }
            received.put(events.getJSONObject(i).getString("eventId"));
        }
        return new JSONObject().put("hostCommands", new JSONArray()).put("deviceCommands", new JSONArray())
                .put("receivedEventIds", received);
    }

    private X509Certificate certificate(String subject, PublicKey key, int days) throws Exception {
        long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name("CN=Management server stand-in"), BigInteger.valueOf(now), new Date(now - 60000),
                new Date(now + days * 86400000L), new X500Name(subject), key)
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(serverKey)));
    }

    private static PublicKey publicKey(String modulus, String exponent) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, Base64.getDecoder().decode(modulus)), new BigInteger(1, Base64.getDecoder().decode(exponent))));
    }

    private static boolean verify(PublicKey key, String data, String signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(data.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(Base64.getDecoder().decode(signature));
    }

    private String sign(String data) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(serverKey);
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    /** AES-GCM as the app does it: nonce and associated data are the timestamp's last 12 and 16 bytes. */
    private static byte[] gcm(boolean encrypt, byte[] key, String timestamp, byte[] payload) throws Exception {
        byte[] ts = timestamp.getBytes(StandardCharsets.UTF_8);
        GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
        cipher.init(encrypt, new AEADParameters(new KeyParameter(key), 128,
                Arrays.copyOfRange(ts, ts.length - 12, ts.length), Arrays.copyOfRange(ts, ts.length - 16, ts.length)));
        byte[] out = new byte[cipher.getOutputSize(payload.length)];
        int len = cipher.processBytes(payload, 0, payload.length, out, 0);
        cipher.doFinal(out, len);
        return out;
    }

    private static JSONObject error(String code, String message) {
        try {
            return new JSONObject().put("errorCode", code).put("errorMessage", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static class RefusedException extends Exception {
        final String code;

        RefusedException(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
