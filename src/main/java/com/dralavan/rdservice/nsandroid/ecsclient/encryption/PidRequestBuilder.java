/*
 * Builds an authentication PID payload, either as XML (format "0") or as a protobuf PidMessage
 * (format "1"), encrypts it with PidEncryptor and attaches device details to the result. Each
 * public entry point first writes shared instance state: a fresh timestamp, and for finger
 * requests the device serial and a session key looked up in DeviceDb. The private builders then
 * read that state back. Finger builders hash each FMR template, append the timestamp and session
 * key, sign that block through KeyStoreManager, and add a device-level signature from
 * computeSignature. The same timestamp then goes to encrypt, so the payload and the encryption
 * share one time value. Failures become result codes such as "DNC", "DNR", "1003" and "999" rather
 * than exceptions, except where the finger methods let runtime exceptions through.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.encryption;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.dralavan.rdservice.nsandroid.ecsclient.device.DeviceDb;
import com.dralavan.rdservice.nsandroid.ecsclient.device.KeyStoreManager;
import com.dralavan.rdservice.nsandroid.ecsclient.pid.BioData;
import com.dralavan.rdservice.nsandroid.ecsclient.pid.BiosData;
import com.dralavan.rdservice.nsandroid.ecsclient.pid.DeviceDetails;
import com.dralavan.rdservice.nsandroid.ecsclient.pid.EncryptedPidData;
import com.dralavan.rdservice.nsandroid.ecsclient.pid.OtpData;
import com.dralavan.rdservice.nsandroid.ecsclient.pid.PidDocument;
import com.dralavan.rdservice.nsandroid.ecsclient.settings.SessionPreferences;
import com.dralavan.rdservice.nsandroid.models.PaDemoOptionInfo;
import com.dralavan.rdservice.nsandroid.models.PfaDemoOptionInfo;
import com.dralavan.rdservice.nsandroid.models.PiDemoOptionInfo;
import com.dralavan.rdservice.nsandroid.models.PidDemoOptionInfo;
import com.dralavan.rdservice.nsandroid.models.PidOptions;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * The entry points write the fields below and the builders read them back, so two requests running
 * at once on one instance would mix their timestamps, serials and session keys.
 */
public class PidRequestBuilder {
    /**
     * Stays "" until an entry point calls currentTimestamp. It is read by every builder, folded
     * into each finger signing block, and passed to encrypt.
     */
    private String timestamp = "";
    /**
     * Loaded from DeviceDb for the current serial. It is part of each per-finger signing block and
     * of the computeSignature message, so it must be set before either runs.
     */
    private String sessionKey = "";
    /**
     * Overwritten on every pass of a finger loop, so after a build it holds only the signature of
     * the last finger visited.
     */
    private String encodedCipher;
    /**
     * Hashed inside computeSignature. An empty value makes the finger entry points stop with "DNC"
     * before any lookup.
     */
    private String deviceSerial = "";
    /**
     * Supplies dpId, rdsIf, rdsVer and mi to both the signature message and DeviceDetails, in the
     * same order.
     */
    private SessionPreferences deviceInfo;
    /**
     * Handed unchanged to each encrypt call made by this instance.
     */
    private InputStream certStream;
    private Activity activity;
    /**
     * Used with String.matches, which needs the whole key to match. "7" and "10" count as digits,
     * but "LEFT_7" does not.
     */
    String digitsPattern = "\\d+";

    /**
     * SessionPreferences is created once here from the activity and then reused for every request.
     */
    public PidRequestBuilder(final Activity activity, InputStream certStream) {
        this.activity = activity;
        this.certStream = certStream;
        deviceInfo = new SessionPreferences(activity);
    }

