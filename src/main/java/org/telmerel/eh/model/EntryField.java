/*
 * Holds one field of an entry as plain data. The only logic is isOverview, which tells the field
 * that Entry.generateOverview reads apart from the others by an exact, case-sensitive match on the
 * name.
 */
package org.telmerel.eh.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One field of an entry: a name, a type from FieldType, a BBCode value and its images.
 */
public class EntryField {

    private long id;
    private String name;
    private String type;
    private String value;
    private int orderNumber;
    /**
     * Starts empty, so getImages gives null only after setImages(null); the getter returns this
     * list itself, so callers that add to it change the field.
     */
    private List<EntryImage> images = new ArrayList<EntryImage>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }

    public List<EntryImage> getImages() {
        return images;
    }

    public void setImages(List<EntryImage> images) {
        this.images = images;
    }

    /**
     * The field named "Overview", the one Entry.generateOverview reads.
     */
    public boolean isOverview() {
        // Calling equals on the literal makes a null name give false instead of throwing, and
        // "overview" in lower case does not match.
        return "Overview".equals(name);
    }
}
