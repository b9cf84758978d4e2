/*
 * Tests helpers of ZCustomManager and the API layer. These cover preference-backed flags for the
 * energy and call advice, the FAQ address by locale, hashing and stored-preference defaults, and
 * the overlay dialog window type. They also cover keyed string encoding, error-code mapping,
 * JSON-to-map parsing and the error dialog's text, plus two compatibility classes. The tests
 * change the default locale and shared preferences, so stop() shuts the host down and puts the
 * locale back after each test.
 */
package com.selletra.intercom;

import static com.selletra.intercom.ZCustomManager.*;
import static com.selletra.intercom.ZOperationsManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.*;
import android.widget.TextView;
import com.selletra.intercom.compatibility.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of ZCustomManager and of the API layer; the compatibility classes. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final AppHost host = new AppHost();
    /**
     * Captured when the test instance is built, before any test body changes it.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void stop() {
        host.shutdown();
        Locale.setDefault(locale);
    }

    @Test
    public void customManagerHelpers() {
        host.launch();
        assertTrue(shouldShowEnergyAdvice());
        setEnergyAdviceShown(true);
        assertFalse(shouldShowEnergyAdvice());
        assertTrue(shouldAskEnergyPermission());
        // Asking records the request time, so an immediate second ask is refused.
        assertFalse(shouldAskEnergyPermission());
        // The stored value is epoch seconds as a string. 86401 seconds is one second past a day,
        // and with it the ask is allowed again.
        ZC().storeStringInPrefs("" + (System.currentTimeMillis() / 1000 - 86401), LAST_ENERGY_PERMISSION_REQUESTED_KEY);
        assertTrue(shouldAskEnergyPermission());

        // With no stored value the preview counts as enabled; only "OFF" turns it off.
        assertTrue(shouldShowADownloadedCaptureImagePreview()); // on by default
        ZC().storeStringInPrefs("OFF", "PREVIEW_MODE_ENABLED");
        assertFalse(shouldShowADownloadedCaptureImagePreview());
        ZC().storeStringInPrefs("ON", "PREVIEW_MODE_ENABLED");
        assertTrue(zPreviewEnabled());
        // The advice is shown on the first two checks, each followed by a record of its showing,
        // and not on the third.
        for (boolean show : new boolean[] {true, true, false}) {
            assertEquals(show, shouldShowCallAdvice());
            aCallAdviceHasBeenShown();
        }

        // Portuguese has no page of its own and gets the English address; German gets the "-de"
        // one.
        Locale.setDefault(new Locale("pt"));
        assertEquals("https://www.vendor.example/faq-intercom-en", ZC().getFAQURL());
        Locale.setDefault(Locale.GERMANY);
        assertTrue(ZC().getFAQURL().endsWith("-de"));
        assertEquals("5eb65d433a752f20d1da4eb86c784c8a", MD5("secret"));
        // encryptPwd gives a different digest from a plain MD5 of the same input.
        assertEquals("7e2cf2f5f32dee5cfe4789b800b795ca", ZC().encryptPwd("secret"));
        // Missing keys read back as "" and as -1000, not as null or 0.
        assertEquals("", ZC().retrieveStringFromPrefs("none"));
        assertEquals(-1000, ZC().retrieveIntFromPrefs("none"));
        ZC().displayDialog("Note", AppHost.app()); // over other apps, in the window type that Android 8+ allows
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ShadowDialog.getLatestDialog().getWindow().getAttributes().type);
    }

    @Test
    public void apiHelpers() {
        // Encoding with a key must hide the plain text, and decoding with the same key bytes must
        // give it back unchanged.
        String coded = StringBase64Obfuscator.encode("door 2 opens with 12**", "my key".getBytes());
        assertFalse(coded.contains("door"));
        assertEquals("door 2 opens with 12**", StringBase64Obfuscator.decode(coded, "my key".getBytes()));
        assertEquals(ResponseErrors_e.RESPONSE_ERR1023, ResponseErrors_e.errorWithMValue(1023));
        // Any unlisted value maps to the unknown error rather than failing.
        assertEquals(ResponseErrors_e.RESPONSE_ERR_UNKNOWN, ResponseErrors_e.errorWithMValue(42));

        // Leading whitespace is tolerated. A top-level array becomes a map keyed by index, while
        // nested arrays stay lists and nested objects stay maps.
        assertEquals("{0={number=1}, 1=[2, {a=b}]}", getResponseInDictionaryFormat(" [{\"number\":1},[2,{\"a\":\"b\"}]]").toString());
        assertEquals(List.of(1), ((Map<?, ?>) getResponseInDictionaryFormat("{\"door\":{\"n\":[1]}}").get("door")).get("n"));
        // Null, empty, an empty array, truncated JSON and non-JSON all give an empty map, never
        // null or an exception.
        for (String broken : new String[] {null, "", "[]", "{\"code\":", "<html>"}) {
            assertTrue(getResponseInDictionaryFormat(broken).isEmpty());
        }

        host.launchPastTerms();
        ZC().comm.showError(1004, "Text", "Title", RequestType_e.REQUEST_TYPE_DOOR_CODES);
        // The dialog message gets a suffix with the request type's number and the code, here
        // 3|1004.
        assertEquals("Text \n(error: 3|1004)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ZC().comm.turnOnFakeCommsMode(true); // canned doors at once
        ZC().comm.requestDoorCodeToServer("door1");
        assertEquals("{1=00**, 2=01**, 3=00**}", new TreeMap<>(ZC().getDCodes()).toString());
    }

    @Test
    public void compatibility() {
        TextView text = new TextView(AppHost.app());
        ApiTwentyThreePlus.setTextAppearance(text, android.R.style.TextAppearance_Large);
        // TextAppearance.Large is 22sp, so the pixel size is 22 times the scaled density, within
        // 0.01.
        assertEquals(22 * text.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01);

        CompatibilityScaleGestureDetector detector = new CompatibilityScaleGestureDetector(AppHost.app());
        List<Float> scales = new ArrayList<>();
        // Records the scale factor of each event the detector reports.
        detector.setOnScaleListener(d -> scales.add(d.getScaleFactor()));
        touch(detector, MotionEvent.ACTION_DOWN, 0);
        touch(detector, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 300);
        touch(detector, MotionEvent.ACTION_MOVE, 0, 600); // two fingers spread: the gesture begins
        touch(detector, MotionEvent.ACTION_MOVE, 0, 900);
        // At the 600 move the gesture starts and reports 1. The next move widens the span from 600
        // to 900, so it reports 900 / 600 = 1.5.
        assertEquals(List.of(1f, 1.5f), scales);
    }

    private static void touch(CompatibilityScaleGestureDetector detector, int action, float... xs) {
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xs[i];
            at[i].y = 100;
        }
        // Pointer ids are always {0, 1}, but only the first xs.length are used. Every pointer sits
        // at y = 100, so the span depends on x alone.
        detector.onTouchEvent(MotionEvent.obtain(0, 0, action, xs.length, new int[] {0, 1}, at, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }
}
