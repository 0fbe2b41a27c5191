/*
 * Converts between bytes and Base64 text with Android's NO_WRAP flag, so encoded values never
 * contain line breaks and decode expects that same unbroken form.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.auth;

import android.util.Base64;

/**
 * The Base64 form, without line breaks, in which the auth header carries keys and ciphertext.
 */
class Codec {

    static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    static byte[] decode(String data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }
}
