/*
 * Checks that URLParamEncoder.encode turns a space, a question mark and non-ASCII characters into
 * percent-encoded UTF-8 bytes, while leaving ASCII letters and the dot as they are.
 */
package org.telmerel.eh.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class URLParamEncoderTest {

    @Test
    public void escapesReservedAndNonAsciiCharactersAsUtf8Bytes() {
        assertEquals("Plan%20%C3%A4%E6%96%87%3F.pdf", URLParamEncoder.encode("Plan \u00e4\u6587?.pdf"));
    }
}
