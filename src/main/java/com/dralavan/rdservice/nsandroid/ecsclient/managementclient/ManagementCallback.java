package com.dralavan.rdservice.nsandroid.ecsclient.managementclient;

/**
 * Listener for registration, rotation, telemetry, progress, errors and status changes. onComplete
 * carries no result.
 */
public interface ManagementCallback {
	void onRegistered(String currentKeyId);
	void onRotated(String newPrimaryId);
	void onTelemetrySent(String telemetry);
	void notifyProgress(String info, String neverMind);
	void onError(String errorCode);
	void onComplete();
	void onStatusChanged(String status);
    void onUrlUpdated(String nonce);

	void onTokenReceived(String token);

	void onPidReceived(String pid);
}
