/*
 * Models one content entry: id, version, structure label, tags, topics, fields and attachments.
 * Helpers derive an image count, a short overview text, a layout choice and an attachment lookup
 * from that data. Equality and hashing use only the id, so contains and remove on entry lists
 * match by id regardless of title or version. The structure label string is parsed into an
 * EntryStructure constant when set, and layoutTemplate reads that constant.
 */
package org.telmerel.eh.model;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.telmerel.eh.util.HtmlCreator;

public class Entry {

    /**
     * Maximum number of characters kept by generateOverview; because it is a non-final static
     * Integer, generateOverview checks it for null before cutting.
     */
    private static Integer OVERVIEW_LENGTH = 200;

    /**
     * Maps the label strings found in stored data to fixed constants; toString returns the label,
     * not the constant name.
     */
    public enum EntryStructure {
        UNDEFINED ("Undefined"), FRAMEWORKS ("01 Frameworks"), OPERATIONS ("02 Operations"), OPERATIONS_SECOND_OPTION ("03 Operations"),
        PSU ("04 PSU"), KEY_CONCEPTS ("05 Steps to Take/Key Concepts Entry"), KEY_CONCEPTS_SECOND_OPTION ("Steps to Take/Key Concepts Entry - second option"),
        CONSOLIDATION ("06 Template for Consolidating Useful templates tools"), CONTACT("07 Contact"), DTM ("08 DTM"), RESOURCE_MANAGEMENT ("09 Resource Management");

        private static final Map<String, EntryStructure> enumMap;

        private String structure;

        EntryStructure(String structure) {
            this.structure = structure;
        }

        static {
            // Built once when the enum loads, keyed by each constant's label, so "04 PSU" maps to
            // PSU; the map is made read-only after filling.
            Map<String, EntryStructure> map = new ConcurrentHashMap<String, EntryStructure>();
            for (EntryStructure instance : EntryStructure.values()) {
                map.put(instance.toString(), instance);
            }
            enumMap = Collections.unmodifiableMap(map);
        }

        /**
         * Returns null for any string that is not one of the labels; because the map is backed by
         * a ConcurrentHashMap, a null name throws NullPointerException instead.
         */
        public static EntryStructure get (String name) {
            return enumMap.get(name);
        }

        @Override
        public String toString(){
            return this.structure;
        }

        /**
         * Unknown labels, and the "Undefined" label itself, fall through to UNDEFINED, so no null
         * is returned; for example "Operations" without its numeric prefix yields UNDEFINED. A
         * null argument throws from get.
         */
        public static EntryStructure fromString(String structure) {
            EntryStructure entryStructure = get(structure) ;

            if (entryStructure != null) {
                // Reached only for known labels; each branch compares against one label, so every
                // label except "Undefined" returns its own constant.
                if(structure.equals(EntryStructure.FRAMEWORKS.toString())) {
                    return FRAMEWORKS;
                } else if (structure.equals(EntryStructure.OPERATIONS.toString())) {
                    return OPERATIONS;
                } else if (structure.equals(EntryStructure.OPERATIONS_SECOND_OPTION.toString())) {
                    return OPERATIONS_SECOND_OPTION;
                } else if (structure.equals(EntryStructure.PSU.toString())) {
                    return PSU;
                } else if (structure.equals(EntryStructure.KEY_CONCEPTS.toString())) {
                    return KEY_CONCEPTS;
                } else if (structure.equals(EntryStructure.KEY_CONCEPTS_SECOND_OPTION.toString())) {
                    return KEY_CONCEPTS_SECOND_OPTION;
                } else if (structure.equals(EntryStructure.CONSOLIDATION.toString())) {
                    return CONSOLIDATION;
                } else if (structure.equals(EntryStructure.CONTACT.toString())) {
                    return CONTACT;
                } else if (structure.equals(EntryStructure.DTM.toString())) {
                    return DTM;
                } else if (structure.equals(EntryStructure.RESOURCE_MANAGEMENT.toString())) {
                    return RESOURCE_MANAGEMENT;
                }
            }
            return UNDEFINED;
        }
    }

    public enum EntryLayoutTemplate {
        NORMAL, LINKS, DOCUMENTS, TABLE
    }

    private boolean inBackpack;
    private boolean passwordProtected;
    private long id;
    private String title;
    private EntryStructure structure;
    private String version;
    private List<Tag> tags = new ArrayList<Tag>();
    private List<Topic> topics = new ArrayList<Topic>();
    private List<EntryField> fields = new ArrayList<EntryField>();
    private String headerCssClass;
    private List<Attachment> attachments = new ArrayList<Attachment>();
    private String attachmentsTitle;
    private String overview;


    /**
     * Both constructors leave structure null, so layoutTemplate must not be called on a new Entry
     * until setStructure has run.
     */
    public Entry() {
    }

    public Entry(long id, String version) {
        this.id = id;
        this.version = version;
    }

    public boolean isInBackpack() {
        return inBackpack;
    }

    public void setInBackpack(boolean inBackpack) {
        this.inBackpack = inBackpack;
    }

