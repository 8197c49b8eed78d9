/*
 * Percent-encodes text for URL parameters. Characters above 127 and a fixed set of reserved ASCII
 * characters become %XX escapes of their UTF-8 bytes; all other characters, letters and digits
 * included, pass through unchanged.
 */
package org.telmerel.eh.util;

import java.nio.charset.StandardCharsets;

public class URLParamEncoder {

    public static String encode(String input) {
        StringBuilder resultStr = new StringBuilder();
        for (char ch: input.toCharArray()) {
            if (isUnsafe(ch)) {
                // Each UTF-8 byte of the character is escaped on its own.
                for (byte b : String.valueOf(ch).getBytes(StandardCharsets.UTF_8)) {
                    resultStr.append('%');
                    // For example, é has the UTF-8 bytes 0xC3 0xA9 and becomes %C3%A9, and a space
                    // becomes %20.
                    resultStr.append(toHex((b & 0xFF) / 16));
                    resultStr.append(toHex((b & 0xFF) % 16));
                }
            } else {
                resultStr.append(ch);
            }
        }
        return resultStr.toString();
    }

    private static char toHex(int ch) {
        return (char)(ch < 10 ? '0' + ch : 'A' + ch - 10);
    }

    private static boolean isUnsafe(char ch) {
        if (ch > 127 || ch < 0)
            return true;
        return " %$&+,/:;=?@<>#%".indexOf(ch) >= 0;
    }

}
