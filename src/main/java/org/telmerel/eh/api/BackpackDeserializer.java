/*
 * Turns a favorites-style response of the form data.entries[] into a Backpack. Each array element
 * is handed to the Gson context as an Entry, so the Entry deserializer registered there builds it,
 * and the entries are added in array order.
 */
package org.telmerel.eh.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.telmerel.eh.model.Backpack;
import org.telmerel.eh.model.Entry;

public class BackpackDeserializer implements JsonDeserializer<Backpack>
{
    /**
     * This method will create a Backpack filled with Entry instances built from the JsonElement named "entries".
     */
    @Override
    public Backpack deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        Backpack backpack = new Backpack();
        JsonObject jsonData = json.getAsJsonObject().getAsJsonObject("data");
        // A response without a data object yields an empty Backpack rather than an error.
        if (jsonData != null) {
            JsonArray jsonEntries = jsonData.get("entries").getAsJsonArray();
            for (int e=0; e<jsonEntries.size(); e++) {
                Entry entry = context.deserialize(jsonEntries.get(e).getAsJsonObject(), Entry.class);
                backpack.addEntry(entry);
            }

        }
        return backpack;
    }
}
