/*
 * Wraps one private SharedPreferences file with typed getters and setters for registration state,
 * device identity, the endpoint URL and paths, the environment, permission and attestation flags,
 * the alarm interval and per-serial values. Each instance opens the file and one editor in its
 * constructor, and separate instances created on the same context read and write the same stored
 * data. This shared file is how the receivers and the service pass the busy flag, the sync flag
 * and the alarm interval between them. Every setter commits synchronously before it returns.
 * Getters return a fixed default for a missing key.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class SessionPreferences {
	private SharedPreferences preferences;
	/**
	 * One editor is reused by every setter; because each setter commits at once, edits never pile
	 * up across calls.
	 */
	private SharedPreferences.Editor editor;
	private final String prefsFileName = "ecsClientSessionPreference";
	private final String keyCertificateGenerated = "isCertificateGenerated";
	private final String keyCertificateReplaced = "isCertificateReplaced";
	/**
	 * Renaming any key string leaves values saved under the old name unreadable through this
	 * class.
	 */
	private String keyDpId = "dpId";
	private String keyRdsIf = "rdsIf";
	private String keyRdsVer = "rdsVer";
	private String keyDc = "dc";
	private String keyMi = "mi";
	private String keyMc = "mc";
	private String keyDeviceSerialNumber = "deviceSerialNumber";
	private String keyRegistrationDone = "isRegistrationDone";
	private String keyDevicePrivateKey = "devicePrivateKey";
	private String keyDefaultUrl = "defaultUrlForMangementClient";
	private String keyRegistrationPath = "registrationPath";
	private String keyRotationPath = "rotationPath";
	private String keyTelemetryPath = "telemetryPath";
	private String keyFingerDeviceBusy = "isFingerDeviceBusy";
	private String keyEnvironment = "rdServiceEnvironmentValue";
	private String keyUidaiCertificate = "uidaiCertificate";
	private String keyAllPermissionGranted = "isAllPermissionGranted";
	private String keyUrlChanged = "isUrlChangedg";
	private String keyCurrentDeviceSerialNumber = "currentDeviceSerialNumber";
	private String keyActivityActive = "isActivityActive";
	private String keyActivityInOtpMode = "isActivityInOtpMode";
	private String keyOtpData = "otpData";
	private String keyClientAuthOn = "isClientAuthenticationOn";
	private String keySafetyNetPass = "isSafetyNetAttestationPass";
	private String keyAllDeviceSerialNumbers = "getAllDeviceSerialNumber";
	private String keyAlarmTime = "alarmTime";
	private String keyPlayStoreLink = "getL0hRdsLink";
	private String keySyncMc = "isMCSync";

	/**
	 * MODE_PRIVATE limits the file to this app, and the editor is created once here and kept for
	 * the object's lifetime.
	 */
	public SessionPreferences(Context context) {
		this.preferences = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
		this.editor = preferences.edit();
	}

	public String getDpId() {
		return preferences.getString(keyDpId, "");
	}
	public void setAlarmTime(long alarmTime) {
		editor.putLong(keyAlarmTime, alarmTime);
		// commit writes to disk and blocks the calling thread, and every setter in this class
		// repeats this pattern.
		editor.commit();
	}

	public void setFingerDeviceBusy(Boolean isFingerDeviceBusy) {
		editor.putBoolean(keyFingerDeviceBusy, isFingerDeviceBusy);
		editor.commit();
	}

	public void setDpId(String dpId) {
		editor.putString(keyDpId, dpId);
		editor.commit();
	}
	/**
	 * The key is "MI_" plus serial, so serial "A1" is stored under "MI_A1".
	 */
	public void setMiValue(String serial, String miValue) {
		editor.putString("MI_" + serial, miValue);
		editor.commit();
	}
	/**
	 * serial is used as the key with no prefix, so it shares a namespace with the fixed keys above.
	 * clearAllDeviceSerialNumbers passes serial numbers here.
	 */
	public void setFlag(String serial, boolean value) {
		editor.putBoolean(serial, value);
		editor.commit();
	}

	public void setAllDeviceSerialNumbers(Set<String> serialNoSet) {
		// Replaces the stored set as a whole. Serials dropped from it keep their per-serial flags,
		// because clearAllDeviceSerialNumbers only walks the current set.
		editor.putStringSet(keyAllDeviceSerialNumbers, serialNoSet);
		editor.commit();
	}
	public void setRegistrationDone(boolean isRegistrationDone) {
		editor.putBoolean(keyRegistrationDone, isRegistrationDone);
		editor.commit();
	}

	public String getRdsIf() {
		return preferences.getString(keyRdsIf, "");
	}

	public void setRdsIf(String rdsIf) {
		editor.putString(keyRdsIf, rdsIf);
		editor.commit();
	}
	public void setAllPermissionGranted(boolean isAllPermissionGranted) {
		editor.putBoolean(keyAllPermissionGranted, isAllPermissionGranted);
		editor.commit();
	}

	public String getRdsVer() {
		// Defaults to "9.0.0" rather than an empty string, so a version string is available before
		// one is saved.
		return preferences.getString(keyRdsVer, "9.0.0");
	}

	public void setRdsVer(String rdsVer) {
		editor.putString(keyRdsVer, rdsVer);
		editor.commit();
	}
	public void setUrlChanged(boolean isUrlChanged) {
		editor.putBoolean(keyUrlChanged, isUrlChanged);
		editor.commit();
	}

	public String getMi() {
		return preferences.getString(keyMi, "");
	}

	public void setDc(String dc) {
		editor.putString(keyDc, dc);
		editor.commit();

	}

	public void setActivityActive(boolean isActivityActive) {
		editor.putBoolean(keyActivityActive, isActivityActive);
		editor.commit();
	}

	public void setDeviceSerialNumber(String serialNo) {
		editor.putString(keyDeviceSerialNumber, serialNo);
		editor.commit();

	}
	public void setActivityInOtpMode(boolean isOtp) {
		editor.putBoolean(keyActivityInOtpMode, isOtp);
		editor.commit();
	}

	public boolean isRegistrationDone() {
		return preferences.getBoolean(keyRegistrationDone, false);
	}

	public String getDefaultUrl() {
		return preferences.getString(keyDefaultUrl,
				"https://rdm.vendor.example/");
	}

	public void setMi(String mi) {
		editor.putString(keyMi, mi);
		editor.commit();

	}
	public void setClientAuthOn(boolean isClientAuth) {
		editor.putBoolean(keyClientAuthOn, isClientAuth);
		editor.commit();
	}

	public String getRegistrationPath() {
		return preferences.getString(keyRegistrationPath,
				"rdm-device-app/registration");
	}

	public void setDefaultUrl(String url) {
		editor.putString(keyDefaultUrl, url);
		editor.commit();
	}

	public void setSafetyNetPass(boolean isSafetyNetPass) {
		editor.putBoolean(keySafetyNetPass, isSafetyNetPass);
		editor.commit();
	}

	public String getRotationPath() {
		return preferences.getString(keyRotationPath,
				"rdm-key-management-app/keyRotation");
	}

	public void setRegistrationPath(String urlPath) {
		editor.putString(keyRegistrationPath, urlPath);
		editor.commit();
	}
	public void setSyncMc(boolean isSync) {
		editor.putBoolean(keySyncMc, isSync);
		editor.commit();
	}

	public String getTelemetryPath() {
		return preferences.getString(keyTelemetryPath,
				"rdm-telemetry-app/telemetry");
	}

	public void setRotationPath(String urlPath) {
		editor.putString(keyRotationPath, urlPath);
		editor.commit();

	}

	public void setTelemetryPath(String urlPath) {
		editor.putString(keyTelemetryPath, urlPath);
		editor.commit();

	}

	public boolean isFingerDeviceBusy() {
		// Reads false until some caller stores true, so AlarmReceiver launches the activity when
		// the flag was never set.
		return preferences.getBoolean(keyFingerDeviceBusy, false);
	}

	public String getEnvironment() {
		// The "P" default pairs with DeviceUtils.getServerHost, which maps "P" and any unknown
		// code to the same host.
		return preferences.getString(keyEnvironment, "P");
	}

	public void setEnvironment(String env) {
		editor.putString(keyEnvironment, env);
		editor.commit();
	}

	public String getUidaiCertificate() {
		return preferences.getString(keyUidaiCertificate, "");
	}

	public void setUidaiCertificate(String uidaiCertificate) {
		editor.putString(keyUidaiCertificate, uidaiCertificate);
		editor.commit();
	}
	public void setOtpData(String otpData) {
		editor.putString(keyOtpData, otpData);
		editor.commit();
	}

	public boolean isAllPermissionGranted() {
		return preferences.getBoolean(keyAllPermissionGranted, false);
	}

	public boolean isUrlChanged() {
		return preferences.getBoolean(keyUrlChanged, false);
	}
	public boolean getFlag(String serial) {
		// Reads the unprefixed flag written by setFlag, and a serial that was never stored reads
		// false.
		return preferences.getBoolean(serial, false);
	}
	public String getMiValue(String serial) {
		// An unknown serial reads as an empty string, not null.
		return preferences.getString("MI_"+serial, "");
	}

	/**
	 * Keeps the endpoint URL and paths, the environment, and the client-auth and attestation
	 * flags, and wipes everything else. The wiped data includes registration state, serial sets,
	 * per-serial flags and the alarm interval.
	 */
	public void resetPreferences() {
		// All seven values must be read before the clear, because afterwards the getters return
		// only defaults. A value that was never saved is read as its default and then written back
		// explicitly.
		String defaultUrl = getDefaultUrl();
		String registrationPath = getRegistrationPath();
		String rotationPath = getRotationPath();
		String telemetryPath = getTelemetryPath();
		String environment = getEnvironment();
		boolean isClientAuthOn = isClientAuthOn();
		boolean isSafetyNetPass = isSafetyNetPass();
		// Committing here applies the wipe before the setters below put the saved values back, and
		// each of those setters commits separately.
		editor.clear();
		editor.commit();
		setDefaultUrl(defaultUrl);
		setRegistrationPath(registrationPath);
		setRotationPath(rotationPath);
		setTelemetryPath(telemetryPath);
		setEnvironment(environment);
		setClientAuthOn(isClientAuthOn);
		setSafetyNetPass(isSafetyNetPass);

	}
	public void setPlayStoreLink(String l0hRdsLink) {
		editor.putString(keyPlayStoreLink, l0hRdsLink);
		editor.commit();
	}
	public boolean isActivityInOtpMode() {
		return preferences.getBoolean(keyActivityInOtpMode, false);
	}

	public boolean isClientAuthOn() {
		return preferences.getBoolean(keyClientAuthOn, false);
	}

	public boolean isSafetyNetPass() {
		return preferences.getBoolean(keySafetyNetPass, false);
	}

	public Set<String> getAllDeviceSerialNumbers() {
		// Returns null rather than an empty set when nothing has been stored, which is why
		// clearAllDeviceSerialNumbers checks for null.
		return preferences.getStringSet(keyAllDeviceSerialNumbers,null);
	}
	public void clearAllDeviceSerialNumbers() {
		Set<String> serialNoSet = getAllDeviceSerialNumbers();
		// nothing stored yet
		if (serialNoSet == null) {
			return;
		}
		for (String serial: serialNoSet) {
			// Each flag is set to false rather than removed, and the serial set itself is left in
			// place. Because setFlag commits every time, n serials mean n separate writes.
			setFlag(serial, false);
		}
	}
	public long getAlarmTime(){
		// default: one day in milliseconds
		return preferences.getLong(keyAlarmTime, 86400000L);
	}
	public String getPlayStoreLink() {
		// A non-empty value, such as this default, is what makes DeviceUtils.showNotification
		// attach its tap action when passed to it.
		return preferences.getString(keyPlayStoreLink,"https://play.google.com/store/apps/details?id=com.morpho.registerdeviceservice");
	}
	public boolean isSyncMc() {
		// Both receivers store false here before deciding whether to launch the activity, so this
		// reads false right after any alarm or boot broadcast.
		return preferences.getBoolean(keySyncMc, false);
	}
}
