/*
 * Mutable result holder that PidEncryptor fills with the Base64 ciphertext, the encrypted hash,
 * the key identifier, the wrapped key and the timestamp; PidEncryptor does not set the result
 * code, the message, the device details or the two score fields.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.pid;

public class EncryptedPidData {

    private String resultCode;
    private String resultMessage;
    /**
     * PidEncryptor stores this as Base64 with line breaks, so a consumer that needs a single line
     * must remove them.
     */
    private String encryptedData;
    private String hmacValue;
    private String keyIdentifier;
    /**
     * Single-line Base64 of the wrapped session key.
     */
    private String wrappedKey;
    /**
     * Holds the PID timestamp, not a certificate value, because that is what setCertificateId
     * receives.
     */
    private String certificateId;
    private DeviceDetails deviceDetails;
    private String nmPoints;
    private String qScore;

    public String getResultCode() {
        return resultCode;
    }

    public void setDeviceDetails(DeviceDetails deviceDetails) {
        this.deviceDetails = deviceDetails;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }

    public String getEncryptedData() {
        return encryptedData;
    }

    public void setEncryptedData(String encryptedData) {
        this.encryptedData = encryptedData;
    }

    public String getHmacValue() {
        return hmacValue;
    }

    public void setHmacValue(String hmacValue) {
        this.hmacValue = hmacValue;
    }

    public String getKeyIdentifier() {
        return keyIdentifier;
    }

    public void setKeyIdentifier(String keyIdentifier) {
        this.keyIdentifier = keyIdentifier;
    }

    public String getWrappedKey() {
        return wrappedKey;
    }

    public void setWrappedKey(String wrappedKey) {
        this.wrappedKey = wrappedKey;
    }

    public DeviceDetails getDeviceDetails() {
        return deviceDetails;
    }

    /**
     * PidEncryptor passes the same timeStamp that it was given in encrypt.
     */
    public void setCertificateId(String timestamp){
        this.certificateId = timestamp;
    }

    public String getNmPoints() {
        return nmPoints;
    }

    public void setNmPoints(String nmPoints) {
        this.nmPoints = nmPoints;
    }

    public String getQScore() {
        return qScore;
    }

    public void setQScore(String qScore) {
        this.qScore = qScore;
    }
}
