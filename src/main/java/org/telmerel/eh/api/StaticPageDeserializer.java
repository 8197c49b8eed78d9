/*
 * Maps an API response onto a new StaticPage, copying only the name and the HTML and leaving every
 * other field as a new object has it.
 */
package org.telmerel.eh.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.telmerel.eh.model.StaticPage;

/**
 * Builds a StaticPage from "data": {"name", "html"}. The id is the one it was requested by.
 */
public class StaticPageDeserializer implements JsonDeserializer<StaticPage>
{
    @Override
    public StaticPage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        StaticPage staticPage = new StaticPage();
        JsonObject jsonData = json.getAsJsonObject().getAsJsonObject("data");
        // Without "data" the page comes back with nothing set; a missing key leaves that field
        // null.
        if (jsonData != null) {
            JsonElement elem = jsonData.get("name");
            staticPage.setName(elem != null ? elem.getAsString() : null);

            elem = jsonData.get("html");
            staticPage.setHtml(elem != null ? elem.getAsString() : null);
        }
        return staticPage;
    }
}
