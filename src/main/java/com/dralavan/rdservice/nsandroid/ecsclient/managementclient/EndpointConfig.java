/*
 * Holds the three management endpoint URLs and a helper that creates an empty private file in the
 * app's files directory only when no file of that name exists yet.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.managementclient;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class EndpointConfig {
	/**
	 * These are static but not final, so other code may reassign them; their paths match the
	 * default paths that SessionPreferences returns.
	 */
	static String TELEMETRY_URL = "https://rdm.partner.example/rdm-telemetry-app/telemetry";
	static String REGISTRATION_URL = "https://rdm.partner.example/rdm-device-app/registration";
	static String KEY_ROTATION_URL = "https://rdm.partner.example/rdm-key-management-app/keyRotation";
	static String createFileIfAbsent(String fileName, Context context) throws FileNotFoundException {
		String directory;
		String filePath = null;

		ContextWrapper contextWrapper = new ContextWrapper(context);

		//create the file only if it does not exist yet
		File file = contextWrapper.getFileStreamPath(fileName);
		// An existing file yields null rather than its path, so a non-null result means the file
		// was just created.
		if (file.exists()) {
			return filePath;
		}else {
			// A FileNotFoundException from openFileOutput propagates to the caller, while a
			// failing close is only printed and the path is still returned.
			FileOutputStream created = contextWrapper.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				created.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			directory = contextWrapper.getFilesDir() + "/";
			filePath = directory + fileName;
			return filePath;
		}
	}
}
