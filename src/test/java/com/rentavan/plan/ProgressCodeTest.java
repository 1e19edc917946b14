/*
 * Round-trips a JSON progress snapshot through ProgressCode, checking that decode tolerates lower
 * case, extra spaces, spaced hyphens and a trailing newline, but returns null when one symbol
 * changes.
 */
package com.rentavan.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ProgressCodeTest {
    private static final String JSON = "{\"ticks\":{\"2026-12-14\":[\"t1\",\"vocab\"]},\"note\":\"复习\"}";

    @Test
    public void codeDecodesBackAlsoRetypedButNotWithAChangedSymbol() {
        String code = ProgressCode.encode(JSON);
        assertEquals(JSON, ProgressCode.decode(code));
        assertEquals(JSON, ProgressCode.decode(" " + code.toLowerCase().replace("-", " - ") + "\n"));

        // The position two characters past the first hyphen is swapped between A and B, so the new
        // symbol always differs from the old one.
        int i = code.indexOf('-') + 2;
        char c = code.charAt(i);
        String changed = code.substring(0, i) + (c == 'A' ? 'B' : 'A') + code.substring(i + 1);
        assertNull(ProgressCode.decode(changed));
    }
}
