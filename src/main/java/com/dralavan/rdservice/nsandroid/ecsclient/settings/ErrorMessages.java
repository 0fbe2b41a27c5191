/*
 * Maps numeric error-code strings to English messages through a lazily created singleton whose
 * table is filled by loadMessages. The CODE_ constants hold the same strings that loadMessages
 * uses as keys, so callers can pass a constant straight to getMessage.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.settings;

import java.util.HashMap;

public class ErrorMessages {

	/**
	 * These constants are public and not final, so assigning one changes the code that callers
	 * pass without changing the keys in the table.
	 */
	public static String CODE_PID_OPTIONS = "100";
	public static String CODE_FTYPE = "110";
	public static String CODE_FCOUNT = "120";
	public static String CODE_ITYPE = "130";
	public static String CODE_ICOUNT = "140";
	public static String CODE_PID_VERSION = "150";
	public static String CODE_POSH = "170";
	public static String CODE_FACE_MATCH = "180";
	public static String CODE_FORMAT = "190";
	public static String CODE_DEMO = "200";
	public static String CODE_PROTOBUF = "210";
	public static String CODE_CAPTURE_TIMEOUT = "700";
	public static String CODE_DEVICE_BUSY = "710";
	public static String CODE_DEVICE_NOT_READY = "720";
	public static String CODE_CAPTURE_FAILED = "730";
	public static String CODE_REINIT_NEEDED = "740";
	public static String CODE_FINGER_UNSUPPORTED = "750";
	public static String CODE_IRIS_UNSUPPORTED = "760";
	public static String CODE_TIMEOUT = "160";
	public static String CODE_INVALID_URL = "770";
	public static String CODE_INTERNAL = "999";

	private static ErrorMessages instance = null;

	private HashMap<String, String> messages;

	private ErrorMessages() {

	}

	/**
	 * Every call rebuilds the message table, not just the first one, so the returned instance
	 * always holds a freshly built map.
	 */
	public static ErrorMessages getInstance() {
		if (instance != null) {
			instance.loadMessages();
		} else {
			instance = new ErrorMessages();
			instance.loadMessages();
		}
		return instance;
	}

	private void loadMessages() {
		// A new map replaces the old one instead of clearing it, so a reference to the previous
		// map keeps its old contents.
		messages = new HashMap<String, String>();
		messages.put("100", "Invalid PidOptions input. XML should strictly adhere to spec.");
		messages.put("110", "Invalid value for fType");
		messages.put("120", "Invalid value for fCount");
		messages.put("130", "Invalid value for iType");
		messages.put("140", "Invalid value for iCount");
		messages.put("150", "Invalid value for pidVer");
		messages.put("160", "Invalid value for timeout");
		messages.put("170", "Invalid value for posh");
		messages.put("180", "Face matching is not supported");
		messages.put("190", "Invalid value for format");
		messages.put("200", "Invalid Demo structure");
		messages.put("210", "Protobuf format not supported");
		messages.put("700", "Capture timed out");
		messages.put("710", "Being used by another application");
		messages.put("720", "Device not ready");
		messages.put("730", "Capture Failed");
		messages.put("740", "Device needs to be re-initialized");
		messages.put("750",
				"RD Service does not support fingerprints");
		messages.put("760", "RD Service does not support Iris");
		messages.put("770", "Invalid URL");
		messages.put("999", "Internal error");

	}

	/**
	 * getMessage(CODE_TIMEOUT) looks up "160" and returns the timeout message, while a code that
	 * is not in the table returns null.
	 */
	public String getMessage(String code) {
		if (messages == null) {
			loadMessages();
		}
		return messages.get(code);
	}

}
