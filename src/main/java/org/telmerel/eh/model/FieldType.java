/*
 * String constants naming kinds of entry fields, such as "steps" for STEPS_TO_TAKE, for comparing
 * against field type strings.
 */
package org.telmerel.eh.model;

public class FieldType {
    public static final String TOP_TIPS = "top-tips";
    public static final String FOOTNOTES = "footnotes";
    public static final String MEDIA = "media";
    public static final String STEPS_TO_TAKE = "steps";
    public static final String NEED_HELP = "need-help";
    public static final String KEY_CONCEPTS = "key-concepts";
    public static final String LINKS = "links";
    public static final String TEXT = "text";
}
