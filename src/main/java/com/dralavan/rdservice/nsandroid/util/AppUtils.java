/*
 * Static helpers shared across the app. Constants hold the management-server key material and this
 * service's fixed ids. Methods read a stream into text, copy device values into
 * SessionPreferences, read the Android device id and check connectivity. None of them holds state
 * between calls.
 */
package com.dralavan.rdservice.nsandroid.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.dralavan.rdservice.nsandroid.ecsclient.device.DeviceDb;
import com.dralavan.rdservice.nsandroid.ecsclient.settings.SessionPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Shared helpers and this deployment's management-server settings. The server values below are
 * the stand-in management server's (stubs/); a real server replaces them.
 */
public class AppUtils {

    /**
     * Base64 X.509 public key text. stagingServerPublicKey points to this same string, so changing
     * it changes both environments.
     */
    public static final String prodServerPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAt+yr5w0Ed1pgWDKIAQlc5xNRjxmOFxsF9AkGwfELqzfJJgZwQo/GcGaDoMgxuusVIa08MpHOd7cQU1i1KyJ9pvO7s4ER8ocMEqPO/rsX/1gjBMCOSOGGAQz7p0c5eT01DVhpd25z+XSyDGl1NkzKoDPmeKYPkgYfbDsnszNZQEHypmM+1AcUnhPjIti/Uzx3ixAHaL2VpZJZWh3iag41hV5xiumC7Bfw+EJLhfr5+/CtR82DhC8Sa5pZVC4/Qoj4moyVI+b1ri/krftnNYpMQ6zOek/U7qLsIILg8E3u+RXgY3U96wUlsVBA/jdsEk8Jz6GbIjVTPYI9Vx9LCLW5mwIDAQAB";
    public static final String stagingServerPublicKey = prodServerPublicKey;
    /**
     * Staging reuses this key id in the same way.
     */
    public static final String prodTenantPublicKeyId = "standin-tenant-key-1";
    public static final String stagingTenantPublicKeyId = prodTenantPublicKeyId;
    public static final String authClientId = "standin-client";
    // Base64 of the 32-byte AES key that signs the auth header.
    public static final String authClientSecret = "c3JlbmKxqR5oJSK5jDUheEbdqhUdu7XdntM0ZBmzqXA=";

    /**
     * Fixed provider and service ids that updateEnvironment writes for every device, whatever
     * serial it is given.
     */
    private static final String dpId = "DRALAVAN.NSL";
    private static final String rdsId = "DRALAVAN.AND.001";

    /**
     * Lines are joined without line breaks, as the XML answers need them.
     */
    public static String streamToString(InputStream is) {
        // readLine strips line terminators, so "a\nb" becomes "ab". On an IOException, whatever
        // was read so far is returned, possibly an empty string.
        StringBuilder sb = new StringBuilder();
        // Closing the reader at the end of the try also closes the caller's stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Sets the device-info values for the attached device: provider and service ids, and the model
     * and device code stored for its serial at registration.
     */
    public static void updateEnvironment(Context context, String env, String serial) {
        SessionPreferences prefs = new SessionPreferences(context);
        prefs.setDpId(dpId);
        prefs.setRdsIf(rdsId);
        // Both preferences are written whatever the lookups return for this serial, so an unknown
        // serial overwrites earlier values.
        prefs.setMi(prefs.getMiValue(serial));
        prefs.setDc(DeviceDb.getFirstField(context, serial));
    }

    public static String getDeviceIdentifier(Context context) {
        // ANDROID_ID is a hex string. From Android 8 on it differs per app signing key and user.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceId(Context context) {
        return getDeviceIdentifier(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network, which counts as
        // unavailable.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
