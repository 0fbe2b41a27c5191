/*
 * Builds a signed authorization value for a request. buildAuthHeaders hashes the payload with
 * repeated SHA-256, then joins the method, the byte length, that hash, a fixed JSON content type,
 * a GMT timestamp and a path taken from the URL, separated by newlines. It hashes that string with
 * repeated SHA-512 and AES-encrypts the hex digest under the caller's key. The class holds no
 * state between calls, and each encryption draws a fresh random IV.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.auth;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AuthHeaderBuilder {

    // 1024 rounds of SHA-256, returned as a hex string
    private String hashSha256(String payload) {
        MessageDigest sha256 = null;
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] hashed = sha256.digest(payload.getBytes());
        for (int i = 0; i < 1023; i++) {
            sha256.reset();
            hashed = sha256.digest(hashed);
        }
        // The BigInteger is positive and drops leading zero bytes, so the hex string can be
        // shorter than 64 characters.
        BigInteger no = new BigInteger(1, hashed);
        return no.toString(16);

    }

    private String buildResourcePath(String realm, String url) {
        String[] tokens;
        StringTokenizer st = new StringTokenizer(url);
        tokens = new String[st.countTokens()];
        while (st.hasMoreTokens()) {
            // Every token overwrites tokens[0], so only the last whitespace-separated token of the
            // URL is kept.
            tokens[0] = st.nextToken();
        }
        return "rdm/" + realm + "/" + tokens[0].split("//")[1].split("/", 2)[1] + "/";
    }

    static byte[] randomIv() {
        byte[] iv = new byte[16];
        SecureRandom sr = newSecureRandom();
        sr.nextBytes(iv);
        return iv;
    }

    // 1024 rounds of SHA-512, returned as a hex string
    private String hashSha512(String payload) {
        MessageDigest sha512 = null;
        try {
            sha512 = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        byte[] hashed = sha512.digest(payload.getBytes());

        for (int i = 0; i < 1023; i++) {
            sha512.reset();
            hashed = sha512.digest(hashed);
        }

        BigInteger no = new BigInteger(1, hashed);
        return no.toString(16);
    }

    // AES/CBC encryption; the random IV is prepended to the ciphertext
    private String encryptPayload(String sha512Payload, String key) {
        String encrypted = null;
        try {
            byte[] iv = randomIv();
            IvParameterSpec ivspec = new IvParameterSpec(iv);

            // The key must decode to 16, 24 or 32 bytes for AES; any exception in this block is
            // printed and leaves the result null.
            SecretKeySpec secretKey = new SecretKeySpec(Codec.decode(key), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivspec);
            // A 128-character SHA-512 hex string pads to 144 bytes, so with the 16-byte IV the
            // encoded array holds 160 bytes.
            byte[] payload = cipher.doFinal(sha512Payload.getBytes());

            byte[] finalEncrypted = new byte[iv.length + payload.length];
            System.arraycopy(iv, 0, finalEncrypted, 0, iv.length);
            System.arraycopy(payload, 0, finalEncrypted, iv.length, payload.length);
            encrypted = Codec.encode(finalEncrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    static SecureRandom newSecureRandom() {
        SecureRandom randomGenerator = null;
        try {
            randomGenerator = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return randomGenerator;
    }

    public String[] buildAuthHeaders(String payload, String url, String rdmId, String authKey, String method) {
        String[] authData = new String[2];
        String dateFormat = "yyyy-MM-dd'T'HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date GMTdate = new Date(System.currentTimeMillis());
        // This is GMT time to the second; the same string is signed below and returned in
        // authData[1], so the two entries belong to one signed request.
        String gmt = sdf.format(GMTdate);

        // This counts bytes in the platform default charset, not characters, so it can differ from
        // payload.length() for non-ASCII text.
        long length = payload.getBytes().length;
        String sha256Payload = hashSha256(payload);

        String resourcePath = buildResourcePath(rdmId, url);

        String apiAuthString = method + "\n" + length + "\n" + sha256Payload + "\napplication/json; charset=utf-8\n" + gmt + "\n" + resourcePath;

        String authSha512Payload = hashSha512(apiAuthString);
        String encrypted = encryptPayload(authSha512Payload, authKey);

        /******** AUTH DATA ARRAY CONTENTS ****************/
        authData[1] = gmt;
        // Index 0 holds "auth rdm:<rdmId>:<encoded IV and ciphertext>".
        authData[0] = "auth rdm:" + rdmId + ":" + encrypted;

        return authData;

    }
}
