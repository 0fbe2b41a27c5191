/*
 * Holds key bytes and lets getKey choose among a default, a primary and a secondary key; the
 * constructor is private, and fromBytes creates each bundle in the unselected state.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.encryption;

public class KeyBundle {

    byte[] defaultKey, primary, secondary;
    boolean selected, fallback;
    static byte[] rawKey;

    private KeyBundle() {
    }

    public static KeyBundle fromBytes(byte[] bytes) {
        KeyBundle kb = new KeyBundle();
        kb.setSelected(false);
        kb.setDefaultKey(bytes);
        // This field is static, so each call replaces the value seen through every instance.
        KeyBundle.rawKey = bytes;
        return kb;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public byte[] getKey() {
        // The default key is returned unless another key has been selected
        return selected ? fallback ? primary : secondary : defaultKey;
    }

    public void setDefaultKey(byte[] defaultKey) {
        this.defaultKey = defaultKey;
    }

}
