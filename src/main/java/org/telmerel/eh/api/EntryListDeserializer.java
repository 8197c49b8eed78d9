/*
 * Gson calls this for a List<Entry> target. It unwraps the response and hands each array element
 * back to the context, so the list holds the entries in array order.
 */
package org.telmerel.eh.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.telmerel.eh.model.Entry;

/**
 * Builds the entries listed under "entries" in "data". Each element goes through the context, so
 * the registered EntryDeserializer builds it.
 */
public class EntryListDeserializer implements JsonDeserializer<List<Entry>>
{
    @Override
    public List<Entry> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        List<Entry> entries = new ArrayList<>();
        JsonObject jsonData = json.getAsJsonObject().getAsJsonObject("data");
        // A response without "data" gives an empty list rather than an error.
        if (jsonData != null) {
            JsonArray jsonEntries = jsonData.get("entries").getAsJsonArray();
            for (int e = 0; e < jsonEntries.size(); e++) {
                entries.add((Entry) context.deserialize(jsonEntries.get(e).getAsJsonObject(), Entry.class));
            }
        }
        return entries;
    }
}
