/*
 * Reads tags out of a Gson tree into Tag objects, unwrapping a "data" object first when one is
 * present, so the same code serves a full response and an object that is already unwrapped.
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

import org.telmerel.eh.model.Tag;

/**
 * Builds the tags listed under "tags", each {"id", "name"}, in an object that may be wrapped in
 * "data": an entry or the tag list.
 */
public class TagListDeserializer implements JsonDeserializer<List<Tag>>
{
    @Override
    public List<Tag> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        List<Tag> tags = new ArrayList<>();
        JsonObject jsonObject = json.getAsJsonObject();
        JsonObject dataObject = jsonObject.getAsJsonObject("data");
        if (dataObject != null) {
            jsonObject = dataObject;
        }
        JsonArray jsonTags = jsonObject.getAsJsonArray("tags");
        // No "tags" array gives an empty list; tags keep the order of the array.
        if (jsonTags != null) {
            for (JsonElement jsonTag : jsonTags) {
                JsonObject tagObject = jsonTag.getAsJsonObject();
                Tag tag = new Tag();
                tag.setId(tagObject.get("id").getAsLong());
                // A missing name leaves the tag's name null.
                JsonElement name = tagObject.get("name");
                tag.setName(name != null ? name.getAsString() : null);
                tags.add(tag);
            }
        }
        return tags;
    }
}
