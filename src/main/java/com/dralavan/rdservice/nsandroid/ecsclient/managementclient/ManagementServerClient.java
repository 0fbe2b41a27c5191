/*
 * Reports a device-connected event to a management server and acts on the signed command batch
 * that comes back. reportDeviceConnected builds the JSON body, records requestTime and stores the
 * listener, then hands the body to postRequest. postRequest sends it asynchronously over a
 * certificate-pinned OkHttp client, adding auth headers for production clients. A successful reply
 * reaches handleResponse, which parses a CommandBatch with Gson and checks the first host command,
 * then the first device command, against an RSA signature and a 10-minute window around
 * requestTime. All outcomes go to the shared listener, so reportDeviceConnected must run before
 * any reply is handled, and a second call overwrites both fields.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.managementclient;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;
import com.dralavan.rdservice.nsandroid.util.AppUtils;
import com.dralavan.rdservice.nsandroid.ecsclient.auth.AuthHeaderBuilder;
import com.dralavan.rdservice.nsandroid.ecsclient.commands.CommandBatch;
import com.dralavan.rdservice.nsandroid.ecsclient.settings.SessionPreferences;

 class ManagementServerClient {

    /**
     * Built once in the constructor and reused for every request, so pins and timeouts apply to
     * all calls.
     */
    private OkHttpClient httpClient = null;
    /**
     * Set by reportDeviceConnected; it is called from OkHttp's callback thread, not the caller's
     * thread.
     */
    private ManagementCallback listener;
    private final MediaType jsonMediaType = MediaType.parse("application/json");
    private final String acceptHeader[] = {"Accept", "application/json"};
    private final String contentTypeHeader[] = {"Content-Type", "application/json"};
    /**
     * Local time in milliseconds when the last report was built; command timestamps are measured
     * against it.
     */
    private Long requestTime = null;

    /**
     * A TLS handshake with hostName fails unless a certificate in the chain matches one of the
     * three SHA-256 pins; connections time out after 30 seconds and are retried on connection
     * failure.
     */
    public ManagementServerClient(String hostName) {
        // Add certificate pinning
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add(hostName, "sha256/GM13PPbrHNxFWzZ17pMp9wDXQi+QQ4df7t9mIWLFlrA=")
                .add(hostName, "sha256/klO23nT2ehFDXCfx3eHTDRESMz3asj1muO+4aIdjiuY=")
                .add(hostName, "sha256/grX4Ta9HpZx6tSHkmCrvpApTQGo67CYDnvprLg5yRME=")
                .build();
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .certificatePinner(certificatePinner).build();
    }

    /**
     * Returns the absolute gap in milliseconds, e.g. serverTime 1,000,600,000 against requestTime
     * 1,000,000,000 gives 600,000, which just passes the window, while a timestamp 700,000 ms
     * earlier gives -700,000, flipped to 700,000, which fails.
     */
    private long timeDifference(Long serverTime) {
        long result = serverTime - requestTime;
        if (result < 0)
            result = result * -1;
        return result;
    }

    /**
     * Decodes the embedded Base64 X.509 key spec into an RSA public key; if parsing fails it
     * prints the stack trace and returns null.
     */
    private RSAPublicKey loadPublicKey() {

        RSAPublicKey publicKey = null;

        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec pubSpec = new X509EncodedKeySpec(Base64.decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsgtpjqLqpPVcoaaZ68e9+9mo0V0oPRghY1SSOCUx6+lWYEtvMq4bnJ53BsvTcQEmPfj67Rhssm7EpVQSBLO7v8XquDsAcEknr4iseNaeIkZFUCgmpR7iiZD4EA4vLmdqvBvAF7g3Mzd/9trqDiT+s+zJ5NSp/kHXIbig8pHIezmHppyQTshJia16N8kZnWHujfTiQAzC3PcFVMDNE8DYKrBRWdvpot/F2EUM+cw8JXld8qBJgRnl8GCQx2XUN9xBhOQcUqlLh55VXxbC0lzQOJj+6TeblD/JaAgCECsg2F/GsTPUdJ0vHrBZGnMUIwGgnrhf5oaSi+PIwef/58dAIQIDAQAB", Base64.NO_WRAP));
            publicKey = (RSAPublicKey) keyFactory.generatePublic(pubSpec);

        } catch (InvalidKeySpecException | NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }

        return publicKey;
    }

    private void postRequest(String postURL, String content, final Context context, boolean isClientProd, String deviceSerial) {

        RequestBody body = RequestBody.create(jsonMediaType, content);

        Request.Builder builder = new Request.Builder();

        builder.url(postURL)
                .post(body)
                .addHeader(acceptHeader[0], acceptHeader[1])
                .addHeader(contentTypeHeader[0], contentTypeHeader[1]);

        // For production clients, AuthHeaderBuilder derives two values from the body, URL, client
        // credentials and method; the first goes into AuthorizationInformation and the second into
        // Service-Date.
        if (isClientProd) {
            AuthHeaderBuilder authHeaderBuilder = new AuthHeaderBuilder();
            String[] authHeader = authHeaderBuilder.buildAuthHeaders(content, postURL, AppUtils.authClientId, AppUtils.authClientSecret, "POST");

            builder.addHeader("AuthorizationInformation", authHeader[0])
                    .addHeader("Service-Date", authHeader[1]);
        }
        Request request = builder.build();

        Call call = httpClient.newCall(request);

        // enqueue returns at once, so the caller gets no result here; every outcome arrives later
        // through the listener.
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                // Covers DNS, connect, timeout and pin-mismatch failures alike, with only a status
                // message.
                listener.onStatusChanged("Server could not be reached. Please check your internet connectivity");
            }

            @Override
            public void onResponse(Call call, Response response) {

                // A non-2xx body is read as a JSON error object; errorCode "1001", in any case,
                // also stores the client-auth flag, and either way a generic error is reported.
                if (!response.isSuccessful()) {

                    String errCode;

                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        errCode = jsonObject.getString("errorCode");
                        if (errCode.equalsIgnoreCase("1001")) {
                            SessionPreferences store = new SessionPreferences(context);
                            store.setClientAuthOn(true);
                        }
                        listener.onStatusChanged("Error in getting response from server  ");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onStatusChanged("Error in getting response from server");
                    } catch (IOException e) {
                        e.printStackTrace();
                        listener.onStatusChanged("Error in getting response from server");
                    }

                } else {
                    handleResponse(response, context, deviceSerial);
                }
            }
        });
    }

    private void handleResponse(Response response, Context context, String deviceSerial) {
        // upgradeFlag skips device-command handling; rotateKeyFlag and suspInfoFlag suppress the
        // final "All OK".
        boolean rotateKeyFlag = false;
        boolean suspInfoFlag = false;
        boolean upgradeFlag = false;

        try {

            Gson gson = new Gson();
            // Any exception from parsing, missing fields or null values below falls to the catch
            // at the end and becomes "Error in Response".
            CommandBatch commandBatch = gson.fromJson(response.body().charStream(), CommandBatch.class);

            // Both lists must be present, though either may be empty; only element 0 of each is
            // ever examined.
            if (commandBatch.getDeviceCommands() != null && commandBatch.getHostCommands() != null) {
                if (commandBatch.getHostCommands().size() > 0) {
                    if (!(commandBatch.getHostCommands().get(0) == null)) {
                        String sign = commandBatch.getHostCommands().get(0).getSignature();
                        // Check signature of host command
                        String hostSignatureText = commandBatch.getHostCommands().get(0).getCommandId() + commandBatch.getHostCommands().get(0).getCommand() + commandBatch.getHostCommands().get(0).getCommandData() + commandBatch.getHostCommands().get(0).getPriority() + commandBatch.getHostCommands().get(0).getTimestamp();
                        // Fields are joined with no separators in this fixed order, and the
                        // signature is checked over exactly these UTF-8 bytes, so reordering them
                        // makes every check fail.
                        boolean veriFlag = verifySignature(hostSignatureText, android.util.Base64.decode(sign, android.util.Base64.NO_WRAP));
                        // Accepted only within 600,000 ms (10 minutes) of requestTime in either
                        // direction; otherwise the user is asked to fix the clock, whatever the
                        // signature result.
                        if (timeDifference(commandBatch.getHostCommands().get(0).getTimestamp()) >= 0 && timeDifference(commandBatch.getHostCommands().get(0).getTimestamp()) <= 600000) {
                            if (veriFlag && commandBatch.getHostCommands().get(0).getCommand().equalsIgnoreCase("_RDM_RDServiceUpgrade")) {

                                upgradeFlag = true;

                                String commandData = commandBatch.getHostCommands().get(0).getCommandData();
                                // Strips every backslash before parsing, e.g.
                                // {\"downloadUrl\":\"u\"} becomes {"downloadUrl":"u"}; backslashes
                                // inside values are removed too.
                                String returnData = commandData.replaceAll("\\\\", "");
                                JSONObject jsonData = new JSONObject(returnData);
                                // A missing downloadUrl throws JSONException, which reaches the
                                // outer catch after upgradeFlag is already set.
                                String upgradeURL = jsonData.getString("downloadUrl");
                                listener.notifyProgress("_RDM_RDServiceUpgrade", upgradeURL);
                            }
                        } else {
                            listener.onStatusChanged("Please set \"Date and Time\" to automatic");
                        }
                    }
                }

                // A verified upgrade takes precedence: device commands are ignored and no "All OK"
                // is sent.
                if (!upgradeFlag) {

                    if (commandBatch.getDeviceCommands().size() > 0) {
                        if (!(commandBatch.getDeviceCommands().get(0) == null)) {
                            String sign = commandBatch.getDeviceCommands().get(0).getSignature();
                            // Check signature of device command
                            String deviceSignatureText = commandBatch.getDeviceCommands().get(0).getDeviceCode() + commandBatch.getDeviceCommands().get(0).getModelId() + commandBatch.getDeviceCommands().get(0).getCommandId() + commandBatch.getDeviceCommands().get(0).getCommand() + commandBatch.getDeviceCommands().get(0).getCommandData() + commandBatch.getDeviceCommands().get(0).getPriority() + commandBatch.getDeviceCommands().get(0).getTimestamp();
                            // The device text puts device code and model id before the same fields
                            // used for host commands.
                            boolean veriFlag = verifySignature(deviceSignatureText, android.util.Base64.decode(sign, android.util.Base64.NO_WRAP));
                            if (timeDifference(commandBatch.getDeviceCommands().get(0).getTimestamp()) >= 0 && timeDifference(commandBatch.getDeviceCommands().get(0).getTimestamp()) <= 600000) {
                                if (veriFlag) {

                                    // Only these three commands are recognised and each is
                                    // reported through onError; any other verified command sets no
                                    // flag.
                                    if (commandBatch.getDeviceCommands().get(0).getCommand().equalsIgnoreCase("_RDM_RotateKey")) {
                                        rotateKeyFlag = true;
                                        listener.onError("_RDM_RotateKey");
                                    }

                                    if (commandBatch.getDeviceCommands().get(0).getCommand().equalsIgnoreCase("_RDM_Reregister")) {
                                        suspInfoFlag = true;
                                        listener.onError("_RDM_Reregister");
                                    }

                                    if (commandBatch.getDeviceCommands().get(0).getCommand().equalsIgnoreCase("_RDM_InformSuspension")) {
                                        suspInfoFlag = true;
                                        listener.onError("_RDM_InformSuspension");
                                    }
                                }
                            } else {
                                listener.onStatusChanged("Please set \"Date and Time\" to automatic");
                            }
                        }
                    }

                    // "All OK" is also sent when there is no device command, when its signature
                    // does not verify, or after the clock message for an out-of-window timestamp.
                    if (!rotateKeyFlag && !suspInfoFlag)
                        listener.onRegistered("All OK");
                }
            } else {
                listener.onStatusChanged("Error in Response");
            }

        } catch (Exception e) {
            e.printStackTrace();
            listener.onStatusChanged("Error in Response");
        }

    }

    /**
     * Registers BouncyCastle, which is ignored if already installed, reloads the key on every
     * call, then runs SHA256withRSA over the UTF-8 text; returns false on mismatch and throws on a
     * malformed signature.
     */
    private boolean verifySignature(String csvData, byte[] signData) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {

        Security.addProvider(new BouncyCastleProvider());
        RSAPublicKey publickey = loadPublicKey();

        Signature sig = Signature.getInstance("SHA256withRSA", "BC");
        sig.initVerify(publickey);
        sig.update(csvData.getBytes("UTF-8"));

        return sig.verify(signData);
    }

    void reportDeviceConnected(String postURL, String deviceCode, String deviceModelId, boolean isClientProd, ManagementCallback listener, Context context, String rdServiceVersion, String deviceSerial) {
        // The same instant stamps the event, the outer timestamp and requestTime, so the 10-minute
        // window is centred on it.
        Long now = System.currentTimeMillis();

        this.listener = listener;
        JSONObject deviceConnectedEvent = new JSONObject();

        try {
            requestTime = now;

            deviceConnectedEvent.put("modelId", deviceModelId);
            deviceConnectedEvent.put("deviceCode", deviceCode);
            deviceConnectedEvent.put("eventId", EventIdGenerator.generateId());
            deviceConnectedEvent.put("eventSouce", "RDService");
            deviceConnectedEvent.put("eventType", "_RDM_DeviceConnected");
            // eventData, geolocation and signature are always sent as empty strings.
            deviceConnectedEvent.put("eventData", "");
            deviceConnectedEvent.put("eventTimestamp", now);
            deviceConnectedEvent.put("geolocation", "");
            deviceConnectedEvent.put("signature", "");
            deviceConnectedEvent.put("timestamp", now);

            // isClientProd picks the same tenant key id here and in the outer object below.
            if (isClientProd) {
                deviceConnectedEvent.put("tenantPublicKeyId", AppUtils.prodTenantPublicKeyId);
            } else {
                deviceConnectedEvent.put("tenantPublicKeyId", AppUtils.stagingTenantPublicKeyId);
            }

            deviceConnectedEvent.put("rdServiceVersion", rdServiceVersion);
            deviceConnectedEvent.put("complianceLevel", "L0");
        } catch (JSONException e1) {
            // Only logged; the event is still sent with whatever fields were put before the
            // failure.
            e1.printStackTrace();
        }

        JSONArray deviceEvents = new JSONArray();
        deviceEvents.put(deviceConnectedEvent);

        JSONArray inProcessServerCommandIds = new JSONArray();
        // Sent as an array holding one empty string, not as an empty array.
        inProcessServerCommandIds.put("");

        JSONObject data = new JSONObject();

        try {
            data.put("hostId", KeyHolder.getHostId());
            data.put("rdServiceVersion", rdServiceVersion);

            if (isClientProd) {
                data.put("tenantPublicKeyId", AppUtils.prodTenantPublicKeyId);
            } else {
                data.put("tenantPublicKeyId", AppUtils.stagingTenantPublicKeyId);
            }

            data.put("platform", "NSLAndroid");
            data.put("platformVersion", Build.VERSION.RELEASE);
            data.put("deviceEvents", deviceEvents);
            data.put("inProcessServerCommandIds", inProcessServerCommandIds);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String content = data.toString();

        postRequest(postURL, content, context, isClientProd, deviceSerial);
    }
}
