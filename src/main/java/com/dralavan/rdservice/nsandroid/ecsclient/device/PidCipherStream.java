/*
 * Builds the encrypted parts of a PID answer around one parsed certificate. A caller wraps a fresh
 * session key with encryptSessionKey, then passes that same raw key and one timestamp string to
 * encryptData and encryptHash. Both of those go through gcmEncrypt, which takes the nonce and the
 * associated data from the timestamp's bytes. getCertificateIdentifier supplies the label that
 * names which certificate did the wrapping.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.device;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Encrypts a PID for the holder of the given certificate: the session key is wrapped with the
 * certificate's RSA key, and data and hash are AES-GCM encrypted with the session key, taking the
 * nonce and the associated data from the tail of the timestamp.
 */
public class PidCipherStream {

    private final X509Certificate certificate;

    public PidCipherStream(InputStream certificate) throws GeneralSecurityException {
        // The stream is read once here and never stored, so the caller may close it as soon as the
        // constructor returns.
        this.certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(certificate);
    }

    public byte[] encryptSessionKey(byte[] sessionKey) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // With PKCS#1 v1.5 padding the session key can be at most the modulus size minus 11 bytes:
        // 245 bytes for a 2048-bit key, ample for a 32-byte AES key.
        cipher.init(Cipher.ENCRYPT_MODE, certificate.getPublicKey());
        return cipher.doFinal(sessionKey);
    }

    /**
     * The timestamp bytes are put in front of the ciphertext, so the receiver can take nonce and
     * associated data from them.
     */
    public byte[] encryptData(byte[] sessionKey, byte[] data, String timestamp) throws IOException, GeneralSecurityException {
        byte[] timestampBytes = timestamp.getBytes("UTF-8");
        byte[] encrypted = gcmEncrypt(sessionKey, data, timestampBytes);
        // Layout is timestamp bytes followed by ciphertext and the 16-byte tag; a 19-byte
        // timestamp with 100 bytes of data gives 19 + 100 + 16 = 135 bytes.
        byte[] result = Arrays.copyOf(timestampBytes, timestampBytes.length + encrypted.length);
        System.arraycopy(encrypted, 0, result, timestampBytes.length, encrypted.length);
        return result;
    }

    public byte[] encryptHash(byte[] sessionKey, byte[] hash, String timestamp) throws IOException, GeneralSecurityException {
        // Unlike encryptData, no timestamp prefix is added here; the result is ciphertext and tag
        // only.
        return gcmEncrypt(sessionKey, hash, timestamp.getBytes("UTF-8"));
    }

    /**
     * The certificate's expiry date, yyyyMMdd, identifies the key that wrapped the session key.
     */
    public String getCertificateIdentifier() {
        // notAfter is formatted in the device's default time zone.
        return new SimpleDateFormat("yyyyMMdd").format(certificate.getNotAfter());
    }

    private byte[] gcmEncrypt(byte[] sessionKey, byte[] payload, byte[] timestampBytes) throws GeneralSecurityException {
        // The timestamp must be at least 16 bytes or copyOfRange throws. For a 19-byte timestamp
        // the nonce is bytes 7 to 18 and the AAD bytes 3 to 18, so the nonce is the last 12 bytes
        // of the AAD.
        byte[] nonce = Arrays.copyOfRange(timestampBytes, timestampBytes.length - 12, timestampBytes.length);
        byte[] aad = Arrays.copyOfRange(timestampBytes, timestampBytes.length - 16, timestampBytes.length);
        GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
        // The 128-bit tag is appended to the output; sessionKey must be 16, 24 or 32 bytes or
        // AESEngine refuses it.
        cipher.init(true, new AEADParameters(new KeyParameter(sessionKey), 128, nonce, aad));
        // On encryption getOutputSize is the payload length plus 16 tag bytes, so doFinal fills
        // the rest of this array starting at len.
        byte[] result = new byte[cipher.getOutputSize(payload.length)];
        int len = cipher.processBytes(payload, 0, payload.length, result, 0);
        try {
            cipher.doFinal(result, len);
        } catch (InvalidCipherTextException e) {
            // Wrapped so that callers deal only with the checked GeneralSecurityException that the
            // signature declares.
            throw new GeneralSecurityException(e);
        }
        return result;
    }
}
