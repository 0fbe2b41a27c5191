/*
 * Keeps token-keyed records in the private SharedPreferences file DEVICE_DB, each value stored as
 * alias:key:false with the third field fixed. The two getters split a record on colons and return
 * one field, or null when the token has no record. remove deletes one record and clearAll deletes
 * them all. Each write uses commit, so it runs synchronously and returns whether the change was
 * persisted.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.device;

import android.content.Context;
import android.content.SharedPreferences;

public class DeviceDb {

    // add
    // token -> alias:key:false
    public static boolean save(Context mContext, String token,
                               String alias, String key) {
        SharedPreferences prefs = mContext.getSharedPreferences("DEVICE_DB",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(token, alias + ":" + key + ":" + "false");
        return editor.commit();
    }

    /**
     * Returns the key field. A record A:K:false splits into A, K and false and yields K, so a
     * colon inside the alias or key would shift the fields.
     */
    public static String getSecondField(Context mContext, String token) {
        SharedPreferences prefs = mContext.getSharedPreferences("DEVICE_DB",
                Context.MODE_PRIVATE);
        String res = prefs.getString(token, null);

        if (res != null) {
            return res.split(":")[1];
        }
        return null;
    }

    public static String getFirstField(Context mContext, String token) {
        SharedPreferences prefs = mContext.getSharedPreferences("DEVICE_DB",
                Context.MODE_PRIVATE);
        String res = prefs.getString(token, null);

        if (res != null) {
            return res.split(":")[0];
        }
        return null;
    }

    // remove specific by token
    public static boolean remove(Context mContext, String token) {
        SharedPreferences prefs = mContext.getSharedPreferences("DEVICE_DB",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(token);
        return editor.commit();
    }

    // remove all
    public static boolean clearAll(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("DEVICE_DB",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        return editor.commit();
    }

}
