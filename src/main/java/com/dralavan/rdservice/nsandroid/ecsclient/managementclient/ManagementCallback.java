package com.dralavan.rdservice.nsandroid.ecsclient.managementclient;

/**
 * Listener for registration, rotation, telemetry, progress, errors and status changes. onComplete
 * carries no result.
 */
public interface ManagementCallback {
	void onRegistered(String currentKeyId);
	void onKeyRotationInitiated(String newPrimaryId);
	void onKeyRotationUpdated(String telemetry);
	void notifyProgress(String info, String neverMind);
	void onError(String errorCode);
	void onRegistrationSuccess();
	void onStatusChanged(String status);
    void onRegistrationFailed(String nonce);

	void onKeyRotationUpdateFailed(String token);

	void onKeyRotationFailed(String pid);
}
