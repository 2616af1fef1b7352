/*
 * Checks, under Robolectric, that AuthSigHelpter.getSig returns a 32-character lowercase hex
 * string. The string depends on every non-empty key and value, but not on their order, on which
 * helper instance signs, or on entries whose value is empty or null.
 */
package com.synedex.ecarvideocall.call.data.http.secret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rescue SDK's request signing. */
@RunWith(RobolectricTestRunner.class)
public class AuthSigHelpterTest {

    /**
     * Pairs the arguments alternately as key then value in a LinkedHashMap, which keeps insertion
     * order, so the reordered call really hands getSig a different order. An odd number of
     * arguments throws ArrayIndexOutOfBoundsException at keysAndValues[i + 1].
     */
    static Map<Object, Object> params(Object... keysAndValues) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void signatureFollowsEveryParameterAndIsStable() {
        AuthSigHelpter signer = new AuthSigHelpter();
        String sig = signer.getSig(params("imei", "868120000000017", "iccid", "8986001234"));
        // Exactly 32 characters from 0-9 and a-f; uppercase hex or any other length fails this
        // check.
        assertTrue(sig.matches("[0-9a-f]{32}"));

        // the same parameters, in another order and through another helper, sign the same
        assertEquals(sig, new AuthSigHelpter().getSig(params("iccid", "8986001234", "imei", "868120000000017")));
        // empty and null values are left out of the signed text
        assertEquals(sig, signer.getSig(params("imei", "868120000000017", "iccid", "8986001234", "sn", "", "x", null)));

        // each value and each further parameter changes it
        assertNotEquals(sig, signer.getSig(params("imei", "868120000000018", "iccid", "8986001234")));
        assertNotEquals(sig, signer.getSig(params("imei", "868120000000017", "iccid", "8986001235")));
        assertNotEquals(sig, signer.getSig(params("imei", "868120000000017", "iccid", "8986001234", "sn", "1")));
        // Only a key changes here, not its value, so keys are signed as well as values.
        assertNotEquals(sig, signer.getSig(params("imei2", "868120000000017", "iccid", "8986001234")));
    }
}
