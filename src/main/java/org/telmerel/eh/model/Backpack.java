/*
 * Holds an in-memory list of backpack entries and offers static helpers that pass entry ids to the
 * shared DataSynchronizer, which adds them to or removes them from the backpack.
 */
package org.telmerel.eh.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.telmerel.eh.sync.DataSynchronizer;

public class Backpack {

    /**
     * Key string published for other code; nothing in this class reads it.
     */
    public static final String BACKPACK_NEEDS_SYNC_KEY = "BackpackNeedsSync";

    private List<Entry> entries = new ArrayList<Entry>();

    public List<Entry> getEntries() {
        return entries;
    }

    public void setEntries(List<Entry> entries) {
        this.entries = entries;
    }

    public void addEntry(Entry entry) {
        entries.add(entry);
    }

    /**
     * List.remove relies on Entry.equals, which compares ids only, so any Entry with the same id
     * removes the first match.
     */
    public void removeEntry(Entry entry) {
        entries.remove(entry);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("Backpack{");
        sb.append("entries=[");
        for (Entry entry : entries) {
            sb.append("entry{");
            sb.append("id=" + entry.getId());
            sb.append(", title=" + entry.getTitle());
            sb.append("}");
        }
        sb.append("]");
        sb.append("}");

        return sb.toString();
    }

    /**
     * Resolves DataSynchronizer through getInstance on each call; the entries list held by a
     * Backpack object is not changed here.
     */
    public static void removeEntries(Context context, long[] backpackIds) {
        DataSynchronizer.getInstance(context).removeEntriesFromBackpack(backpackIds);
    }

    public static void addEntries(Context context, long[] backpackIds) {
        DataSynchronizer.getInstance(context).addEntriesToBackpack(backpackIds);
    }

}
