/*
 * Manages an RSA signing key and its certificate in one of two stores. When
 * DeviceUtils.isOldAndroid() is true it uses a native keystore reached through NativeApi, and
 * otherwise it uses the AndroidKeyStore provider. Registration checks, signing and certificate
 * reads start from an alias obtained from DeviceInfoProvider. That alias is looked up in DeviceDb,
 * whose second field names the key entry and whose first field is text the certificate subject
 * must contain. isRegistered applies that check, and sign and getCertificate call it before doing
 * their work. The alias and deviceId fields are shared state that several methods overwrite, so
 * results depend on which method ran last.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.device;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.dralavan.rdservice.ecsclient.cryptoservice.NativeApi;
import com.dralavan.rdservice.nsandroid.util.AppUtils;
import com.dralavan.rdservice.nsandroid.ecsclient.sensor.model.CaptureError;
import com.dralavan.rdservice.nsandroid.ecsclient.sensor.DeviceInfoProvider;
import com.dralavan.rdservice.nsandroid.ecsclient.sensor.SensorEventListener;
import com.dralavan.rdservice.nsandroid.ecsclient.settings.DeviceUtils;
import com.dralavan.rdservice.nsandroid.ecsclient.settings.SessionPreferences;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class KeyStoreManager {

    /**
     * Single shared instance; only the first getInstance call sets it up.
     */
    private static KeyStoreManager instance;
    /**
     * Provider name of the Android system key store, passed to every KeyStore and KeyPairGenerator
     * lookup here.
     */
    private final String keyStoreType = "AndroidKeyStore";
    private InstanceHolder deviceHolder;
    /**
     * Created only when isOldAndroid() held at the first getInstance call, and every native-path
     * branch calls through it.
     */
    private NativeApi nativeApi;
    /**
     * Alias from the latest fetchAlias or loadKeyPairWithAlias call, or null when fetching failed.
     * It serves as the DeviceDb token for both the key entry name and the subject tag.
     */
    private String alias = null;
    /**
     * Device id cached by the old-Android branches; sign reads the value that isRegistered stores
     * just before it.
     */
    private String deviceId = null;
    /**
     * Receives COMMUNICATION_ERROR when fetching the alias fails, and is passed on to
     * DeviceInfoProvider.getAlias.
     */
    private SensorEventListener listener;

    private KeyStoreManager() {

    }

    /**
     * Returns the singleton, creating it on the first call only, so the listener and activity
     * given to later calls are ignored. Construction also fetches the alias once, so the listener
     * may receive an error during this call.
     */
    public static final synchronized KeyStoreManager getInstance(final SensorEventListener listener, Activity activity) {
        if (instance == null) {
            instance = new KeyStoreManager();
            instance.listener = listener;
            instance.deviceHolder = InstanceHolder.getInstance(activity);
            if (DeviceUtils.isOldAndroid())
                instance.nativeApi = new NativeApi();
            instance.initialize(activity);
        }
        return instance;
    }

    private void initialize(Activity activity) {
        fetchAlias(activity);
    }

    /**
     * Signs with SHA256withRSA using the entry named by DeviceDb's second field for the current
     * alias. It returns null when that entry is missing or a caught exception occurs.
     */
    private byte[] signWithModernKey(byte[] data, Context context) {

        try {
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(null);
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(DeviceDb.getSecondField(context, alias), null);

            if (privateKeyEntry != null) {
                Signature signature = Signature.getInstance("SHA256withRSA");

                signature.initSign(privateKeyEntry.getPrivateKey());

                signature.update(data);
                return signature.sign();
            }
        } catch (IOException | NoSuchAlgorithmException | InvalidKeyException | SignatureException | CertificateException | UnrecoverableEntryException | KeyStoreException e) {
            e.getCause();
        }
        return null;
    }

    /**
     * Runs the same steps as signWithModernKey; sign picks this one on API 18 to 22.
     */
    private byte[] signWithLegacyKey(byte[] data, Context context) {

        try {
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(null);
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(DeviceDb.getSecondField(context, alias), null);

            if (privateKeyEntry != null) {
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initSign(privateKeyEntry.getPrivateKey());
                signature.update(data);
                return signature.sign();
            }
        } catch (IOException | NoSuchAlgorithmException | InvalidKeyException | SignatureException | CertificateException | UnrecoverableEntryException | KeyStoreException e) {
            e.getCause();

        }
        return null;
    }

    /**
     * Generates a 2048-bit RSA pair inside AndroidKeyStore under the alias argument, with a
     * certificate valid from now for one day (1*24*60*60*1000 = 86,400,000 ms). It returns null
     * below API 18 or when generation fails.
     */
    private KeyPair createKeyPair(Context context, String alias) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, keyStoreType);
                KeyGenParameterSpec parameterSpec = null;
                // Limits the key to signing with SHA-256 digests and PKCS#1 padding, matching the
                // SHA256withRSA signatures made elsewhere in this class.
                parameterSpec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN).setDigests(KeyProperties.DIGEST_SHA256)
                        .setKeySize(2048)
                        .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                        .setCertificateSerialNumber(BigInteger.valueOf(1337))
                        .setCertificateNotBefore(new Date(System.currentTimeMillis()))
                        .setCertificateNotAfter(new Date(System.currentTimeMillis() + 1 * 24 * 60 * 60 * 1000))
                        .build();

                kpg.initialize(parameterSpec);
                return kpg.generateKeyPair();
            } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
                e.getCause();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //below Android M the key pair is created through the KeyPairGeneratorSpec Builder
            try {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", keyStoreType);
                KeyPairGeneratorSpec.Builder keyPairGeneratorSpec = new KeyPairGeneratorSpec.Builder(context);
                keyPairGeneratorSpec.setAlias(alias)
                        .setSubject(new X500Principal("CN=rd_device"))
                        .setSerialNumber(BigInteger.valueOf(1337))
                        .setStartDate(new Date(System.currentTimeMillis()))
                        .setEndDate(new Date(System.currentTimeMillis() + 1 * 24 * 60 * 60 * 1000));
                // setKeySize exists only from API 19, so on API 18 the provider picks the size.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    keyPairGeneratorSpec.setKeySize(2048);
                }
                kpg.initialize(keyPairGeneratorSpec.build());
                return kpg.generateKeyPair();
            } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
                return null;
            }
        }
        return null;
    }

    //fetch the device alias
    private void fetchAlias(Context mContext) {
        try {
            // Cleared first so that a failing lookup leaves alias null rather than the previous
            // value, and callers test for null before using it.
            alias = null;
            alias = DeviceInfoProvider.getInstance().getAlias(listener, mContext);
        } catch (Exception e) {
            // A failure is reported to the listener instead of being thrown.
            listener.onError(CaptureError.COMMUNICATION_ERROR);
        }
    }

    //read the certificate stored under the alias
    private X509Certificate loadCertificate(Context context, String alias) {
        // Looks up the entry by the alias argument, not the alias field. It returns that entry's
        // certificate, or null when the entry, the certificate or the key store is unavailable.
        try {
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(null);
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
            if (privateKeyEntry != null) {
                Certificate certificate = privateKeyEntry.getCertificate();
                if (certificate != null) {
                    return (X509Certificate) certificate;
                }
            }

        } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException | UnrecoverableEntryException e) {
            e.getCause();
        }

        return null;
    }


    /**
     * Pairs the public key from the entry's certificate with its private key, and returns null
     * when either is absent or loading fails.
     */
    public KeyPair loadKeyPair(Context context, String alias) {
        try {
            //Load Key Pair from Android Keystore
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(null);

            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
            if (privateKeyEntry != null) {
                Certificate certificate = privateKeyEntry.getCertificate();
                if (certificate != null) {
                    return new KeyPair(certificate.getPublicKey(), privateKeyEntry.getPrivateKey());

                }
            }

        } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableEntryException e) {
            e.getCause();
        }

        return null;

    }

    /**
     * Refreshes the alias field, then generates a new pair under deviceTokenId. A failure is
     * reported through errorListener as well as by the null result.
     */
    public KeyPair registerDevice(Context context, String deviceTokenId, final ErrorListener errorListener) {
        KeyPair keyPair = null;
        fetchAlias(context);
        keyPair = createKeyPair(context, deviceTokenId);
        if (keyPair == null) {
            errorListener.onErrorMessage("Error in Registration");
            return null;
        }
        return keyPair;
    }

    /**
     * Works like registerDevice but skips the alias refresh. The new key is created under
     * newDeviceTokenId, and no earlier entry is deleted here.
     */
    public KeyPair rotateKeyPair(Context context, String newDeviceTokenId, final ErrorListener errorListener) {
        KeyPair keyPair = null;
        keyPair = createKeyPair(context, newDeviceTokenId);
        if (keyPair == null) {
            errorListener.onErrorMessage("Error in Rotation");
            return null;
        }
        return keyPair;
    }


    //load key pair with specific alias.
    public KeyPair loadKeyPairWithAlias(String rotation, String alias) {
        // Loads the pair stored under the rotation entry name. The alias argument only gates the
        // lookup and is never used as the entry name.
        KeyPair keyPair;
        try {
            // The field keeps this value even when the lookup fails, until the next fetchAlias
            // overwrites it.
            this.alias = alias;
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(null);
            if (this.alias != null) {
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(rotation, null);
                if (privateKeyEntry != null) {
                    Certificate certificate = privateKeyEntry.getCertificate();
                    if (certificate != null) {
                        keyPair = new KeyPair(certificate.getPublicKey(), privateKeyEntry.getPrivateKey());
                        return keyPair;
                    }
                }
            }

        } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableEntryException e) {
            e.getCause();
        }
        return null;
    }

    /**
     * Reads certificate bytes from the native keystore, decodes them as unwrapped Base64 and
     * parses them as X.509, returning null when parsing fails. It relies on nativeApi, which
     * exists only when isOldAndroid() held at construction.
     */
    public X509Certificate fetchCertificate(String device_serial_no, String tokenid, String keystore_path) {

        byte[] x509;
        x509 = nativeApi.getCertificate(keystore_path, device_serial_no, tokenid);

        X509Certificate certificate;

        try {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decode(x509, Base64.NO_WRAP)));
        } catch (CertificateException e) {
            e.getCause();
            return null;
        }
        return certificate;
    }

    /**
     * A device counts as registered when a certificate exists for the current alias and its
     * subject DN contains the DeviceDb first field. The check is a substring test: with subject
     * CN=ABC123,O=Org, the tag ABC123 passes and so does ABC1.
     */
    public boolean isRegistered(Context context) {
        try {
            fetchAlias(context);

            if (alias == null) return false;

            if (DeviceUtils.isOldAndroid()) {
                // Stored in the field because sign reads deviceId right after calling this method.
                deviceId = AppUtils.getDeviceId(context);
                byte[] x509;
                x509 = nativeApi.getCertificate(DeviceDb.getSecondField(context, alias), alias, deviceId);
                X509Certificate certificate;
                certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decode(x509, Base64.NO_WRAP)));

                if (certificate != null) {
                    String tag = DeviceDb.getFirstField(context, alias);
                    if (tag != null && certificate.getSubjectX500Principal().getName().contains(tag))
                        return true;
                }

            } else {
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null);
                // On this path the entry is found by the DeviceDb second field for the alias.
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(DeviceDb.getSecondField(context, alias), null);
                if (privateKeyEntry != null) {
                    Certificate certificate = privateKeyEntry.getCertificate();
                    if (certificate != null) {
                        String tag = DeviceDb.getFirstField(context, alias);
                        if (tag != null && ((X509Certificate) certificate).getSubjectX500Principal().getName().contains(tag))
                            return true;
                    }
                }

            }

        } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException | UnrecoverableEntryException e) {
            e.getCause();
        }
        return false;
    }


    /**
     * Stores the certificate for the alias if its subject contains the given id string.
     */
    public boolean importCertificate(Context context, String tokenid, String x509, Certificate certificate, String idString, String alias) {
        // On old Android, the Base64 string is parsed, and if its subject contains idString it is
        // rewrapped as PEM and handed to the native keystore, where 0 means success. Otherwise the
        // certificate argument is checked instead. When an entry exists under alias, that
        // certificate becomes the entry's only certificate and the private key is kept.
        try {

            if (DeviceUtils.isOldAndroid()) {
                deviceId = AppUtils.getDeviceId(context);
                X509Certificate signedCertificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decode(x509.getBytes(), Base64.NO_WRAP)));

                if (signedCertificate.getSubjectX500Principal().getName().contains(idString)) {
                    // Re-encoding with Base64.DEFAULT wraps lines at 76 characters and ends with a
                    // newline, which puts the END marker on its own line.
                    x509 = "-----BEGIN CERTIFICATE-----\n"
                            + Base64.encodeToString(Base64.decode(x509, Base64.DEFAULT), Base64.DEFAULT)
                            + "-----END CERTIFICATE-----";

                    int response = nativeApi.updateKeystore(alias, tokenid, deviceId, x509.getBytes());

                    if (response == 0) {
                        return true;
                    }
                }
            } else {
                if (((X509Certificate) certificate).getSubjectX500Principal().getName().contains(idString)) {
                    KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                    keyStore.load(null);
                    KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
                    if (privateKeyEntry != null) {
                        // The private key is reloaded so that setKeyEntry can write it back paired
                        // with the new certificate.
                        PrivateKey privateKey = loadKeyPair(context, alias).getPrivate();
                        keyStore.setKeyEntry(alias, privateKey, null, new Certificate[]{certificate});
                        // Reading the certificate back and comparing it confirms the store holds
                        // the new certificate before success is reported.
                        X509Certificate storedCertificate = loadCertificate(context, alias);
                        if (storedCertificate.equals(certificate)) {
                            return true;
                        }
                    }
                }

            }


        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException | UnrecoverableEntryException e) {
            e.getCause();
        }
        return false;
    }

    /**
     * Returns false for a null or empty alias. The native path succeeds on result 0. The key-store
     * path deletes only an existing entry and succeeds when the alias is gone afterwards. A
     * NullPointerException is caught along with the key-store exceptions and also yields false.
     */
    public boolean deleteKey(String privateKeyAlias) {
        if (privateKeyAlias != null && !privateKeyAlias.isEmpty()) {
            try {
                if (DeviceUtils.isOldAndroid()) {
                    int response = nativeApi.deleteKeystore(privateKeyAlias);
                    if (response == 0) {
                        return true;
                    }
                } else {
                    KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                    keyStore.load(null);
                    KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(privateKeyAlias, null);
                    if (privateKeyEntry != null) {
                        keyStore.deleteEntry(privateKeyAlias);
                        return !keyStore.containsAlias(privateKeyAlias);
                    }
                }

            } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException | UnrecoverableEntryException | NullPointerException e) {
                e.getCause();
            }
        }
        return false;
    }

    /**
     * Asks the native layer to generate a keystore at keystore_path. A nonzero result is reported
     * as a registration error and returns false.
     */
    public boolean createKeystore(final String tokenid, final String keystore_path, final String device_serial_no, final ErrorListener errorListener) {
        boolean response;
        response = nativeApi.generateKeystore(keystore_path, tokenid, device_serial_no) == 0;// 0 means success
        if (!response) {
            errorListener.onErrorMessage("Error in Registration");
            return false;
        }
        return true;
    }

    /**
     * Behaves the same as createKeystore.
     */
    public boolean createKeystoreAlt(final String tokenid, final String keystore_path, final String device_serial_no, final ErrorListener errorListener) {
        boolean response;
        response = nativeApi.generateKeystore(keystore_path, tokenid, device_serial_no) == 0;// 0 means success
        if (!response) {
            errorListener.onErrorMessage("Error in Registration");
            return false;
        }

        return true;
    }

    /**
     * On old Android this signs through the native keystore and ignores keyPair. Otherwise
     * keyPair's private key signs with SHA256withRSA. A caught exception leaves the result null.
     */
    public byte[] signData(final String keystore_path, final String tokenid, final String deviceId, final byte[] content, KeyPair keyPair) {
        byte[] signedData = null;

        try {
            if (DeviceUtils.isOldAndroid()) {
                signedData = nativeApi.signData(tokenid, deviceId, keystore_path, content);
            } else {
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initSign(keyPair.getPrivate());
                signature.update(content);
                signedData = signature.sign();
            }
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            e.getCause();
        }

        return signedData;
    }

    /**
     * Signs data with the registered key, returning null when no alias can be fetched or the SDK
     * is below API 18. An unregistered device raises SecurityException, which is unchecked and
     * propagates to the caller.
     */
    public final byte[] sign(byte[] data, Context context) {
        fetchAlias(context);
        if (alias != null) {
            // isRegistered refetches the alias and, on old Android, refreshes the deviceId used
            // just below, so it has to run first.
            if (isRegistered(context)) {
                if (DeviceUtils.isOldAndroid()) {
                    try {
                        byte[] x509;
                        x509 = nativeApi.getCertificate(DeviceDb.getSecondField(context, alias), alias, deviceId);
                        // The certificate is parsed only to confirm that one exists before native
                        // signing.
                        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decode(x509, Base64.NO_WRAP)));
                        if (certificate != null) {
                            return nativeApi.signData(DeviceDb.getSecondField(context, alias), alias, deviceId, data);
                        }
                    } catch (CertificateException e) {
                        e.getCause();
                    }
                } else {
                    X509Certificate certificate = loadCertificate(context, DeviceDb.getSecondField(context, alias));
                    if (certificate != null) {
                        // Both helpers run the same signing steps; the split follows the API
                        // levels that createKeyPair uses.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            return signWithModernKey(data, context);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            return signWithLegacyKey(data, context);
                        }
                    }
                }
            } else {
                throw new SecurityException("Device not registered");
            }
        }

        return null;
    }

    /**
     * On old Android, this deletes the native keystore for each serial in SessionPreferences that
     * has a non-empty DeviceDb key field, ignoring the result codes. Otherwise it deletes every
     * entry in this app's AndroidKeyStore, not only entries made here. DeviceDb records are left
     * in place.
     */
    public void clearAllKeys(Context context) {

        try {
            if (DeviceUtils.isOldAndroid()) {
                SessionPreferences sessionPreferences = new SessionPreferences(context);
                Set<String> deviceSerialNumbers = sessionPreferences.getAllDeviceSerialNumbers();
                if (deviceSerialNumbers != null && deviceSerialNumbers.size() > 0) {
                    for (String x : deviceSerialNumbers) {
                        String tag = DeviceDb.getSecondField(context, x);
                        if (tag != null && !tag.isEmpty())
                            nativeApi.deleteKeystore(tag);
                    }
                }
            } else {
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);

                keyStore.load(null);

                Enumeration<String> enumeration = keyStore.aliases();

                // The aliases are copied into a list first, so entries can be deleted while
                // iterating without touching the store's own enumeration.
                Enumeration<String> aliases = Collections.enumeration(Collections.list(enumeration));

                while (aliases.hasMoreElements()) {
                    String entryAlias = aliases.nextElement();

                    if (keyStore.containsAlias(entryAlias)) {
                        keyStore.deleteEntry(entryAlias);
                    }
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException e) {
            e.getCause();
        }
    }

    /**
     * Uses AndroidKeyStore on every Android version. It deletes each entry whose alias contains
     * currentSerial, but only when DeviceDb has no record for currentSerial.
     */
    public void removeStaleKeys(Context context, String currentSerial) {
        try {
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(null);

            Enumeration<String> enumeration = keyStore.aliases();

            Enumeration<String> aliases = Collections.enumeration(Collections.list(enumeration));

            while (aliases.hasMoreElements()) {
                String entryAlias = aliases.nextElement();
                // This is a substring match: with currentSerial S1, the aliases S1_a and S12 both
                // match. The DeviceDb check depends only on currentSerial, so either all matching
                // entries are deleted or none are.
                if (entryAlias.contains(currentSerial)) {
                    String keyAlias = DeviceDb.getSecondField(context, currentSerial);
                    if (keyAlias == null) {
                        deleteKey(entryAlias);
                    }
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException e) {
            e.getCause();
        }
    }


    /**
     * Returns the registered certificate, or null when the alias is missing, registration fails or
     * loading throws. Because isRegistered refetches the alias, fetchAlias runs twice per call.
     */
    public X509Certificate getCertificate(Context context) {
        fetchAlias(context);
        if (alias != null) {
            if (isRegistered(context)) {
                try {
                    if (DeviceUtils.isOldAndroid()) {
                        deviceId = AppUtils.getDeviceId(context);
                        byte[] x509;
                        x509 = nativeApi.getCertificate(DeviceDb.getSecondField(context, alias), alias, deviceId);
                        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decode(x509, Base64.NO_WRAP)));
                    } else {
                        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                        keyStore.load(null);
                        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(DeviceDb.getSecondField(context, alias), null);

                        if (privateKeyEntry != null) {
                            Certificate certificate = privateKeyEntry.getCertificate();
                            if (certificate != null) {
                                return ((X509Certificate) certificate);
                            }
                        }
                    }
                } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException | UnrecoverableEntryException e) {
                    e.getCause();
                }
            }
        }

        return null;
    }

    /**
     * Checks the certificate for tokenid against the current time. tokenid serves as the DeviceDb
     * token and, on old Android, also as the native alias. A certificate from createKeyPair made
     * at time T fails this check from T plus 24 hours.
     */
    public boolean isCertificateValid(Context context, String tokenid) {
        X509Certificate certificate;

        try {
            if (DeviceUtils.isOldAndroid()) {
                deviceId = AppUtils.getDeviceId(context);
                byte[] x509;
                x509 = nativeApi.getCertificate(DeviceDb.getSecondField(context, tokenid), tokenid, deviceId);
                certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decode(x509, Base64.NO_WRAP)));
                if (certificate != null) {
                    // checkValidity throws when the current time is outside the certificate's
                    // window. Those two exceptions are caught before their parent
                    // CertificateException, as Java requires, and every failure returns false.
                    certificate.checkValidity(new Date(System.currentTimeMillis()));
                    return true;
                }
            } else {
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null);
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(DeviceDb.getSecondField(context, tokenid), null);
                if (privateKeyEntry != null) {
                    Certificate mCertificate = privateKeyEntry.getCertificate();
                    if (mCertificate != null) {
                        certificate = (X509Certificate) mCertificate;
                        certificate.checkValidity(new Date(System.currentTimeMillis()));
                        return true;
                    }
                }
            }

        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            return false;

        } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException | UnrecoverableEntryException e) {
            return false;
        }
        return false;
    }
}
