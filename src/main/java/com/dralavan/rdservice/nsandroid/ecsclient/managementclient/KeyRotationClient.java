/*
 * Rotates the device signing key with the management server in two steps. rotateDeviceKey POSTs
 * the secondary key's public modulus and exponent, signed with the primary key. On a 2xx reply,
 * the server's signature over the returned key material is checked with the server RSA key for the
 * chosen environment. The signedDeviceCert and uidaiCert values are stored in KeyHolder, and txnId
 * is passed to onKeyRotationInitiated. confirmKeyRotation then PUTs a success status for that
 * transaction, signed with the secondary key, and reports onKeyRotationUpdated only if the
 * server's signed reply verifies and names the device code held in KeyHolder. Both requests share
 * one certificate-pinned OkHttp client and report through listener.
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
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;

import com.dralavan.rdservice.nsandroid.util.AppUtils;
import com.dralavan.rdservice.nsandroid.ecsclient.auth.AuthHeaderBuilder;
import com.dralavan.rdservice.nsandroid.ecsclient.device.KeyStoreManager;
import com.dralavan.rdservice.nsandroid.ecsclient.settings.DeviceUtils;
import com.dralavan.rdservice.nsandroid.ecsclient.settings.SessionPreferences;

class KeyRotationClient {

    /**
     * Assigned by rotateDeviceKey and confirmKeyRotation and read from the OkHttp callbacks, so
     * replies report to the callback set by the most recent call.
     */
    private ManagementCallback listener;
    private final MediaType jsonMediaType = MediaType.parse("application/json");
    /**
     * Replaced with a new AuthHeaderBuilder for every production request, so it carries nothing
     * from one request to the next.
     */
    private AuthHeaderBuilder signer;
    private final String[] acceptHeaders = {"Accept", "application/json"};
    private final String[] contentTypeHeaders = {"Content-Type", "application/json"};
    private OkHttpClient httpClient;

    public KeyRotationClient(String url) {
        CertificatePinner certificatePinner;
        // The constructor argument is the host pattern these three pins apply to, so connections
        // to that host must present a chain containing a matching key.
        certificatePinner = new CertificatePinner.Builder()
                .add(url,"sha256/GM13PPbrHNxFWzZ17pMp9wDXQi+QQ4df7t9mIWLFlrA=")
                .add(url,"sha256/klO23nT2ehFDXCfx3eHTDRESMz3asj1muO+4aIdjiuY=")
                .add(url,"sha256/grX4Ta9HpZx6tSHkmCrvpApTQGo67CYDnvprLg5yRME=")
                .build();
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .certificatePinner(certificatePinner)
                .build();
    }

    /**
     * Base64 of the two's-complement bytes, so a positive value whose top bit is set gains a
     * leading zero byte.
     */
    private String toBase64(BigInteger bigInt) {
        return Base64.encodeToString(bigInt.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Parses the production or staging server key from Base64 X.509 SubjectPublicKeyInfo,
     * returning null if parsing fails.
     */
    private RSAPublicKey loadPublicKey(boolean isProd) {
        String certificate = isProd ? AppUtils.prodServerPublicKey : AppUtils.stagingServerPublicKey;
        RSAPublicKey key = null;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(certificate, Base64.NO_WRAP));
            key = (RSAPublicKey) keyFactory.generatePublic(keySpec);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return key;
    }

    /**
     * Sends the confirmation as a PUT to deviceUrl followed by a slash and the value passed as
     * deviceCode, which confirmKeyRotation fills with the transaction code. In production the auth
     * headers are computed over that full URL.
     */
    private void sendPutRequest(final Context cont,
                                String deviceUrl,
                                String deviceCode,
                                final String requestData,
                                final boolean isProd) throws NoSuchAlgorithmException {
        RequestBody body = RequestBody.create(jsonMediaType, requestData);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder
                .url(deviceUrl + "/" + deviceCode)
                .put(body)
                .addHeader(acceptHeaders[0], acceptHeaders[1])
                .addHeader(contentTypeHeaders[0], contentTypeHeaders[1]);

        // AuthHeaderBuilder signs the exact body, the full URL and the PUT method, so none of them
        // may change after the headers are built.
        if(isProd) {
            signer = new AuthHeaderBuilder();
            String[] headers = signer.buildAuthHeaders(requestData, deviceUrl + "/" + deviceCode, AppUtils.authClientId, AppUtils.authClientSecret, "PUT");
            requestBuilder.addHeader("AuthorizationInformation", headers[0]).addHeader("Service-Date", headers[1]);
        }

        final Request request = requestBuilder.build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Any IOException, including a pin mismatch, is reported with a fixed connectivity
                // message through onKeyRotationUpdateFailed.
                listener.onKeyRotationUpdateFailed("Server could not be reached. Please check your internet connectivity");
            }

            @Override
            public void onResponse(Call call, Response response) {

                // Error replies must be JSON with errorMessage and errorCode. Code 1001 also turns
                // on client auth in SessionPreferences. Every error path reports either the server
                // message or, if parsing fails, the exception message.
                if (!response.isSuccessful()) {
                    try {
                        JSONObject ecsResponse = new JSONObject(response.body().string());
                        String errorMessage = ecsResponse.getString("errorMessage");
                        String errorCode = ecsResponse.getString("errorCode");
                        if (errorCode.equalsIgnoreCase("1001")) {
                            SessionPreferences sessionObj = new SessionPreferences(cont);
                            sessionObj.setClientAuthOn(true);
                        }
                        listener.onKeyRotationUpdateFailed(errorMessage);
                    } catch (Exception ea) {
                        ea.getCause();
                        listener.onKeyRotationUpdateFailed(ea.getMessage());
                    }

                } else {
                    try {
                        JSONObject ecsResponse = new JSONObject(response.body().string());
                        JSONObject deviceKeyData = ecsResponse.getJSONObject("deviceKeyData");
                        String modelId = deviceKeyData.getString("modelId");
                        // This local deviceCode comes from the server reply and shadows the
                        // URL-segment parameter; it is compared against KeyHolder below.
                        String deviceCode = deviceKeyData.getString("deviceCode");
                        String timestamp = deviceKeyData.getString("timestamp");
                        String status = deviceKeyData.getString("status");
                        String signature = deviceKeyData.getString("signature");
                        String transactionCode = deviceKeyData.getString("txnId");
                        // Only a status equal to success, ignoring case, goes on to signature
                        // checking; any other status fails at once.
                        if (status.equalsIgnoreCase("success")) {
                            // Plain concatenation of modelId, device code, timestamp, status and
                            // txnId with no separators. It uses the device code from KeyHolder
                            // rather than from the reply, so the signature verifies only if the
                            // server signed over that same code.
                            String dataToVerify = modelId + KeyHolder.getDeviceCode() + timestamp + status + transactionCode;
                            boolean validation = verifySignature(dataToVerify, isProd, Base64.decode(signature, Base64.NO_WRAP));
                            if (validation) {
                                // A valid signature is not enough on its own: the reply's
                                // deviceCode must also equal KeyHolder's, ignoring case.
                                if (deviceCode.equalsIgnoreCase(KeyHolder.getDeviceCode())) {
                                    listener.onKeyRotationUpdated("All ok. Status: " + status);
                                } else {
                                    listener.onKeyRotationUpdateFailed("Device rotation update failed");
                                }
                            } else {
                                listener.onKeyRotationUpdateFailed("Device rotation update failed");
                            }
                        } else {
                            listener.onKeyRotationUpdateFailed("Device rotation update failed");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        listener.onKeyRotationUpdateFailed(ex.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends the rotation request. On a 2xx reply it reads the returned key material, stores two
     * certificates in KeyHolder and verifies the server signature before reporting the txnId
     * through onKeyRotationInitiated.
     */
    private void sendPostRequest(final Context cont, String url, String payload, final boolean isClientProd)
            throws NoSuchAlgorithmException {
        RequestBody body = RequestBody.create(jsonMediaType, payload);
        Request.Builder requestBuilder = new Request.Builder();

        requestBuilder
                .url(url)
                .post(body)
                .addHeader(acceptHeaders[0], acceptHeaders[1])
                .addHeader(contentTypeHeaders[0], contentTypeHeaders[1]);

        if (isClientProd) {
            signer = new AuthHeaderBuilder();
            String[] headers = signer.buildAuthHeaders(payload, url, AppUtils.authClientId, AppUtils.authClientSecret, "POST");
            requestBuilder.addHeader("AuthorizationInformation", headers[0])
                    .addHeader("Service-Date", headers[1]);
        }

        final Request request = requestBuilder.build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onKeyRotationFailed("Server could not be reached. Please check your internet connectivity");
            }

            @Override
            public void onResponse(Call call, Response response) {

                // Error handling matches the PUT path, including the 1001 client-auth flag, but
                // reports through onKeyRotationFailed.
                if (!response.isSuccessful()) {
                    try {
                        JSONObject ecsResponse = new JSONObject(response.body().string());
                        String errorMessage = ecsResponse.getString("errorMessage");
                        String errorCode = ecsResponse.getString("errorCode");
                        if (errorCode.equalsIgnoreCase("1001")) {
                            SessionPreferences sessionObj = new SessionPreferences(cont);
                            sessionObj.setClientAuthOn(true);
                        }
                        listener.onKeyRotationFailed(errorMessage);

                    } catch (Exception ea) {
                        ea.getCause();
                        listener.onKeyRotationFailed(ea.getMessage());
                    }

                } else {
                    try {
                        JSONObject ecsResponse = new JSONObject(response.body().string());
                        JSONObject deviceKeyData = ecsResponse.getJSONObject("deviceKeyData");
                        String transactionCode = deviceKeyData.getString("txnId");
                        String status = deviceKeyData.getString("status");
                        String uidai_key_modulas = deviceKeyData.getString("uidaiKeyModulas");
                        String uidai_key_public_exponent = deviceKeyData.getString("uidaiKeyPublicExponent");
                        String uidai_ci = deviceKeyData.getString("uidaiCI");
                        String signedDeviceCert = deviceKeyData.getString("signedDeviceCert");
                        // signedDeviceCert and uidaiCert are written to KeyHolder as soon as they
                        // are read, before the signature check. The verify string reads the device
                        // cert back from KeyHolder, so this setter must run first.
                        KeyHolder.setSignedDeviceCert(signedDeviceCert);
                        String signature = deviceKeyData.getString("signature");
                        String uidai_cert = deviceKeyData.getString("uidaiCert");
                        KeyHolder.setUidaiCert(uidai_cert);

                        // Concatenated with no separators in this fixed order: txnId, status,
                        // uidaiKeyModulas, uidaiKeyPublicExponent, uidaiCI, then signedDeviceCert.
                        String certificateVerifyData = transactionCode + status + uidai_key_modulas + uidai_key_public_exponent + uidai_ci + KeyHolder.getSignedDeviceCert();
                        boolean validation = verifySignature(certificateVerifyData, isClientProd, Base64.decode(signature, Base64.NO_WRAP));

                        if (validation) {
                            listener.onKeyRotationInitiated(transactionCode);
                        } else {
                            // Throwing here routes a failed check through the catch below, so the
                            // listener receives the message Signature validation failed.
                            throw new Exception("Signature validation failed");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        listener.onKeyRotationFailed(ex.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Verifies a SHA256withRSA (PKCS#1 v1.5) signature over the UTF-8 bytes of signatureData,
     * using the environment's server key and the provider named BC. Security.addProvider changes
     * nothing and returns -1 when a provider of that name is already installed, so repeated calls
     * do not stack providers.
     */
    private boolean verifySignature(String signatureData, boolean isProd, byte[] sign)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, SignatureException {
        Security.addProvider(new BouncyCastleProvider());
        RSAPublicKey publicKey = loadPublicKey(isProd);
        Signature signature = Signature.getInstance("SHA256withRSA","BC");
        signature.initVerify(publicKey);
        signature.update(signatureData.getBytes("UTF-8"));

        return  signature.verify(sign);
    }

    /**
     * Starts a rotation and sends it as a POST. The result arrives later through
     * onKeyRotationInitiated or onKeyRotationFailed.
     */
    void rotateDeviceKey(final Context context,
                         String deviceUrl,
                         ManagementCallback callback,
                         String serialNumber,
                         String modelId,
                         boolean isProd,
                         KeyStoreManager ksManager ) {
        listener = callback;
        Long timestamp = System.currentTimeMillis();
        RSAPublicKey pubKey;
        String modulus;
        String exponent;

        // Older Android versions read the secondary public key from KeyStoreManager's certificate
        // for the secondary key id, and newer ones from KeyHolder's secondary key pair.
        if(DeviceUtils.isOldAndroid()) {
            pubKey = (RSAPublicKey) ksManager.fetchCertificate(serialNumber, KeyHolder.getHostId(), KeyHolder.getSecondaryKeyId()).getPublicKey();
            modulus = toBase64((pubKey != null) ? pubKey.getModulus() : null);
            exponent = toBase64((pubKey != null) ? pubKey.getPublicExponent() : null);
        } else {
            pubKey = (RSAPublicKey) KeyHolder.getSecondaryKeyPair().getPublic();
            modulus = toBase64((pubKey != null) ? pubKey.getModulus() : null);
            exponent = toBase64((pubKey != null) ? pubKey.getPublicExponent() : null);
        }

        // HashMap gives the JSON keys no fixed order. The signature covers only the string built
        // next, in a fixed order, so the server must rebuild that string from the fields.
        Map<String, String> deviceKeyMap = new HashMap<>();
        deviceKeyMap.put("modelId", modelId);
        deviceKeyMap.put("deviceCode", KeyHolder.getDeviceCode());
        deviceKeyMap.put("timestamp", timestamp.toString());
        deviceKeyMap.put("newDeviceKeyModulas", modulus);
        deviceKeyMap.put("newDeviceKeyPublicExponent", exponent);

        // For example, modelId M, deviceCode D, timestamp T, modulus N and exponent AQAB give the
        // single string MDTNAQAB, with no separators.
        String dataToSign =  deviceKeyMap.get("modelId") +
                deviceKeyMap.get("deviceCode") +
                deviceKeyMap.get("timestamp") +
                deviceKeyMap.get("newDeviceKeyModulas") +
                deviceKeyMap.get("newDeviceKeyPublicExponent");

        // The new key data is signed with the current device key
        byte[] signedDatabytes = ksManager.signData(KeyHolder.getHostId(), KeyHolder.getPrimaryKeyId(), serialNumber, dataToSign.getBytes(), KeyHolder.getPrimaryKeyPair());

        // signData receives the primary key id and key pair and the platform-default bytes of
        // dataToSign, which are UTF-8 on Android. A null result ends the call through
        // onKeyRotationFailed, and nothing is sent.
        if ( signedDatabytes != null ){
            deviceKeyMap.put("signature", Base64.encodeToString(signedDatabytes, Base64.NO_WRAP));
        } else {
            callback.onKeyRotationFailed("Signature validation failed");
            return;
        }

        // The body nests deviceKeyData, including its signature, as a JSON object beside
        // keyGenType, the environment's tenant key id, complianceLevel L0 and hostId.
        Map<String, Object> keyRotationMap = new HashMap<>();
        keyRotationMap.put("deviceKeyData", new JSONObject(deviceKeyMap));
        keyRotationMap.put("keyGenType", "clientSide");

        if (isProd){
            keyRotationMap.put("tenantPublicKeyId", AppUtils.prodTenantPublicKeyId);
        } else {
            keyRotationMap.put("tenantPublicKeyId", AppUtils.stagingTenantPublicKeyId);
        }
        keyRotationMap.put("complianceLevel", "L0");
        keyRotationMap.put("hostId", KeyHolder.getHostId());

        String keyRotationData = new JSONObject(keyRotationMap).toString();

        try {
            // sendPostRequest declares NoSuchAlgorithmException, so it is caught here and reported
            // as a rotation failure.
            sendPostRequest(context, deviceUrl, keyRotationData, isProd);
        } catch (java.security.NoSuchAlgorithmException ex){
            ex.printStackTrace();
            callback.onKeyRotationFailed(ex.getMessage());
        }

    }

    /**
     * Confirms the rotation for transactionCode. It signs modelId, deviceCode, timestamp, txnId,
     * the status success and an empty errorMessage with the secondary key, then PUTs them.
     */
    void confirmKeyRotation(final Context context,
                         String deviceUrl,
                         String transactionCode,
                         String serialNumber,
                         String modelId,
                         boolean isProd,
                         ManagementCallback callback,
                         KeyStoreManager ksManager ) {
        listener = callback;
        Long timestamp = System.currentTimeMillis();

        Map<String, String> deviceKeyMap = new HashMap<>();
        deviceKeyMap.put("modelId", modelId);
        deviceKeyMap.put("deviceCode", KeyHolder.getDeviceCode());
        deviceKeyMap.put("timestamp", timestamp.toString());
        deviceKeyMap.put("txnId", transactionCode);
        deviceKeyMap.put("status", "success");
        deviceKeyMap.put("errorMessage", "");

        // errorMessage is empty, so it adds nothing to the signed string; with txnId X the string
        // ends in Xsuccess.
        String dataToSign =  deviceKeyMap.get("modelId") +
                deviceKeyMap.get("deviceCode") +
                deviceKeyMap.get("timestamp") +
                deviceKeyMap.get("txnId") +
                deviceKeyMap.get("status") +
                deviceKeyMap.get("errorMessage");

        // The confirmation is signed with the new device key
        byte[] signedDatabytes = ksManager.signData(KeyHolder.getHostId(), KeyHolder.getSecondaryKeyId(), serialNumber, dataToSign.getBytes(), KeyHolder.getSecondaryKeyPair());
        // A null signature stops here and reports through onKeyRotationUpdateFailed, the same
        // channel the PUT reply uses.
        if (signedDatabytes == null) {
            callback.onKeyRotationUpdateFailed("Signature validation failed");
            return;
        }
        deviceKeyMap.put("signature", Base64.encodeToString(signedDatabytes, Base64.NO_WRAP));

        Map<String, Object> keyRotationMap = new HashMap<>();
        keyRotationMap.put("deviceKeyData", new JSONObject(deviceKeyMap));
        keyRotationMap.put("keyGenType", "clientSide");

        if (isProd){
            keyRotationMap.put("tenantPublicKeyId", AppUtils.prodTenantPublicKeyId);
        } else {
            keyRotationMap.put("tenantPublicKeyId", AppUtils.stagingTenantPublicKeyId);
        }
        keyRotationMap.put("complianceLevel", "L0");
        keyRotationMap.put("hostId", KeyHolder.getHostId());

        // The body layout matches rotateDeviceKey, with deviceKeyData holding the confirmation
        // fields and their signature.
        String keyRotationData = new JSONObject(keyRotationMap).toString();

        try {
            // transactionCode becomes the URL path segment. Verifying the reply does not depend on
            // it, only on KeyHolder's device code and the reply's signed fields.
            sendPutRequest(context, deviceUrl, transactionCode, keyRotationData, isProd);
        } catch (java.security.NoSuchAlgorithmException ex){
            ex.printStackTrace();
            callback.onKeyRotationUpdateFailed(ex.getMessage());
        }

    }

}
