/*
 * Robolectric tests of how FingerCaptureActivity answers PID_OPTIONS. Each test launches the
 * activity with an options string and waits until it finishes or shows a dialog. Then it reads
 * errCode from the PID_DATA result or checks the dialog. Tests change one attribute of a fixed
 * valid set, so each expected code is tied to that attribute.
 */
package com.dralavan.rdservice.nsandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.dralavan.rdservice.nsandroid.ecsclient.settings.SessionPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** PID_OPTIONS validation in FingerCaptureActivity, checked before the calling app's authorisation. */
@RunWith(RobolectricTestRunner.class)
public class CaptureOptionsTest {

    /**
     * Every attribute here passes validation, so a test that changes one attribute sees that
     * attribute's error code. Unchanged, the options reach the authorisation check.
     */
    private static final String GOOD = "fCount=\"1\" fType=\"0\" iCount=\"0\" pCount=\"0\" format=\"0\" pidVer=\"2.0\" timeout=\"10000\" posh=\"UNKNOWN\" env=\"P\"";

    @Before
    public void setUp() {
        Host.phone();
        // Runs before each test, so every capture sees scanner SN100 of model MSO1300-E3 attached.
        Host.attachScanner("SN100", "MSO1300-E3", true);
    }

    private Activity start(String options) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(FingerCaptureActivity.class,
                new Intent("in.gov.uidai.rdservice.nsandroid.fp.CAPTURE").putExtra("PID_OPTIONS", options)).setup().get();
        // Waits for either outcome, so the same helper serves tests that read a result and tests
        // that inspect a dialog.
        Host.await(() -> activity.isFinishing() || ShadowDialog.getLatestDialog() != null, 10000);
        return activity;
    }

    private String errorCode(String attributes) throws InterruptedException {
        Activity activity = start("<PidOptions ver=\"1.0\"><Opts " + attributes + "/></PidOptions>");
        // Takes the first errCode's digits; if there is no result intent this throws, and if there
        // is no errCode the assertion fails.
        Matcher m = Pattern.compile("errCode=\"(\\d+)\"").matcher(shadowOf(activity).getResultIntent().getStringExtra("PID_DATA"));
        assertTrue(m.find());
        return m.group(1);
    }

    private static String with(String name, String value) {
        // with("fCount", "11") gives fCount="11" in place of fCount="1". The value goes into a
        // replacement string, so a '$' or '\' in it would be read specially.
        return GOOD.replaceFirst(name + "=\"[^\"]*\"", name + "=\"" + value + "\"");
    }

    @Test
    public void eachInvalidValueGetsItsErrorCode() throws Exception {
        // Empty, two-digit and non-numeric fCount values all give 120.
        assertEquals("120", errorCode(with("fCount", "")));
        assertEquals("120", errorCode(with("fCount", "11")));
        assertEquals("120", errorCode(with("fCount", "x")));
        // iCount="1" gives 760 while iCount="3" gives 140, so the two cases have different codes.
        assertEquals("760", errorCode(with("iCount", "1")));
        assertEquals("140", errorCode(with("iCount", "3")));
        assertEquals("180", errorCode(with("pCount", "1")));
        assertEquals("110", errorCode(with("fType", "2")));
        assertEquals("190", errorCode(with("format", "2")));
        assertEquals("150", errorCode(with("pidVer", "1.0")));
        assertEquals("160", errorCode(with("timeout", "soon")));
        // An env of S gives 999, the same code that valid options get from the authorisation
        // check.
        assertEquals("999", errorCode(with("env", "S")));
    }

    @Test
    public void poshMustNameAsManyFingersAsAreAskedFor() throws Exception {
        // With fCount 1, naming two fingers, an unknown name or nothing gives 170. FACE gives 180
        // and LEFT_IRIS gives 760.
        assertEquals("170", errorCode(with("posh", "LEFT_INDEX,RIGHT_INDEX")));
        assertEquals("170", errorCode(with("posh", "LEFT_TOE")));
        assertEquals("180", errorCode(with("posh", "FACE")));
        assertEquals("760", errorCode(with("posh", "LEFT_IRIS")));
        assertEquals("170", errorCode(with("posh", "")));
    }

    @Test
    public void validOptionsReachTheAuthorisationCheck() throws Exception {
        // A single matching finger, or two fingers with posh UNKNOWN, both pass validation and
        // stop at authorisation with 999.
        assertEquals("999", errorCode(with("posh", "LEFT_INDEX")));
        assertEquals("999", errorCode(with("fCount", "2")));
    }

    @Test
    public void malformedOptionsAreRefused() throws Exception {
        // PidOption has no colour field, so parsing fails and the answer is 100.
        assertEquals("100", errorCode(GOOD + " colour=\"blue\""));
    }

    @Test
    public void aBusyScannerOrAChangedServerStopsTheCapture() throws Exception {
        SessionPreferences prefs = new SessionPreferences(Host.app());
        // Preferences persist between the two captures. With both flags set the answer is 740, so
        // the changed-server check comes before the busy check.
        prefs.setFingerDeviceBusy(true);
        assertEquals("710", errorCode(GOOD));
        prefs.setUrlChanged(true);
        assertEquals("740", errorCode(GOOD));
    }

    @Test
    public void manualTimeAsksForAutomaticTime() throws Exception {
        // With automatic time off, the activity shows a dialog instead of finishing with a result.
        Settings.Global.putInt(Host.app().getContentResolver(), Settings.Global.AUTO_TIME, 0);
        start("<PidOptions ver=\"1.0\"><Opts " + GOOD + "/></PidOptions>");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Time & Date not in Sync", ((TextView) dialog.findViewById(R.id.title_tv)).getText().toString());
    }

    @Test
    public void backEndsTheCaptureWith730() throws Exception {
        Settings.Global.putInt(Host.app().getContentResolver(), Settings.Global.AUTO_TIME, 0);
        FingerCaptureActivity activity = (FingerCaptureActivity) start("<PidOptions ver=\"1.0\"><Opts " + GOOD + "/></PidOptions>");
        // A back press while the time dialog is showing ends the capture with errCode 730.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra("PID_DATA").contains("errCode=\"730\""));
    }
}
