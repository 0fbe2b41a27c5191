/*
 * Keeps the device's key pairs, key ids, device code, host id, certificates, access key and
 * signature in static fields, so every caller in the process shares one copy. Values live only in
 * memory and start as null. Each setter simply replaces the previous value, and nothing is checked
 * or persisted here.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.managementclient;

import java.security.KeyPair;

class KeyHolder {
	/**
	 * The primary and secondary pairs and their ids are set by separate calls, and nothing here
	 * keeps a pair and its id in step.
	 */
	private static KeyPair primaryKeyPair;
	private static KeyPair secondaryKeyPair;
	private static String primaryKeyId;
	private static String secondaryKeyId;
	private static String deviceCode;
	private static String hostId;
	private static String signedDeviceCert;
	private static String uidaiCert;
	private static String accessKey;
	private static String signature;

	/**
	 * Unlike the other accessors, the access key and signature accessors are public, so code
	 * outside this package can read and replace them.
	 */
	public static String getAccessKey() {
		return accessKey;
	}

	public static void setAccessKey(String _accessKey) {
		KeyHolder.accessKey = _accessKey;
	}

	static void setPrimaryKeyPair(KeyPair key) { KeyHolder.primaryKeyPair = key; };
	static KeyPair getPrimaryKeyPair() { return KeyHolder.primaryKeyPair; };

	static void setSecondaryKeyPair(KeyPair key) { KeyHolder.secondaryKeyPair = key; };
	static KeyPair getSecondaryKeyPair() { return KeyHolder.secondaryKeyPair; };

	static String getPrimaryKeyId() { return KeyHolder.primaryKeyId; };
	static void setPrimaryKeyId(String keyId) { KeyHolder.primaryKeyId = keyId; };

	static String getSecondaryKeyId() { return KeyHolder.secondaryKeyId; };
	static void setSecondaryKeyId(String keyId) { KeyHolder.secondaryKeyId = keyId; };

	static String getDeviceCode() { return KeyHolder.deviceCode; };
	static void setDeviceCode(String deviceCode) { KeyHolder.deviceCode = deviceCode; };

	static String getHostId() { return KeyHolder.hostId; };
	static void setHostId(String hostId) { KeyHolder.hostId = hostId; };

	static String getSignedDeviceCert() { return KeyHolder.signedDeviceCert; };
	static void setSignedDeviceCert(String signedDeviceCert) { KeyHolder.signedDeviceCert = signedDeviceCert; };

	static String getUidaiCert() { return KeyHolder.uidaiCert; };
	static void setUidaiCert(String uidaiCert) { KeyHolder.uidaiCert = uidaiCert; };
	public static void setSignature(String signature) {
		KeyHolder.signature = signature;
	}
	public static String getSignature(){
		return KeyHolder.signature;
	}

}
