/*
 * Keeps one process-wide group of entry lists (accessible, updated and deleted) and two flags that
 * callers set to record whether an update check has run or is running. Entries are added only when
 * no equal entry is present, and the truncate methods empty the lists in place.
 */
package org.telmerel.eh.model;

import java.util.ArrayList;
import java.util.List;

public class EntriesForUpdate {


    private List<Entry> accessibleEntries = new ArrayList<Entry>();
    private List<Entry> updatedEntries= new ArrayList<Entry>();
    private List<Entry> deletedEntries = new ArrayList<Entry>();

    private boolean checked = false;
    private boolean isChecking = false;

    /**
     * Created on the first getInstance call; every later call returns the same object.
     */
    private static EntriesForUpdate instance;
    protected EntriesForUpdate() {

    }

    public static EntriesForUpdate getInstance() {
        if(instance == null) {
            instance = new EntriesForUpdate();
        }
        return instance;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecking() {
        return isChecking;
    }

    public void setIsChecking(boolean isChecking) {
        this.isChecking = isChecking;
    }


    public List<Entry> getAccessibleEntries() {
        return accessibleEntries;
    }

    public List<Entry> getUpdatedEntries() {
        return updatedEntries;
    }

    /**
     * Replaces the list object itself, so a list obtained earlier from getUpdatedEntries no longer
     * sees later additions.
     */
    public void setUpdatedEntries(List<Entry> updatedEntries) {
        this.updatedEntries = updatedEntries;
    }

    public List<Entry> getDeletedEntries() {
        return deletedEntries;
    }

    public void setDeletedEntries(List<Entry> deletedEntries) {
        this.deletedEntries = deletedEntries;
    }


    /**
     * The duplicate check uses Entry.equals, which compares ids only, so a second Entry with id 42
     * but a newer version is ignored rather than replacing the stored one.
     */
    public void addAccessibleEntry(Entry entry) {
        if(!accessibleEntries.contains(entry)) {
            this.accessibleEntries.add(entry);
        }
    }

    public void addDeletedEntry(Entry entry) {
        if(!deletedEntries.contains(entry)) {
            this.deletedEntries.add(entry);
        }
    }

    public void addUpdatedEntry(Entry entry) {
        if(!updatedEntries.contains(entry)) {
            this.updatedEntries.add(entry);
        }
    }

    /**
     * Clears all three lists in place; the checked and isChecking flags keep their values.
     */
    public void truncateAllCachedData() {
        truncateAccessibleEntries();
        truncateUpdatedEntries();
        truncateDeletedEntries();
    }

    public void truncateAccessibleEntries() {
        accessibleEntries.clear();
    }

    public void truncateUpdatedEntries() {
        updatedEntries.clear();
    }

    public void truncateDeletedEntries() {
        deletedEntries.clear();
    }

}
