package com.dralavan.rdservice.nsandroid.ecsclient.managementclient;

/**
 * Listener for registration, rotation, telemetry, progress, errors and status changes.
 * onRegistrationSuccess carries no result.
 */
public interface ManagementCallback {
	void onRegistered(String status);
	void onKeyRotationInitiated(String transactionCode);
	void onKeyRotationUpdated(String status);
	void notifyProgress(String command, String upgradeUrl);
	void onError(String command);
	void onRegistrationSuccess();
	void onStatusChanged(String status);
    void onRegistrationFailed(String message);

	void onKeyRotationUpdateFailed(String message);

	void onKeyRotationFailed(String message);
}