    /**
     * Builds a protobuf PID with no biometric data. Any exception, including an unknown enum name,
     * makes it return null, which createPidData and createPidDataV2 report as "1003".
     */
    private PidProto.PidMessage buildDemoRequest(OtpData otpdata,  PidDemoOptionInfo pidDemoOption,String wadh) {
        PidProto.PidMessage pidProto;
        PidProto.PidMessage.Builder builder = PidProto.PidMessage.newBuilder();
        try {
            // Stays null without an OTP, so the otp field is simply not set on the message.
            PidProto.OtpMessage.Builder otpMessageBuilder = null;
            if (null != otpdata) {
                otpMessageBuilder = PidProto.OtpMessage.newBuilder();
                otpMessageBuilder.setOtp(otpdata.getOtp());
            }
            PidProto.DemoOptionsMessage.Builder demoOptions = null;
            // The demo block is created only when at least one of the address, identity or
            // full-address sections is present. A language alone with no section produces no demo
            // options.
            if (pidDemoOption != null && (pidDemoOption.getPaDemoOptionInfo() != null || pidDemoOption.getPfaDemoOptionInfo() != null || pidDemoOption.getPiDemoOptionInfo() != null)) {
                demoOptions = PidProto.DemoOptionsMessage.newBuilder();
                if(pidDemoOption.getLang()!=null){
                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // constant (case counts), and the outer catch turns that into a null result.
                    demoOptions.setLang(PidProto.Language.valueOf(pidDemoOption.getLang()));
                }
                PaDemoOptionInfo paDemoOptionInfo;
                PidProto.AddressDemo.Builder addressDemo = null;
                if (pidDemoOption.getPaDemoOptionInfo() != null) {
                    paDemoOptionInfo = pidDemoOption.getPaDemoOptionInfo();
                    addressDemo = PidProto.AddressDemo.newBuilder();
                    if(paDemoOptionInfo.getCo()!=null){
                        addressDemo.setCo(paDemoOptionInfo.getCo());
                    }
                    if(paDemoOptionInfo.getCountry()!=null){
                        addressDemo.setCountry(paDemoOptionInfo.getCountry());
                    }
                    if(paDemoOptionInfo.getDist()!=null){
                        addressDemo.setDist(paDemoOptionInfo.getDist());
                    }
                    if(paDemoOptionInfo.getHouse()!=null){
                        addressDemo.setHouse(paDemoOptionInfo.getHouse());
                    }
                    if(paDemoOptionInfo.getLm()!=null){
                        addressDemo.setLm(paDemoOptionInfo.getLm());
                    }
                    if(paDemoOptionInfo.getLoc()!=null){
                        addressDemo.setLoc(paDemoOptionInfo.getLoc());
                    }
                    if(paDemoOptionInfo.getMs()!=null){
                        // Same valueOf rule as the language: a match strategy name that is not a
                        // constant fails the whole build.
                        addressDemo.setMs(PidProto.MatchStrategy.valueOf(paDemoOptionInfo.getMs()));
                    }
                    if(paDemoOptionInfo.getPc()!=null){
                        addressDemo.setPc(paDemoOptionInfo.getPc());
                    }
                    if(paDemoOptionInfo.getPo()!=null){
                        addressDemo.setPo(paDemoOptionInfo.getPo());
                    }
                    if(paDemoOptionInfo.getState()!=null){
                        addressDemo.setState(paDemoOptionInfo.getState());
                    }
                    if(paDemoOptionInfo.getStreet()!=null){
                        addressDemo.setStreet(paDemoOptionInfo.getStreet());
                    }
                    if(paDemoOptionInfo.getSubdist()!=null){
                        addressDemo.setSubdist(paDemoOptionInfo.getSubdist());
                    }
                    if(paDemoOptionInfo.getVtc()!=null){
                        addressDemo.setVtc(paDemoOptionInfo.getVtc());
                    }

                }
                // The address section is attached only when the caller supplied one.
                if(addressDemo!=null){
                    demoOptions.setAddress(addressDemo);
                }
                PidProto.PiDemo.Builder pi = null;

                PiDemoOptionInfo piDemoOptionInfo = null;
                if (pidDemoOption.getPiDemoOptionInfo() != null) {
                    piDemoOptionInfo = pidDemoOption.getPiDemoOptionInfo();
                    pi = PidProto.PiDemo.newBuilder();
                    if(piDemoOptionInfo.getMs()!=null){
                        pi.setMs(PidProto.MatchStrategy.valueOf(piDemoOptionInfo.getMs()));
                    }
                    try {
                        // parseInt throws NumberFormatException for null, empty or non-numeric
                        // text, and the empty catch leaves the field unset. For example "25" sets
                        // 25, while null, "" or " 25" set nothing.
                        pi.setAge(Integer.parseInt(piDemoOptionInfo.getAge()));
                    }
                    catch (NumberFormatException exp){
                    }
                    if(piDemoOptionInfo.getDob()!=null){
                        // The date of birth goes in as bytes from getBytes(), which uses the
                        // platform default charset.
                        pi.setDob(ByteString.copyFrom(piDemoOptionInfo.getDob().getBytes()));
                    }
                    if(piDemoOptionInfo.getEmail()!=null){
                        pi.setEmail(piDemoOptionInfo.getEmail());
                    }
                    if(piDemoOptionInfo.getGender()!=null){
                        // Gender uses the same valueOf rule, so an unknown gender name fails the
                        // whole build.
                        pi.setGender(PidProto.PiDemo.Gender.valueOf(piDemoOptionInfo.getGender()));
                    }
                    try {
                        // Same silent-skip parse rule as age.
                        pi.setLmv(Integer.parseInt(piDemoOptionInfo.getLmv()));
                    }
                    catch (NumberFormatException exp){
                    }
                    if(piDemoOptionInfo.getLname()!=null){
                        pi.setLname(piDemoOptionInfo.getLname());
                    }
                    try {
                        // Same silent-skip parse rule as age.
                        pi.setMv(Integer.parseInt(piDemoOptionInfo.getMv()));
                    }
                    catch (NumberFormatException exp){
                    }
                    if(piDemoOptionInfo.getName()!=null){
                        pi.setName(piDemoOptionInfo.getName());
                    }
                    if(piDemoOptionInfo.getPhone()!=null){
                        pi.setPhone(piDemoOptionInfo.getPhone());
                    }
                }

                // The identity section is attached only when the caller supplied one.
                if(pi!=null){
                    demoOptions.setPi(pi);
                }

                PidProto.PfaDemo.Builder pfa = null;
                PfaDemoOptionInfo pfaDemoOptionInfo;
                if (pidDemoOption.getPfaDemoOptionInfo() != null) {
                    pfaDemoOptionInfo = pidDemoOption.getPfaDemoOptionInfo();
                    pfa = PidProto.PfaDemo.newBuilder();
                    try {
                        // The full-address match values follow the same rule: a missing or
                        // non-numeric value is left unset rather than failing.
                        pfa.setMv(Integer.parseInt(pfaDemoOptionInfo.getMv()));
                    }
                    catch (NumberFormatException exp){
                    }
                    try {
                        pfa.setLmv(Integer.parseInt(pfaDemoOptionInfo.getLmv()));
                    }
                    catch (NumberFormatException exp){
                    }
                    if(pfaDemoOptionInfo.getAv()!=null){
                        pfa.setAv(pfaDemoOptionInfo.getAv());
                    }
                    if(pfaDemoOptionInfo.getLav()!=null){
                        pfa.setLav(pfaDemoOptionInfo.getLav());
                    }
                    if(pfaDemoOptionInfo.getMs()!=null){
                        // An unknown match strategy here also fails the whole build.
                        pfa.setMs(PidProto.MatchStrategy.valueOf(pfaDemoOptionInfo.getMs()));
                    }
                }
                // The full-address section is attached only when the caller supplied one.
                if(pfa!=null){
                    demoOptions.setPfa(pfa);
                }
            }
            // Reads the field set by the caller, so a caller that skipped currentTimestamp would
            // send "".
            builder.setTimestamp(this.timestamp);
            // Same version string as the XML documents built below.
            builder.setVersion("2.0");
            // A null and an empty wadh are both omitted from the message.
            if (null != wadh && !wadh.isEmpty()) {
                builder.setWadh(wadh);
            }
            if (null != otpMessageBuilder) {
                builder.setOtp(otpMessageBuilder);
            }
            if (null != demoOptions) {
                builder.setDemoOptions(demoOptions);
            }
            // build() runs inside the try, so a failure here also yields null.
            pidProto = builder.build();
        }
        catch(Exception exp){
            // Returning null is the only failure signal; the stack trace is printed but nothing is
            // thrown.
            pidProto = null;
            exp.printStackTrace();
        }
            return pidProto;

    }