    public boolean isPasswordProtected() {
        return passwordProtected;
    }

    public void setPasswordProtected(boolean passwordProtected) {
        this.passwordProtected = passwordProtected;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public EntryStructure getStructure() {
        return structure;
    }

    /**
     * Stores the parsed constant rather than the raw string, so an unrecognized label becomes
     * UNDEFINED, not null.
     */
    public void setStructure(String structure) {
        this.structure = EntryStructure.fromString(structure);
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public List<Tag> getTags() {
        return this.tags;
    }

    public List<Topic> getTopics() {
        return topics;
    }

    public void setTopics(List<Topic> topics) {
        this.topics = topics;
    }

    public List<EntryField> getFields() {
        return fields;
    }

    public void setFields(List<EntryField> fields) {
        this.fields = fields;
    }

    public void addTopic(Topic topic) {
        this.topics.add(topic);
    }

    public void removeTopic(Topic topic) {
        this.topics.remove(topic);
    }

    public void addTag(Tag tag) {
        this.tags.add(tag);
    }

    public void removeTag(Tag tag) {
        this.tags.remove(tag);
    }

    /**
     * The getClass comparison means an instance of a subclass never equals a plain Entry, even
     * with the same id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Entry entry = (Entry) o;
        return id == entry.id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves: for id 4294967296 (1
        // << 32) the halves are 1 and 0, giving hash 1, while ids below 2^32 hash to themselves.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return "Entry{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", version='" + version + '\'' +
                ", passwordProtected=" + passwordProtected +
                ", tags=" + tags +
                ", topics=" + topics +
                ", fields=" + fields +
                ", headerCssClass='" + headerCssClass + '\'' +
                ", attachments=" + attachments +
                '}';
    }

    public void setHeaderCssClass(String headerCssClass) {
        this.headerCssClass = headerCssClass;
    }

    public String getHeaderCssClass() {
        return headerCssClass;
    }

    public void setAttachmentsTitle(String attachmentsTitle) {
        this.attachmentsTitle = attachmentsTitle;
    }

    @Nullable
    public String getAttachmentsTitle() {
        return attachmentsTitle;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    /**
     * Counts images across every field by walking each field's image list; the loop variable is
     * used only for counting.
     */
    public int getTotalImagesNumber() {
        int imageNumber = 0;

        for(EntryField entryField : fields) {
            for(EntryImage entryImage : entryField.getImages()) {
                imageNumber++;
            }
        }

        return imageNumber;
    }

    public String getOverview() {
        return overview;
    }

    public void setOverview(String overview) {
        this.overview = overview;
    }

    /**
     * Takes the first field named exactly "Overview", passes its value through HtmlCreator.deBBC
     * and keeps at most OVERVIEW_LENGTH characters: a 350-character result becomes its first 200,
     * while a 120-character one is returned whole. Without such a field it returns an empty
     * string. The result is not stored in overview.
     */
    public String generateOverview() {

        String overviewField = null;

        for(EntryField field : fields) {
            if (field.getName().equals("Overview")) {
                overviewField = field.getValue();
                break;
            }
        }

        if (overviewField == null) {
            return "";
        } else {
            String deBBC = HtmlCreator.deBBC(overviewField, false);
            if (deBBC.length() != 0 && OVERVIEW_LENGTH != null) {
                return deBBC.substring(0, Math.min(deBBC.length(), OVERVIEW_LENGTH));
            } else {
                return deBBC;
            }
        }

    }

    public void addField(EntryField entryField) {
        this.fields.add(entryField);
    }

    /**
     * Compares relative paths, not full URLs, so URLs that differ only in the part relativeUrl
     * drops resolve to the same attachment. Returns the first match, or null when the URL has no
     * relative path or nothing matches.
     */
    @Nullable
    public Attachment getAttachmentFromUrl(String url) {
        String urlPath = Attachment.relativeUrl(url);

        if (urlPath != null) {
            for (Attachment attachment : attachments) {
                String attachmentPath = attachment.relativeUrl();
                if (attachmentPath != null && attachmentPath.equals(urlPath)) {
                    return attachment;
                }
            }
        }

        return null;
    }

    /**
     * A null stored version always counts as different; otherwise string equality decides, so
     * stored "3" against "3" gives false, and against "4" or null gives true.
     */
    public boolean isVersionDifferent(String version) {
        if(this.version != null) {
            return !this.version.equals(version);
        }

        return true;
    }

    /**
     * Switching on a null structure throws NullPointerException; after setStructure the value is
     * at least UNDEFINED, which falls to NORMAL. Only LINKS, DOCUMENTS or NORMAL are returned
     * here.
     */
    public EntryLayoutTemplate layoutTemplate() {
        switch(structure) {
            case KEY_CONCEPTS:
            case KEY_CONCEPTS_SECOND_OPTION:
                return EntryLayoutTemplate.LINKS;
            case CONSOLIDATION:
                return EntryLayoutTemplate.DOCUMENTS;
            default:
                return EntryLayoutTemplate.NORMAL;
        }
    }
}
