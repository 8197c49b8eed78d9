/*
 * A FilterObject kind, never equal to a Topic with the same id.
 */
package org.telmerel.eh.model;

public class Tag extends FilterObject {
}