    /**
     * Builds a protobuf PID with one BioMessage per map entry, plus a data signature. Unlike
     * buildDemoRequest, it creates the demo block whenever pidDemoOption is non-null, so
     * createFingerPid passes null when no section is present.
     */
    private PidProto.PidMessage buildFingerRequest(HashMap<String, byte[]> fingerMap, KeyStoreManager keyStoreManager, PidDemoOptionInfo pidDemoOption, OtpData otpdata, String wadh) {

        PidProto.PidMessage pidProto = null;
        PidProto.PidMessage.Builder builder = PidProto.PidMessage.newBuilder();
        try {
            PidProto.DataMessage.Builder data = PidProto.DataMessage.newBuilder();
            // computeSignature reads sessionKey and deviceSerial, so both must already be set. On
            // failure it returns "", which is still stored as the signature.
            data.setSignature(this.computeSignature(keyStoreManager));

            // HashMap iteration order is unspecified, so the order of bio entries can differ
            // between runs with the same fingers.
            for (String key : fingerMap.keySet()) {
                byte[] fmrData = fingerMap.get(key);
                String bioData = Base64.encodeToString(fmrData, Base64.NO_WRAP);
                // Hashes the raw template bytes. Only the hash, not the template, goes into the
                // signed block.
                byte[] fmrHash = sha256(fmrData);
                byte[] timestampByte = this.timestamp.getBytes("UTF-8");
                byte[] sessionKeyByte = this.sessionKey.getBytes("UTF-8");
                // The block is the 32-byte SHA-256 digest, then the timestamp bytes, then the
                // session key bytes. For example, a 19-character timestamp and a 16-character
                // ASCII key give 32 + 19 + 16 = 67 bytes.
                byte[] finalByte = new byte[fmrHash.length + timestampByte.length + sessionKeyByte.length];
                System.arraycopy(fmrHash, 0, finalByte, 0, fmrHash.length);
                System.arraycopy(timestampByte, 0, finalByte, fmrHash.length, timestampByte.length);
                System.arraycopy(sessionKeyByte, 0, finalByte, fmrHash.length + timestampByte.length, sessionKeyByte.length);
                // The block is signed with the device key held by KeyStoreManager, and the
                // signature is stored Base64-encoded without line breaks.
                byte[] cipherDataArray = keyStoreManager.sign(finalByte, activity);
                this.encodedCipher = Base64.encodeToString(cipherDataArray, Base64.NO_WRAP);
                PidProto.BioMessage.Builder fmrMessageBuilder = PidProto.BioMessage.newBuilder();
                fmrMessageBuilder.setType(PidProto.BioType.FMR);
                // The raw template goes into bioValue, while bioData carries the Base64 signature
                // of the block.
                fmrMessageBuilder.setBioValue(ByteString.copyFrom(fmrData));
                fmrMessageBuilder.setBioData(this.encodedCipher);
                // Numeric keys become UNKNOWN. Any other key must be an exact FingerType constant
                // name, or valueOf throws and the method returns null.
                if (key.matches(digitsPattern)) {
                    key = "UNKNOWN";
                    fmrMessageBuilder.setPosition(PidProto.FingerType.valueOf(key));
                } else {
                    fmrMessageBuilder.setPosition(PidProto.FingerType.valueOf(key));
                }
                data.addBio(fmrMessageBuilder);
            }

            PidProto.OtpMessage.Builder otpMessageBuilder = null;
            if (null != otpdata) {
                otpMessageBuilder = PidProto.OtpMessage.newBuilder();
                otpMessageBuilder.setOtp(otpdata.getOtp());
            }
            PidProto.DemoOptionsMessage.Builder demoOptions = null;
            // Uses the same per-section rules as buildDemoRequest: optional fields are skipped
            // when null or non-numeric, and an unknown enum name fails the build.
            if (pidDemoOption != null) {
                demoOptions = PidProto.DemoOptionsMessage.newBuilder();
                if(pidDemoOption.getLang()!=null){
                    demoOptions.setLang(PidProto.Language.valueOf(pidDemoOption.getLang()));
                }
                PaDemoOptionInfo paDemoOptionInfo;
                PidProto.AddressDemo.Builder addressDemo = null;
                if (pidDemoOption.getPaDemoOptionInfo() != null) {
                    paDemoOptionInfo = pidDemoOption.getPaDemoOptionInfo();
                    addressDemo = PidProto.AddressDemo.newBuilder();
                    if(paDemoOptionInfo.getCo()!=null){
                        addressDemo.setCo(paDemoOptionInfo.getCo());
                    }
                    if(paDemoOptionInfo.getCountry()!=null){
                        addressDemo.setCountry(paDemoOptionInfo.getCountry());
                    }
                    if(paDemoOptionInfo.getDist()!=null){
                        addressDemo.setDist(paDemoOptionInfo.getDist());
                    }
                    if(paDemoOptionInfo.getHouse()!=null){
                        addressDemo.setHouse(paDemoOptionInfo.getHouse());
                    }
                    if(paDemoOptionInfo.getLm()!=null){
                        addressDemo.setLm(paDemoOptionInfo.getLm());
                    }
                    if(paDemoOptionInfo.getLoc()!=null){
                        addressDemo.setLoc(paDemoOptionInfo.getLoc());
                    }
                    if(paDemoOptionInfo.getMs()!=null){
                        addressDemo.setMs(PidProto.MatchStrategy.valueOf(paDemoOptionInfo.getMs()));
                    }
                    if(paDemoOptionInfo.getPc()!=null){
                        addressDemo.setPc(paDemoOptionInfo.getPc());
                    }
                    if(paDemoOptionInfo.getPo()!=null){
                        addressDemo.setPo(paDemoOptionInfo.getPo());
                    }
                    if(paDemoOptionInfo.getState()!=null){
                        addressDemo.setState(paDemoOptionInfo.getState());
                    }
                    if(paDemoOptionInfo.getStreet()!=null){
                        addressDemo.setStreet(paDemoOptionInfo.getStreet());
                    }
                    if(paDemoOptionInfo.getSubdist()!=null){
                        addressDemo.setSubdist(paDemoOptionInfo.getSubdist());
                    }
                    if(paDemoOptionInfo.getVtc()!=null){
                        addressDemo.setVtc(paDemoOptionInfo.getVtc());
                    }

                }
                if(addressDemo!=null){
                    demoOptions.setAddress(addressDemo);
                }
                PidProto.PiDemo.Builder pi = null;

                PiDemoOptionInfo piDemoOptionInfo = null;
                if (pidDemoOption.getPiDemoOptionInfo() != null) {
                    piDemoOptionInfo = pidDemoOption.getPiDemoOptionInfo();
                    pi = PidProto.PiDemo.newBuilder();
                    if(piDemoOptionInfo.getMs()!=null){
                        pi.setMs(PidProto.MatchStrategy.valueOf(piDemoOptionInfo.getMs()));
                    }
                    try {
                        // Same silent-skip parse rule as in buildDemoRequest.
                        pi.setAge(Integer.parseInt(piDemoOptionInfo.getAge()));
                    }
                    catch (NumberFormatException exp){
                    }
                    if(piDemoOptionInfo.getDob()!=null){
                        pi.setDob(ByteString.copyFrom(piDemoOptionInfo.getDob().getBytes()));
                    }
                    if(piDemoOptionInfo.getEmail()!=null){
                        pi.setEmail(piDemoOptionInfo.getEmail());
                    }
                    if(piDemoOptionInfo.getGender()!=null){
                        pi.setGender(PidProto.PiDemo.Gender.valueOf(piDemoOptionInfo.getGender()));
                    }
                    try {
                        pi.setLmv(Integer.parseInt(piDemoOptionInfo.getLmv()));
                    }
                    catch (NumberFormatException exp){
                    }
                    if(piDemoOptionInfo.getLname()!=null){
                        pi.setLname(piDemoOptionInfo.getLname());
                    }
                    try {
                        pi.setMv(Integer.parseInt(piDemoOptionInfo.getMv()));
                    }
                    catch (NumberFormatException exp){
                    }
                    if(piDemoOptionInfo.getName()!=null){
                        pi.setName(piDemoOptionInfo.getName());
                    }
                    if(piDemoOptionInfo.getPhone()!=null){
                        pi.setPhone(piDemoOptionInfo.getPhone());
                    }
                }

                if(pi!=null){
                    demoOptions.setPi(pi);
                }

                PidProto.PfaDemo.Builder pfa = null;
                PfaDemoOptionInfo pfaDemoOptionInfo;
                if (pidDemoOption.getPfaDemoOptionInfo() != null) {
                    pfaDemoOptionInfo = pidDemoOption.getPfaDemoOptionInfo();
                    pfa = PidProto.PfaDemo.newBuilder();
                    try {
                        pfa.setMv(Integer.parseInt(pfaDemoOptionInfo.getMv()));
                    }
                    catch (NumberFormatException exp){
                    }
                    try {
                        pfa.setLmv(Integer.parseInt(pfaDemoOptionInfo.getLmv()));
                    }
                    catch (NumberFormatException exp){
                    }
                    if(pfaDemoOptionInfo.getAv()!=null){
                        pfa.setAv(pfaDemoOptionInfo.getAv());
                    }
                    if(pfaDemoOptionInfo.getLav()!=null){
                        pfa.setLav(pfaDemoOptionInfo.getLav());
                    }
                    if(pfaDemoOptionInfo.getMs()!=null){
                        pfa.setMs(PidProto.MatchStrategy.valueOf(pfaDemoOptionInfo.getMs()));
                    }
                }
                if(pfa!=null){
                    demoOptions.setPfa(pfa);
                }
            }
            // Timestamp, version and wadh match those in the demo-only message, so both formats
            // carry the same header values.
            builder.setTimestamp(this.timestamp);
            builder.setVersion("2.0");
            if (null != wadh && !wadh.isEmpty()){

                builder.setWadh(wadh);
            }
            // The bio data is always attached, even when the map is empty, in which case it holds
            // only the signature.
            builder.setData(data);
            if (null != otpMessageBuilder) {
                builder.setOtp(otpMessageBuilder);
            }
            if (null != demoOptions) {
                builder.setDemoOptions(demoOptions);
            }
            pidProto = builder.build();
        } catch (UnsupportedEncodingException e) {
            pidProto = null;
            e.printStackTrace();
        }
        catch(Exception exp){
            pidProto = null;
            exp.printStackTrace();
        }
        return pidProto;
    }

