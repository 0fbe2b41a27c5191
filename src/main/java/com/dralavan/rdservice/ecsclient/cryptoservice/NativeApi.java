/*
 * Declares five native keystore, certificate and signing calls, backed by two native libraries
 * that the static block loads when the class is first initialized. Results come back as int codes
 * or byte arrays.
 */
package com.dralavan.rdservice.ecsclient.cryptoservice;

public class NativeApi {

	static {
		try {
			System.loadLibrary("crypto_1_0_0");
			System.loadLibrary("managementClient");
		} catch (UnsatisfiedLinkError e) {
			Throwable cause = e.getCause();
		}
	}
	public native int generateKeystore(String path, String softareVersion, String serialNumber);

	public native int updateKeystore(String path, String softareVersion, String serialNumber, byte[] input);

	public native int deleteKeystore(String path);

	public native byte[] getCertificate(String path, String softareVersion, String serialNumber);

	public native byte[] signData(String path, String softareVersion, String serialNumber, byte[] plainText);
}
