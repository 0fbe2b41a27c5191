/*
 * Registers a device with the management server. It builds a JSON description of the device's
 * public key, serial, model and one-time token, and encrypts it with a fresh AES-256 session key
 * under AES-GCM. It then wraps that session key with the server's RSA public key and POSTs both
 * over a certificate-pinned OkHttp client. registerDevice runs the whole flow and hands off to
 * postRegistration, which sends the request asynchronously and reports through the
 * ManagementCallback stored in listener. The session key and the formatted timestamp are passed
 * through to the response handler, because the server's reply is decrypted with the same key,
 * nonce and associated data. On success the decrypted deviceCode is stored in KeyHolder.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.managementclient;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.json.JSONObject;

import com.dralavan.rdservice.nsandroid.util.AppUtils;
import com.dralavan.rdservice.nsandroid.ecsclient.auth.AuthHeaderBuilder;
import com.dralavan.rdservice.nsandroid.ecsclient.device.KeyStoreManager;
import com.dralavan.rdservice.nsandroid.ecsclient.settings.DeviceUtils;
import com.dralavan.rdservice.nsandroid.ecsclient.settings.SessionPreferences;

class DeviceRegistrationClient {

    /**
     * Assigned at the start of registerDevice and read later from the OkHttp callback thread, so
     * results go to whichever callback was assigned most recently.
     */
    private ManagementCallback listener;
    private final MediaType jsonMediaType = MediaType.parse("application/json");
    /**
     * Built once in the constructor and reused for every request this instance sends.
     */
    private OkHttpClient httpClient = null;
    private final String[] acceptHeaders = {"Accept", "application/json"};
    private final String[] contentTypeHeaders = {"Content-Type", "application/json"};


    public DeviceRegistrationClient(String url) {
        CertificatePinner certificatePinner;
        // The constructor argument is used as a CertificatePinner host pattern, so it must be a
        // hostname rather than a full URL. TLS connections to that host succeed only if the chain
        // contains a key matching one of these three SHA-256 pins. Other hosts are not pinned.
        certificatePinner = new CertificatePinner.Builder()
                .add(url,"sha256/GM13PPbrHNxFWzZ17pMp9wDXQi+QQ4df7t9mIWLFlrA=")
                .add(url,"sha256/klO23nT2ehFDXCfx3eHTDRESMz3asj1muO+4aIdjiuY=")
                .add(url,"sha256/grX4Ta9HpZx6tSHkmCrvpApTQGo67CYDnvprLg5yRME=")
                .build();

        // Connection attempts time out after 30 seconds, and OkHttp may retry a failed connection
        // on its own before onFailure is called.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .certificatePinner(certificatePinner)
                .build();
    }

    /**
     * Produces a 19-character local time in the Asia/Calcutta zone, with no milliseconds and no
     * zone suffix. A new SimpleDateFormat is built on each call because that class keeps mutable
     * parsing state. The result feeds the GCM nonce and AAD, so its pattern and length must stay
     * fixed.
     */
    private String formatTimestamp(Long timestamp) {
        TimeZone tz = TimeZone.getTimeZone("Asia/Calcutta");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        df.setTimeZone(tz);

        return df.format(new Date(timestamp));
    }

    /**
     * Encodes the two's-complement bytes, which can carry a leading zero sign byte. A 2048-bit
     * modulus with its top bit set becomes 257 bytes, and the exponent 65537 becomes three bytes,
     * encoded as AQAB.
     */
    private String toBase64(BigInteger bigInt) {
        return Base64.encodeToString(bigInt.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Sends the encrypted registration. On a 2xx reply it decrypts the server's registerDeviceData
     * with the same session key and timestamp-derived nonce that sealed the request. Every outcome
     * is reported through listener.
     */
    private void postRegistration(final Context cont, String deviceUrl, String encryptedData,
                                  String timestamp, String encryptedSessionKey, String tenantKeyId,
                                  final String sessionKeyBase64, final String formattedTimestamp, boolean isProd) {

        // The timestamp is written unquoted as a JSON number, while every other value is a quoted
        // string. tenantPublicKeyId is the staging or production id chosen by registerDevice.
        String postRegistrationData = "{" +
                    "\"registerDeviceData\" : \"" + encryptedData + "\", " +
                    "\"timestamp\": " + timestamp + ", " +
                    "\"encSessionKey\" : \"" + encryptedSessionKey + "\", " +
                    "\"keyGenType\": \"clientSide\", " +
                    "\"tenantPublicKeyId\": \"" + tenantKeyId + "\"" +
                "}";
        RequestBody body = RequestBody.create(jsonMediaType, postRegistrationData);

        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder
                .url(deviceUrl)
                .post(body)
                .addHeader(acceptHeaders[0], acceptHeaders[1])
                .addHeader(contentTypeHeaders[0], contentTypeHeaders[1]);

        // For production, AuthHeaderBuilder signs this exact body string, the URL and the method,
        // so the body must not change once the headers are computed.
        if (isProd) {
            AuthHeaderBuilder signer = new AuthHeaderBuilder();
            String[] headers = signer.buildAuthHeaders(postRegistrationData, deviceUrl, AppUtils.authClientId, AppUtils.authClientSecret, "POST");
            reqBuilder.addHeader("AuthorizationInformation", headers[0])
                    .addHeader("Service-Date", headers[1]);
        }

        final Request request = reqBuilder.build();

        // enqueue returns at once; the callback methods run later on an OkHttp worker thread, not
        // on the caller's thread.
        httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // Any IOException, including a pin mismatch or a timeout, is reported with the
                // same connectivity message.
                listener.onRegistrationFailed("Server could not be reached. Please check your internet connectivity");
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Error replies are expected to carry errorMessage and errorCode. If the body is
                // not JSON or either field is missing, the JSONException is caught below and its
                // message is reported instead.
                if (!response.isSuccessful()) {

                    try {
                        JSONObject ecsResponse = new JSONObject(response.body().string());
                        String errorMessage = ecsResponse.getString("errorMessage");
                        String errorCode = ecsResponse.getString("errorCode");
                        // Codes are compared as strings. 1105 and 1124 share one fixed message,
                        // 1118 is passed through as the bare code, and 1001 also turns on client
                        // auth before reporting a connectivity message. Any other code reports the
                        // server's own errorMessage.
                        if (errorCode.equalsIgnoreCase("1105") || errorCode.equalsIgnoreCase("1124")) {
                            listener.onRegistrationFailed("Invalid Authentication Code");
                        }else if (errorCode.equalsIgnoreCase("1118")) {
                            listener.onRegistrationFailed(errorCode);
                        }else if(errorCode.equalsIgnoreCase("1001")) {
                            // Persists the client-auth flag through the Context given to
                            // registerDevice, which is captured as final so this callback can use
                            // it.
                            SessionPreferences sessionObj = new SessionPreferences(cont);
                            sessionObj.setClientAuthOn(true);
                            listener.onRegistrationFailed("Server could not be reached. Please check your internet connectivity");
                        }else {
                            listener.onRegistrationFailed(errorMessage);
                        }

                    } catch (Exception ea) {
                        listener.onRegistrationFailed(ea.getMessage());
                    }
                } else {
                    try {

                        // An OkHttp response body can be read only once, so each branch reads it
                        // exactly once into a string before parsing.
                        JSONObject ecsResponse = new JSONObject(response.body().string());
                        String encryptedData = ecsResponse.getString("registerDeviceData");

                        if (encryptedData!=null) {
                            // Both values are Base64 without line wrapping. The nonce and AAD are
                            // rebuilt from formattedTimestamp, so the reply must be sealed with
                            // the same session key, the same 12-byte nonce and 16-byte AAD, and a
                            // 128-bit tag. Otherwise gcmProcess throws IllegalStateException,
                            // which lands in the catch below.
                            String decryptedPayload = new String(aesGcmDecrypt(Base64.decode(encryptedData, Base64.NO_WRAP),
                                    Base64.decode(sessionKeyBase64, Base64.NO_WRAP), formattedTimestamp));
                            JSONObject respObject = new JSONObject(decryptedPayload);
                            String deviceCode = respObject.getString("deviceCode");
                            if (deviceCode != null) {
                                // The returned deviceCode replaces the value in KeyHolder, the
                                // same value registerDevice sent as idHash.
                                KeyHolder.setDeviceCode(deviceCode);
                                listener.onRegistrationSuccess();
                            } else {
                                listener.onRegistrationFailed("Error in getting response from server");
                            }
                        }else{
                            listener.onRegistrationFailed("Error in getting response from server");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        listener.onRegistrationFailed(ex.getMessage());
                    }

                }
            }
        });
    }

    /**
     * Returns the raw encoded key, which is 32 bytes for a keySize of 256, or null when the AES
     * KeyGenerator is unavailable.
     */
    private byte[] generateAesKey(int keySize) {
        KeyGenerator keyGen = null;
        try {
            keyGen = KeyGenerator.getInstance("AES");
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        byte[] dataKey = null;
        if (keyGen != null) {
            keyGen.init(keySize);
            dataKey = keyGen.generateKey().getEncoded();
        }

        return dataKey;
    }

    // GCM nonce and associated data are taken from the tail of the formatted timestamp
    private byte[] extractNonce(String formattedTimestamp) throws UnsupportedEncodingException {
        // A 19-character timestamp is 19 UTF-8 bytes, so the 12-byte nonce is bytes 7 to 18: the
        // dash before the day through the seconds.
        return lastBytes(formattedTimestamp, 12);
    }

    private byte[] extractAad(String formattedTimestamp) throws UnsupportedEncodingException {
        // The 16-byte AAD is bytes 3 to 18 of the same string, from the last year digit through
        // the seconds, so it fully contains the nonce bytes.
        return lastBytes(formattedTimestamp, 16);
    }

    private byte[] lastBytes(String formattedTimestamp, int len) throws UnsupportedEncodingException {
        byte[] keyBytes = formattedTimestamp.getBytes("UTF-8");
        // Requires the string to be at least len bytes long; a shorter one gives a negative start
        // index and Arrays.copyOfRange throws.
        return Arrays.copyOfRange(keyBytes, keyBytes.length - len, keyBytes.length);
    }

    /**
     * Runs Bouncy Castle AES-GCM in one pass in either direction. Encrypting appends a 16-byte
     * tag, so 100 payload bytes give 116. Decrypting a 116-byte input checks and strips the tag
     * and gives 100.
     */
    private byte[] gcmProcess(boolean encrypt, byte[] aesKey, byte[] nonce, byte[] aad, byte[] payload) {
        byte[] result = null;
        // 16 * 8 is the tag length in bits, 128.
        AEADParameters parameters = new AEADParameters(new KeyParameter(aesKey), 16 * 8, nonce, aad);
        GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
        cipher.init(encrypt, parameters);

        // getOutputSize sizes the buffer for the whole result. processBytes writes what it can,
        // and doFinal writes the rest from offset len, including the tag when encrypting.
        result = new byte[cipher.getOutputSize(payload.length)];
        int len = cipher.processBytes(payload, 0, payload.length, result, 0);
        try {
            // On decryption, a tag mismatch from a wrong key, nonce or AAD, or from altered
            // ciphertext, raises InvalidCipherTextException, which is rethrown unchecked.
            cipher.doFinal(result, len);
        } catch (InvalidCipherTextException e) {
            e.printStackTrace();
            throw new IllegalStateException("GCM authentication failed", e);
        }
        return result;
    }

    /**
     * Chooses the production or staging server key and parses it as a Base64 X.509
     * SubjectPublicKeyInfo. It then RSA-encrypts the decoded 32 session key bytes, not the Base64
     * text, and returns null if parsing or encryption fails.
     */
    private byte[] encryptWithServerKey(String sessionKey, boolean isProd) {
        String certificate = isProd ? AppUtils.prodServerPublicKey : AppUtils.stagingServerPublicKey;
        byte[] encryptedKey = null;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(certificate, Base64.NO_WRAP));
            RSAPublicKey pubKey = (RSAPublicKey)keyFactory.generatePublic(keySpec);
            encryptedKey = rsaEncrypt(Base64.decode(sessionKey, Base64.NO_WRAP), pubKey);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return encryptedKey;
    }

    private byte[] rsaEncrypt(byte[] keytoEncrypt, RSAPublicKey pubKey) {
        byte[] encKey;
        try {
            // With PKCS#1 v1.5 padding the output is as long as the modulus, so a 32-byte session
            // key under a 2048-bit key yields 256 bytes.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            encKey = cipher.doFinal(keytoEncrypt);
            return encKey;
        } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Counterpart of encryptPayload with includeAad false: the input must be ciphertext plus its
     * 16-byte tag, with no timestamp prefix.
     */
    private  byte[] aesGcmDecrypt(byte[] payload, byte[] aesKey, String formattedTimestamp) throws UnsupportedEncodingException {
        return gcmProcess(false, aesKey, extractNonce(formattedTimestamp), extractAad(formattedTimestamp), payload);
    }

    /**
     * Seals the payload with the session key. With includeAad true, the 19 timestamp bytes are
     * prepended, so 100 payload bytes give 19 + 116 = 135 bytes. Otherwise the result is just the
     * 116 bytes of ciphertext and tag. registerDevice passes false.
     */
    private  byte[] encryptPayload(byte[] payload, byte[] aesKey, String formattedTimestamp, boolean includeAad) throws UnsupportedEncodingException {
        byte[] nonce = extractNonce(formattedTimestamp);
        byte[] encryptedBytes = gcmProcess(true, aesKey, nonce, extractAad(formattedTimestamp), payload);

        byte[] result = null;
        if (includeAad) {
            byte[] timestampBytes = formattedTimestamp.getBytes("UTF-8");
            result = new byte[timestampBytes.length + encryptedBytes.length];
            System.arraycopy(timestampBytes, 0, result, 0, timestampBytes.length);
            System.arraycopy(encryptedBytes, 0, result, timestampBytes.length, encryptedBytes.length);
        }else{
            result = encryptedBytes;
        }
        return result;
    }


    /**
     * Assembles, encrypts and sends the registration. Results arrive asynchronously through
     * callback, which also replaces listener for any request still pending.
     */
    void registerDevice(final Context context, String deviceUrl, String token, String serialNumber,
                        String modelId, boolean isProd, ManagementCallback callback, KeyStoreManager ksManager){

        listener = callback;

        //Generate 256-bit AES session key
        String sessionKeyBase64 = Base64.encodeToString(generateAesKey(256), Base64.NO_WRAP);
        //Tenant public key id
        String tenantPublicKeyId = isProd ? AppUtils.prodTenantPublicKeyId : AppUtils.stagingTenantPublicKeyId;

        RSAPublicKey pubKey;
        String modulus;
        // Older Android versions read the primary public key from the certificate held by
        // KeyStoreManager, and newer ones from KeyHolder's primary key pair. In both cases the
        // modulus and exponent are sent as Base64 of their BigInteger bytes.
        if(DeviceUtils.isOldAndroid()) {
            pubKey = (RSAPublicKey) ksManager.fetchCertificate(serialNumber, KeyHolder.getHostId(), KeyHolder.getPrimaryKeyId()).getPublicKey();
            modulus = toBase64((pubKey != null) ? pubKey.getModulus() : null);
        } else {
            pubKey = (RSAPublicKey) KeyHolder.getPrimaryKeyPair().getPublic();
            modulus = toBase64((pubKey != null) ? pubKey.getModulus() : null);
        }

        // One millisecond value serves as the outer numeric timestamp, the inner payload's
        // timestamp and, once formatted, the source of the GCM nonce and AAD, so all three
        // describe the same instant.
        Long timestamp = System.currentTimeMillis();
        String exponent = toBase64((pubKey != null) ? pubKey.getPublicExponent() : null);

        // idHash carries the device code currently in KeyHolder, and hostId carries the current
        // host id. complianceLevel is fixed at L0.
        String registerDeviceData = "{" +
                "\"serialNo\": \"" + serialNumber + "\", " +
                "\"idHash\": \"" + KeyHolder.getDeviceCode() + "\", " +
                "\"modelId\": \"" + modelId + "\", " +
                "\"oneTimeToken\": \"" + token + "\", " +
                "\"deviceKeyModulas\": \"" + modulus  + "\", " +
                "\"deviceKeyPublicExponent\": \"" + exponent + "\", " +
                "\"timestamp\": " + timestamp + ", " +
                "\"complianceLevel\": \"L0\", " +
                "\"hostId\": \"" + KeyHolder.getHostId() + "\"" +
                "}";

        String formattedTimestamp = formatTimestamp(timestamp);

        byte[] encryptedRegisterdata = new byte[0];
        try {
            // The Base64 session key is decoded back to its 32 raw bytes for AES, and any
            // encryption error is reported through listener with the exception message.
            encryptedRegisterdata = encryptPayload(registerDeviceData.getBytes("UTF-8"),
                    Base64.decode(sessionKeyBase64, Base64.NO_WRAP), formattedTimestamp, false);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onRegistrationFailed(e.getMessage());
        }

        String base64EncryptedData = Base64.encodeToString(encryptedRegisterdata, Base64.NO_WRAP);
        // The RSA-wrapped session key is what the server receives. The unwrapped Base64 key is
        // passed on separately so the reply can be decrypted locally.
        String base64EncryptedSessionKey = Base64.encodeToString(encryptWithServerKey(sessionKeyBase64, isProd), Base64.NO_WRAP);
        postRegistration(context, deviceUrl, base64EncryptedData, timestamp.toString(),
                base64EncryptedSessionKey, tenantPublicKeyId, sessionKeyBase64, formattedTimestamp, isProd);

    }

}