    /**
     * Formats local time in the default time zone with no zone suffix, always 19 characters. A new
     * formatter is made on each call, so no formatter is shared between calls.
     */
    private String currentTimestamp() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return simpleDateFormat.format(new Date());
    }

    // Hash of the device info, session key and hashed device serial, Base64 encoded
    private String computeSignature(KeyStoreManager keyStoreManager) {
        // Returns "" if anything fails. The message joins dpId, rdsIf, rdsVer, sessionKey, mi and
        // the Base64 hash of the serial, in that order. Hashing it gives 32 bytes, which Base64
        // turns into 44 characters ending in one "=".
        String signature = "";
        try {
            // The serial is hashed from default-charset bytes, while the joined message below is
            // hashed from its UTF-8 bytes.
            byte[] b = this.sha256(deviceSerial);
            String message = this.deviceInfo.getDpId() + this.deviceInfo.getRdsIf() + this.deviceInfo.getRdsVer() + this.sessionKey + this.deviceInfo.getMi() + Base64.encodeToString(b, Base64.NO_WRAP);
            byte[] hashedString = this.sha256(message.getBytes("UTF-8"));
            signature = new String(Base64.encode(hashedString, Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signature;
    }



    /**
     * Builds an XML PID with no bios block. It returns "" on any failure, which createPidData
     * reports as "1003". A null wadh throws on equalsIgnoreCase and ends in that same "".
     */
    private String serializeOptions(PidOptions pidOptions) {
        String pidString = "";
        try {
            String wadh = pidOptions.getPidOption().getWadh();
            // The literal text "null" in any case, such as "NULL", is treated as an absent wadh.
            if (wadh.equalsIgnoreCase("null")) {
                wadh = null;
            }
            else {
                wadh = pidOptions.getPidOption().getWadh();
            }
             PidDemoOptionInfo pidDemoOptionInfo= pidOptions.getPidDemoOption();

            String otp = pidOptions.getPidOption().getOtp();
            OtpData otpData = null;
            // The text "null" is skipped, but an empty OTP still creates OtpData here.
            if (otp != null && !otp.equalsIgnoreCase("null")) {
                otpData = new OtpData(otp, null);
            }
            BiosData biosData = null;
            // The same version string "2.0" is used by every builder in this class.
            PidDocument pidDocument = new PidDocument(this.timestamp, "2.0", wadh, otpData, biosData, pidDemoOptionInfo);
            Serializer serializer = new Persister();
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            serializer.write(pidDocument, bytearrayoutputstream);
            // readStream drops line breaks, so the serialized document becomes a single line.
            String pidXml = readStream(new ByteArrayInputStream(bytearrayoutputstream.toByteArray()));
            // The declaration is prepended to the serialized body as a fixed string.
            String header = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
            pidString = header + pidXml;
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return pidString;
    }

    /**
     * readLine strips line terminators, so "<a>\n<b/>\n</a>" becomes "<a><b/></a>".
     * InputStreamReader decodes with the default charset. On IOException, whatever was read so far
     * is returned.
     */
    private String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            // Closing the reader also closes the wrapped byte stream.
            br.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return sb.toString();
    }

    // Build XML request for finger
    private String buildXml(HashMap<String, byte[]> fmrData, KeyStoreManager keyStoreManager) {
        // Returns an empty string on any failure, which createFingerPidFromXml reports as "1003".
        String requestXml = "";
        try {
            // Create list of Bio data
            List<BioData> bioDataList = new ArrayList<BioData>();
            // Iterate fmr data to create corresponding Bio data
            for (String key : fmrData.keySet()) {
                // The signing steps below match buildFingerRequest exactly, so the XML and
                // protobuf finger payloads sign the same bytes for the same input.
                byte[] fmrRawData = fmrData.get(key);
                String encodedBioValue = Base64.encodeToString(fmrRawData, Base64.NO_WRAP);
                byte[] fmrHash = this.sha256(fmrRawData);
                byte[] timestampByte = this.timestamp.getBytes("UTF-8");
                byte[] sessionKeyByte = this.sessionKey.getBytes("UTF-8");
                byte[] finalByte = new byte[fmrHash.length + timestampByte.length + sessionKeyByte.length];
                System.arraycopy(fmrHash, 0, finalByte, 0, fmrHash.length);
                System.arraycopy(timestampByte, 0, finalByte, fmrHash.length, timestampByte.length);
                System.arraycopy(sessionKeyByte, 0, finalByte, fmrHash.length + timestampByte.length, sessionKeyByte.length);
                byte[] cipherDataArray = keyStoreManager.sign(finalByte, activity);
                this.encodedCipher = Base64.encodeToString(cipherDataArray, Base64.NO_WRAP);
                // Numeric keys become UNKNOWN. Other keys are written as position text without any
                // check, unlike the protobuf path, which rejects unknown names.
                if (key.matches(digitsPattern)) {
                    key = "UNKNOWN";
                    // Arguments are type, position, signature, then Base64 template.
                    BioData bioData = new BioData("FMR", key, this.encodedCipher, encodedBioValue);
                    bioDataList.add(bioData);
                } else {
                    BioData bioData = new BioData("FMR", key, this.encodedCipher, encodedBioValue);
                    bioDataList.add(bioData);
                }
            }
            // The device signature is computed once, after all fingers are signed, and is shared
            // by the whole bios block.
            BiosData biosData = new BiosData(this.computeSignature(keyStoreManager), bioDataList);
            // This path never carries a wadh, OTP or demo options.
            String wadh = null;

            OtpData otpdata = null;

            PidDocument pd = new PidDocument(this.timestamp, "2.0", wadh, otpdata, biosData, null);
            Serializer s = new Persister();
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            s.write(pd, bytearrayoutputstream);
            String pidData = this.readStream(new ByteArrayInputStream(bytearrayoutputstream.toByteArray()));
            String header = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
            requestXml = header + pidData;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return requestXml;
    }

    /**
     * Hashes the default-charset bytes of the text. It returns null only if SHA-256 is
     * unavailable, and a null string throws NullPointerException to the caller.
     */
    private byte[] sha256(String data) {
        byte[] encryptedData = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(data.getBytes());
            encryptedData = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return encryptedData;
    }

    /**
     * A null array makes update throw, and the second catch logs it and returns null. The callers
     * then fail at fmrHash.length, which their own catch handles.
     */
    private byte[] sha256(byte[] data) {
        byte[] encryptedData = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(data);
            encryptedData = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            if (ex != null) {
                System.out.println("Exception at the time of hashing." + ex.getMessage() + ":" + ex.getClass().getSimpleName());
                ex.printStackTrace();
            }
        }
        return encryptedData;
    }

    /**
     * Serialize the pid options into a plain pid XML.
     */
    private String serializeOptionsPlain(PidOptions pidOptions) {
        // Follows the same steps as serializeOptions and produces the same document for the same
        // options; createPidDataV2 uses this one.
        String pidString = "";
        try {

            String wadh = pidOptions.getPidOption().getWadh();
            // A null wadh throws here and ends in the "" result.
            if (wadh.equalsIgnoreCase("null")) {
                wadh = null;
            }
            else {
                wadh = pidOptions.getPidOption().getWadh();
            }
            PidDemoOptionInfo pidDemoOptionInfo= pidOptions.getPidDemoOption();

            String otp = pidOptions.getPidOption().getOtp();
            OtpData otpData = null;
            // As in serializeOptions, the text "null" is skipped but an empty OTP still creates
            // OtpData.
            if (otp != null && !otp.equalsIgnoreCase("null")) {
                otpData = new OtpData(otp, null);
            }
            BiosData biosData = null;

            PidDocument pidDocument = new PidDocument(this.timestamp, "2.0", wadh, otpData, biosData, pidDemoOptionInfo);
            Serializer serializer = new Persister();
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            serializer.write(pidDocument, bytearrayoutputstream);
            String pidXml = readStream(new ByteArrayInputStream(bytearrayoutputstream.toByteArray()));
            String header = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
            pidString = header + pidXml;
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return pidString;
    }

    // Build XML request for finger
    private String buildXmlWithInfo(HashMap<String, byte[]> fmrData, KeyStoreManager keyStoreManager, PidDemoOptionInfo pidDemoOptionInfo, OtpData otpdata, String wadh) {
        // Works like buildXml but carries the caller's wadh, OTP and demo options into the
        // document. It returns "" on any failure, which createFingerPid reports as "1003".
        String requestXml = "";
        try {
            // Create list of Bio data
            List<BioData> bioDataList = new ArrayList<BioData>();
            // Iterate fmr data to create corresponding Bio data
            for (String key : fmrData.keySet()) {
                byte[] fmrRawData = fmrData.get(key);
                String encodedBioValue = Base64.encodeToString(fmrRawData, Base64.NO_WRAP);
                byte[] fmrHash = this.sha256(fmrRawData);
                byte[] timestampByte = this.timestamp.getBytes("UTF-8");
                byte[] sessionKeyByte = this.sessionKey.getBytes("UTF-8");
                byte[] finalByte = new byte[fmrHash.length + timestampByte.length + sessionKeyByte.length];
                System.arraycopy(fmrHash, 0, finalByte, 0, fmrHash.length);
                System.arraycopy(timestampByte, 0, finalByte, fmrHash.length, timestampByte.length);
                System.arraycopy(sessionKeyByte, 0, finalByte, fmrHash.length + timestampByte.length, sessionKeyByte.length);

                // Each finger is signed over the same layout as in buildFingerRequest: digest,
                // then timestamp, then session key.
                byte[] cipherDataArray = keyStoreManager.sign(finalByte, activity);
                this.encodedCipher = Base64.encodeToString(cipherDataArray, Base64.NO_WRAP);

                // Numeric keys are mapped to UNKNOWN; other keys pass through as written.
                if (key.matches(digitsPattern)) {
                    key = "UNKNOWN";
                    BioData bioData = new BioData("FMR", key, this.encodedCipher, encodedBioValue);
                    bioDataList.add(bioData);
                } else {
                    BioData bioData = new BioData("FMR", key, this.encodedCipher, encodedBioValue);
                    bioDataList.add(bioData);
                }
            }
            // The device signature is computed after the loop, once the session key and serial are
            // in place.
            BiosData biosData = new BiosData(this.computeSignature(keyStoreManager), bioDataList);

            // The demo argument is null when the caller found no section, so the document then
            // carries no demo block.
            PidDocument pd = new PidDocument(this.timestamp, "2.0", wadh, otpdata, biosData, pidDemoOptionInfo);
            Serializer s = new Persister();
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            s.write(pd, bytearrayoutputstream);
            String pidData = this.readStream(new ByteArrayInputStream(bytearrayoutputstream.toByteArray()));
            String header = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
            requestXml = header + pidData;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return requestXml;
    }

    /**
     * When isCertSet is true, this also overwrites deviceSerial and sessionKey. When false, it
     * returns seven empty strings and leaves the fields unchanged. It returns null only on
     * CertificateEncodingException.
     */
    public DeviceDetails buildDeviceInfo(String deviceSerial, KeyStoreManager keyStoreManager, boolean isCertSet) {
        try {
            DeviceDetails deviceDetails;
            if (isCertSet) {

                this.deviceSerial = deviceSerial;
                // Reloads the session key stored in DeviceDb for this serial.
                this.sessionKey = DeviceDb.getFirstField(activity, this.deviceSerial);
                // The certificate is sent Base64-encoded without line breaks, and the preference
                // values follow the same order as in the signature message.
                deviceDetails = new DeviceDetails(this.deviceInfo.getDpId(), this.deviceInfo.getRdsIf(), this.deviceInfo.getRdsVer(), this.sessionKey,
                        this.deviceInfo.getMi(), Base64.encodeToString(keyStoreManager.getCertificate(activity).getEncoded(), Base64.NO_WRAP), this.deviceSerial);
            } else {
                deviceDetails = new DeviceDetails("", "", "", "", "", "", "");
            }

            return deviceDetails;
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds and encrypts a PID without biometrics. Any exception, including a null wadh or
     * format, produces resultCode "999". On success the resultCode and resultMessage are whatever
     * encrypt set.
     */
    public EncryptedPidData createPidData(String deviceSerial, PidOptions pidOptions, KeyStoreManager keyStoreManager, boolean isCertSet) {
        byte[] plainPid = null;
        EncryptedPidData encryptedPidData = new EncryptedPidData();
        try {

            // The timestamp is set first because the builder and encrypt below both read it.
            this.timestamp = currentTimestamp();

            String wadh = null;
            // A null wadh throws here, which the catch reports as "999".
            if (pidOptions.getPidOption().getWadh().equalsIgnoreCase("null")) {
                wadh = null;
            }
            else {
                wadh = pidOptions.getPidOption().getWadh();
            }
            String format = pidOptions.getPidOption().getFormat();
            String otp = pidOptions.getPidOption().getOtp();
            OtpData otpData = null;
            // The text "null" is skipped, but an empty OTP still creates OtpData.
            if (otp != null && !otp.equalsIgnoreCase("null")) {
                otpData = new OtpData(otp, null);
            }
            PidDemoOptionInfo pidDemoOptionInfo = pidOptions.getPidDemoOption();

            // Only "0" (XML) and "1" (protobuf) build a payload. Any other format leaves plainPid
            // null, which is passed to encrypt as it is.
            if (format.equalsIgnoreCase("0")) {
                String pidData = serializeOptions(pidOptions);
                if (pidData.isEmpty()) {
                    encryptedPidData.setResultCode("1003");
                    encryptedPidData.setResultMessage("Error in pid generation");
                    return encryptedPidData;
                }
                plainPid = pidData.getBytes("UTF-8");
            }
            else if(format.equalsIgnoreCase("1")){
                PidProto.PidMessage pidProto = buildDemoRequest( otpData, pidDemoOptionInfo,wadh);
                if (null == pidProto) {
                    encryptedPidData.setResultCode("1003");
                    encryptedPidData.setResultMessage("Error in pid generation");
                    return encryptedPidData;
                }
                plainPid = pidProto.toByteArray();
            }
            PidEncryptor pidEncryptor = new PidEncryptor();
            // The result object from encrypt replaces the local one, so its result code and
            // message are the ones returned.
            encryptedPidData = pidEncryptor.encrypt(plainPid, this.certStream, this.timestamp);
            // Device details are added after encryption. When isCertSet is true, this also loads
            // the session key into the field.
            DeviceDetails deviceDetails = this.buildDeviceInfo(deviceSerial, keyStoreManager, isCertSet);
            encryptedPidData.setDeviceDetails(deviceDetails);

        } catch (Exception exp) {
            encryptedPidData.setResultCode("999");
            encryptedPidData.setResultMessage("Internal error");
        }
        return encryptedPidData;
    }

    /**
     * Builds and encrypts a finger PID. Only IOException is caught here, so other runtime
     * exceptions, such as a null wadh, format, nmPoints or qScore, reach the caller.
     */
    public EncryptedPidData createFingerPid(HashMap<String, byte[]> fmrData, String deviceSerial, KeyStoreManager keyStoreManager, PidOptions pidOptions, String nmPoints, String qScore) {
        byte[] plainPid = null;
        EncryptedPidData encryptedPidData = new EncryptedPidData();
        try {
            // A null serial throws NullPointerException on isEmpty, and the IOException catch does
            // not handle it.
            this.deviceSerial = deviceSerial;
            if (this.deviceSerial.isEmpty()) {
                encryptedPidData.setResultCode("DNC");
                encryptedPidData.setResultMessage("Device not connected");
            } else {
                // A missing or empty stored key means the device was never registered, so the
                // method returns "DNR" without building anything.
                this.sessionKey = DeviceDb.getFirstField(activity, this.deviceSerial);
                if (this.sessionKey == null || this.sessionKey.isEmpty()) {
                    encryptedPidData.setResultCode("DNR");
                    encryptedPidData.setResultMessage("Device not registered");
                } else {
                    // The timestamp is fixed here, after the device checks, so the signatures and
                    // encrypt use the same value.
                    this.timestamp = currentTimestamp();
                    String format = pidOptions.getPidOption().getFormat();

                    String wadh = null;
                    if (pidOptions.getPidOption().getWadh().equalsIgnoreCase("null")) {
                        wadh = null;
                    }
                    else {
                        wadh = pidOptions.getPidOption().getWadh();
                    }
                    String otp = pidOptions.getPidOption().getOtp();
                    OtpData otpData = null;
                    // Unlike createPidData, this also skips an empty OTP, so "" produces no
                    // OtpData.
                    if (otp != null && !otp.equalsIgnoreCase("null") && !otp.isEmpty()) {
                        otpData = new OtpData(otp, null);
                    }
                    PidDemoOptionInfo pidDemoOptionInfo = pidOptions.getPidDemoOption();
                    if (format.equalsIgnoreCase("0")) {
                        String pidData = "";
                        // The demo options are passed on only when at least one section is
                        // present. Otherwise null is passed, so the XML document gets no demo
                        // block.
                        if (null != pidDemoOptionInfo
                                && (pidDemoOptionInfo.getPiDemoOptionInfo() != null ||
                                pidDemoOptionInfo.getPaDemoOptionInfo() != null ||
                                pidDemoOptionInfo.getPfaDemoOptionInfo() != null
                        )) {
                            pidData = this.buildXmlWithInfo(fmrData, keyStoreManager, pidDemoOptionInfo, otpData, wadh);
                        }
                        else {
                            pidData = this.buildXmlWithInfo(fmrData, keyStoreManager, null, otpData, wadh);
                        }
                        if (pidData.isEmpty()) {
                            encryptedPidData.setResultCode("1003");
                            encryptedPidData.setResultMessage("Error in pid generation");
                            return encryptedPidData;
                        }
                        plainPid = pidData.getBytes("UTF-8");
                    } else if (format.equalsIgnoreCase("1")) {
                        PidProto.PidMessage pidProto = null;
                        // Same rule for the protobuf path; buildFingerRequest builds a demo block
                        // for any non-null argument.
                        if (null != pidDemoOptionInfo
                                && (pidDemoOptionInfo.getPiDemoOptionInfo() != null ||
                                pidDemoOptionInfo.getPaDemoOptionInfo() != null ||
                                pidDemoOptionInfo.getPfaDemoOptionInfo() != null
                        )) {
                            pidProto = this.buildFingerRequest(fmrData, keyStoreManager, pidDemoOptionInfo, otpData, wadh);
                        }
                        else {
                            pidProto = this.buildFingerRequest(fmrData, keyStoreManager, null, otpData, wadh);
                        }
                        // A null message here usually comes from an unknown finger name or enum
                        // value inside buildFingerRequest.
                        if (null == pidProto) {
                            encryptedPidData.setResultCode("1003");
                            encryptedPidData.setResultMessage("Error in pid generation");
                            return encryptedPidData;
                        }
                        plainPid = pidProto.toByteArray();
                    }
                    PidEncryptor pidEncryptor = new PidEncryptor();
                    // Encrypt gets the same timestamp that was signed into each finger block.
                    encryptedPidData = pidEncryptor.encrypt(plainPid, this.certStream, this.timestamp);
                    // These overwrite whatever encrypt set, so a successful build always reports
                    // "0" with an empty resultMessage.
                    encryptedPidData.setResultCode("0");
                    encryptedPidData.setResultMessage("");
                    // Passing true reloads the session key for the same serial and attaches the
                    // certificate.
                    DeviceDetails deviceDetails = this.buildDeviceInfo(this.deviceSerial, keyStoreManager, true);
                    encryptedPidData.setDeviceDetails(deviceDetails);
                    // Removes only one trailing comma, so "a,b," becomes "a,b" and "a,," becomes
                    // "a,". A null nmPoints throws NullPointerException.
                    if (nmPoints.endsWith(",")) {
                        nmPoints = nmPoints.substring(0, nmPoints.lastIndexOf(","));
                    }
                    encryptedPidData.setNmPoints(nmPoints);
                    // qScore is trimmed the same way as nmPoints: one trailing comma is removed,
                    // and a null value throws.
                    if (qScore.endsWith(",")) {
                        qScore = qScore.substring(0, qScore.lastIndexOf(","));
                    }
                    encryptedPidData.setQScore(qScore);
                    // The success message is logged at error level.
                    Log.e("Android:", "Pid create successfully");
                }
            }
        } catch (IOException ioe) {
            Log.e("Android:", "Error in Pid creation " + ioe.getMessage());
            ioe.printStackTrace();
            encryptedPidData.setResultCode("1003");
            encryptedPidData.setResultMessage(ioe.getMessage());
        }
        return encryptedPidData;
    }

    /**
     * Checks the device the same way as createFingerPid but always builds XML through buildXml,
     * with no wadh, OTP or demo options. It reports "0" with an empty message after encryption.
     * Only IOException is caught.
     */
    public EncryptedPidData createFingerPidFromXml(HashMap<String, byte[]> fmrData, String deviceSerial, KeyStoreManager keyStoreManager, String dataHash, String nmPoints, String qScore) {
        EncryptedPidData encryptedPidData = new EncryptedPidData();
        try {
            this.deviceSerial = deviceSerial;
            if (this.deviceSerial.isEmpty()) {
                encryptedPidData.setResultCode("DNC");
                encryptedPidData.setResultMessage("Device not connected");
            } else {
                this.sessionKey = DeviceDb.getFirstField(activity, this.deviceSerial);
                if (this.sessionKey == null || this.sessionKey.isEmpty()) {
                    encryptedPidData.setResultCode("DNR");
                    encryptedPidData.setResultMessage("Device not registered");
                } else {
                    this.timestamp = currentTimestamp();
                    // An empty string from buildXml means signing or serialization failed.
                    String xml = this.buildXml(fmrData, keyStoreManager);
                    if (xml.isEmpty()) {
                        encryptedPidData.setResultCode("1003");
                        encryptedPidData.setResultMessage("Error in pid generation");
                        return encryptedPidData;
                    }
                    PidEncryptor pidEncryptor = new PidEncryptor();
                    // The payload is encrypted as UTF-8 bytes, with the same timestamp that was
                    // signed into the fingers.
                    encryptedPidData = pidEncryptor.encrypt(xml.getBytes("UTF-8"), this.certStream, this.timestamp);
                    encryptedPidData.setResultCode("0");
                    encryptedPidData.setResultMessage("");
                    // Passing true reloads the session key for the same serial and attaches the
                    // certificate.
                    DeviceDetails deviceDetails = this.buildDeviceInfo(this.deviceSerial, keyStoreManager, true);
                    encryptedPidData.setDeviceDetails(deviceDetails);
                }
            }
        } catch (IOException ioe) {
            // Any other exception type reaches the caller instead of becoming a result code.
            ioe.printStackTrace();
            encryptedPidData.setResultCode("1003");
            encryptedPidData.setResultMessage(ioe.getMessage());
        }
        return encryptedPidData;
    }


    /**
     * Follows the same flow as createPidData, but format "0" builds the XML through
     * serializeOptionsPlain. Any exception, including a null wadh or format, yields "999" with
     * "Internal error".
     */
    public EncryptedPidData createPidDataV2(String deviceSerial, PidOptions pidOptions, KeyStoreManager keyStoreManager, boolean isCertSet) {
        byte[] plainPid = null;
        EncryptedPidData encryptedPidData = new EncryptedPidData();
        try {

            // The timestamp must be set before the builder and encrypt read it.
            this.timestamp = currentTimestamp();

            String wadh = null;
            if (pidOptions.getPidOption().getWadh().equalsIgnoreCase("null")) {
                wadh = null;
            }
            else {
                wadh = pidOptions.getPidOption().getWadh();
            }
            String format = pidOptions.getPidOption().getFormat();
            String otp = pidOptions.getPidOption().getOtp();
            OtpData otpData = null;
            if (otp != null && !otp.equalsIgnoreCase("null")) {
                otpData = new OtpData(otp, null);
            }
            PidDemoOptionInfo pidDemoOptionInfo = pidOptions.getPidDemoOption();

            // As in createPidData, any format other than "0" or "1" leaves plainPid null.
            if (format.equalsIgnoreCase("0")) {
                String pidData = serializeOptionsPlain(pidOptions);
                if (pidData.isEmpty()) {
                    encryptedPidData.setResultCode("1003");
                    encryptedPidData.setResultMessage("Error in pid generation");
                    return encryptedPidData;
                }
                plainPid = pidData.getBytes("UTF-8");
            }
            else if(format.equalsIgnoreCase("1")){
                PidProto.PidMessage pidProto = buildDemoRequest( otpData, pidDemoOptionInfo,wadh);
                if (null == pidProto) {
                    encryptedPidData.setResultCode("1003");
                    encryptedPidData.setResultMessage("Error in pid generation");
                    return encryptedPidData;
                }
                plainPid = pidProto.toByteArray();
            }
            PidEncryptor pidEncryptor = new PidEncryptor();
            // The result code and message come from encrypt on this path.
            encryptedPidData = pidEncryptor.encrypt(plainPid, this.certStream, this.timestamp);
            // Device details are attached after encryption; with isCertSet true, this also sets
            // the serial and session key fields.
            DeviceDetails deviceDetails = this.buildDeviceInfo(deviceSerial, keyStoreManager, isCertSet);
            encryptedPidData.setDeviceDetails(deviceDetails);

        } catch (Exception exp) {
            encryptedPidData.setResultCode("999");
            encryptedPidData.setResultMessage("Internal error");
        }
        return encryptedPidData;
    }

}
