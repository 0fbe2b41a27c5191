/*
 * Static checks run on a capture request: whether a Demo language and the posh names are known
 * PidProto values, whether the device clock is set automatically, and whether the calling app id
 * carries a valid vendor signature. Each returns a plain result instead of throwing for rejected
 * input.
 */
package com.dralavan.rdservice.nsandroid.utils;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.dralavan.rdservice.nsandroid.ecsclient.encryption.PidProto;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * Checks on the PID options and on the calling app.
 */
public class CommonUtils {

    // The vendor's public key, the same that ManagementServerClient verifies server commands with.
    private static final String vendorPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsgtpjqLqpPVcoaaZ68e9+9mo0V0oPRghY1SSOCUx6+lWYEtvMq4bnJ53BsvTcQEmPfj67Rhssm7EpVQSBLO7v8XquDsAcEknr4iseNaeIkZFUCgmpR7iiZD4EA4vLmdqvBvAF7g3Mzd/9trqDiT+s+zJ5NSp/kHXIbig8pHIezmHppyQTshJia16N8kZnWHujfTiQAzC3PcFVMDNE8DYKrBRWdvpot/F2EUM+cw8JXld8qBJgRnl8GCQx2XUN9xBhOQcUqlLh55VXxbC0lzQOJj+6TeblD/JaAgCECsg2F/GsTPUdJ0vHrBZGnMUIwGgnrhf5oaSi+PIwef/58dAIQIDAQAB";

    /**
     * The language codes are the names of PidProto.Language, which the protobuf PID carries.
     */
    public static boolean isValidLanguage(String lang) {
        try {
            // Enum.valueOf is case-sensitive, and null throws NullPointerException, which is not
            // caught here.
            PidProto.Language.valueOf(lang);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * 0 when a name is unknown, 2 when a face is asked for, 3 when an iris is asked for, 1 when
     * every name is a finger position.
     */
    public static int getPoshStatus(List<String> poshList) {
        // Entries are checked in order and the first decisive one wins. ["LEFT_INDEX","FACE"]
        // gives 2, ["FOO","FACE"] gives 0 because FOO comes first, and an empty list gives 1. FACE
        // and iris names match in any case, but finger names must match exactly.
        for (String posh : poshList) {
            if (posh.equalsIgnoreCase("FACE")) {
                return 2;
            } else if (posh.equalsIgnoreCase("LEFT_IRIS") || posh.equalsIgnoreCase("RIGHT_IRIS")) {
                return 3;
            }
            try {
                PidProto.FingerType.valueOf(posh);
            } catch (IllegalArgumentException e) {
                return 0;
            }
        }
        return 1;
    }

    public static boolean isAutoTimeEnabled(Context context) {
        // A missing setting defaults to 0 and so counts as manual time.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
    }

    /**
     * True when signature is the vendor's SHA256withRSA signature of the calling app's id.
     */
    public static boolean verifySignature(byte[] signature, String basAppId) {
        try {
            // The key is parsed again on every call.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(vendorPublicKey, Base64.NO_WRAP)));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(basAppId.getBytes("UTF-8"));
            return verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }
}
