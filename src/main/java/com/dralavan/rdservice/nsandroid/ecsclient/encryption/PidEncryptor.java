/*
 * Encrypts PID bytes for sending. A new AES-256 session key encrypts both the data and a SHA-256
 * hash of it through PidCipherStream, and the session key itself is encrypted with the supplied
 * public key. The results are Base64-encoded into an EncryptedPidData. Each call to encrypt makes
 * its own session key, so nothing is shared between calls.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.encryption;

import android.util.Base64;

import com.dralavan.rdservice.nsandroid.ecsclient.device.PidCipherStream;
import com.dralavan.rdservice.nsandroid.ecsclient.pid.EncryptedPidData;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class PidEncryptor {

    private byte[] generateAesKey() {
        byte[] rawKeyData = null;
        try {
            // This asks for the "BC" provider by name; if that provider is not installed, the
            // exception is printed and null is returned.
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "BC");
            keyGenerator.init(256);
            SecretKey secretKey = keyGenerator.generateKey();
            rawKeyData = secretKey.getEncoded();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }
        return rawKeyData;
    }


    private byte[] sha256(byte[] plainData) {
        MessageDigest md = null;
        byte[] digest = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
            md.update(plainData);
            digest = md.digest();
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            if (e != null) {
                System.out.println("Exception at the time of hashing." + e.getMessage() + ":" + e.getClass().getSimpleName());
                e.printStackTrace();
            }
        }
        // The digest stays null when hashing fails.
        return digest;
    }

    public EncryptedPidData encrypt(byte[] plainPid, InputStream publicKey, String timeStamp) {
        byte[] wrappedKey;
        EncryptedPidData encryptedPidData = null;
        try {
            PidCipherStream pcs = new PidCipherStream(publicKey);
            byte[] aesKey = generateAesKey();

            // The same aesKey is passed to both encryption calls below, so one session key covers
            // both the data and the hash.
            wrappedKey = pcs.encryptSessionKey(aesKey);
            KeyBundle keyBundle = KeyBundle.fromBytes(wrappedKey);

            byte[] encryptedXML = pcs.encryptData(aesKey, plainPid, timeStamp);
            // The hash is taken over the plain PID bytes, not over the ciphertext.
            byte[] encryptedHmac = pcs.encryptHash(aesKey, sha256(plainPid), timeStamp);
            String keyIdentifier = pcs.getCertificateIdentifier();

            encryptedPidData = new EncryptedPidData();
            // Base64.DEFAULT inserts line breaks every 76 characters and ends with a newline,
            // while the wrapped key below uses NO_WRAP and comes out as one line.
            String encDataBase64 = Base64.encodeToString(encryptedXML, Base64.DEFAULT);
            encryptedPidData.setEncryptedData(encDataBase64);
            String enHmacBase64 = Base64.encodeToString(encryptedHmac, Base64.DEFAULT);
            encryptedPidData.setHmacValue(enHmacBase64);
            encryptedPidData.setKeyIdentifier(keyIdentifier);
            // keyBundle is unselected, so getKey returns the wrappedKey array itself.
            String wrappedKeyBase64 = Base64.encodeToString(keyBundle.getKey(), Base64.NO_WRAP);
            encryptedPidData.setWrappedKey(wrappedKeyBase64);
            encryptedPidData.setCertificateId(timeStamp); //We set the timestamp to the certificateId


        } catch (IOException e) {
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        // The result is null after an IOException or GeneralSecurityException, because the object
        // is created only after every cryptographic step has finished.
        return encryptedPidData;
    }


}
