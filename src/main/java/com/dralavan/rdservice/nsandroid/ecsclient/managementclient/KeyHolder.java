package com.dralavan.rdservice.nsandroid.ecsclient.managementclient;

import java.security.KeyPair;

/**
 * Process-wide static state with no persistence or locking. Every field is null after a process
 * restart until it is set again. Key pairs and their IDs are set independently, so replacing a
 * pair also needs its ID updated to keep the two matched.
 */
class KeyHolder {
	private static KeyPair primaryKeyPair;
	private static KeyPair secondaryKeyPair;
	private static String primaryKeyId;
	private static String secondaryKeyId;
	private static String deviceCode;
	private static String token;
	private static String sessionId;
	private static String challenge;
	private static String accessKey;
	private static String signature;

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

	static String getToken() { return KeyHolder.token; };
	static void setToken(String token) { KeyHolder.token = token; };

	// The device code: the clients call it deviceCode, the activity nonce.
	static String getNonce() { return KeyHolder.deviceCode; };
	static void setNonce(String nonce) { KeyHolder.deviceCode = nonce; };

	static String getSessionId() { return KeyHolder.sessionId; };
	static void setSessionId(String sessionId) { KeyHolder.sessionId = sessionId; };

	static String getChallenge() { return KeyHolder.challenge; };
	static void setChallenge(String challenge) { KeyHolder.challenge = challenge; };
	public static void setSignature(String signature) {
		KeyHolder.signature = signature;
	}
	public static String getSignature(){
		return KeyHolder.signature;
	}

	// On new Android the primary key pair is set through setAccessKey and the secondary one
	// through setPrimaryKeyId.
	static void setAccessKey(KeyPair key) { KeyHolder.primaryKeyPair = key; }
	static void setPrimaryKeyId(KeyPair key) { KeyHolder.secondaryKeyPair = key; }

	static KeyPair getKeyPair() { return KeyHolder.primaryKeyPair; }
	static KeyPair getNewKeyPair() { return KeyHolder.secondaryKeyPair; }
	static String getKeyAlias() { return KeyHolder.primaryKeyId; }
	static String getNewKeyAlias() { return KeyHolder.secondaryKeyId; }

	static String getHostId() { return KeyHolder.token; }
	// Registration sets the device code to the Base64 SHA-256 of the serial just before it sends it.
	static String getIdHash() { return KeyHolder.deviceCode; }

	static void setSignedDeviceCert(String cert) { KeyHolder.sessionId = cert; }
	static String getSignedDeviceCert() { return KeyHolder.sessionId; }
	static void setUidaiCert(String cert) { KeyHolder.challenge = cert; }
}
