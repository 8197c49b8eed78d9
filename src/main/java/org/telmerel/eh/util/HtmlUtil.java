/*
 * Escapes text for HTML in one pass, copying it character by character and replacing &, <, >,
 * double and single quotes with entity references.
 */
package org.telmerel.eh.util;

/**
 * HTML helpers.
 */
public class HtmlUtil {

    /**
     * Escapes the characters that HTML gives a meaning to; null stays null.
     */
    public static String escape(String text) {
        if (text == null) {
            return null;
        }
        // Sized to the input, and it grows as entities are added: "a<b" becomes "a&lt;b", six
        // characters from three.
        StringBuilder escaped = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
