/*
 * Builds an Entry from JSON that is either bare or wrapped in a data object, copying known keys
 * one by one. Tags and topics go through separate Gson instances built for the call with the list
 * deserializers. Attachments and fields are delegated element by element to the calling context.
 * Absent keys leave the Entry default in place or set null, 0 or false, depending on the key.
 */
package org.telmerel.eh.api;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.telmerel.eh.model.Attachment;
import org.telmerel.eh.model.Entry;
import org.telmerel.eh.model.EntryField;
import org.telmerel.eh.model.Tag;
import org.telmerel.eh.model.Topic;

public class EntryDeserializer implements JsonDeserializer<Entry>
{

    @Override
    public Entry deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        JsonObject jsonObject = json.getAsJsonObject();
        JsonObject dataObject = jsonObject.getAsJsonObject("data");
        // Unwrapping lets one deserializer serve both a single-entry response like {"data":{...}}
        // and the bare entry objects that BackpackDeserializer passes in.
        if(dataObject!= null)
        {
            jsonObject = dataObject;
        }
        Entry entry = new Entry();

        JsonElement tagsElement = jsonObject.get("tags");
        if(tagsElement!= null)
        {
            // The whole entry object, not just the tags element, is handed to TagListDeserializer;
            // the presence check above only decides whether it runs.
            List<Tag> tagList = new GsonBuilder().registerTypeAdapter(
                    new TypeToken<List<Tag>>(){}.getType(),
                    new TagListDeserializer()
            ).create().fromJson(
                    jsonObject,
                    new TypeToken<List<Tag>>(){}.getType()
            );

            entry.setTags(tagList);
        }

        JsonElement elem = jsonObject.get("id");
        // A missing id becomes 0.
        entry.setId(elem != null ? elem.getAsLong() : 0);

        JsonElement topicsElement = jsonObject.get("topics");
        if(topicsElement!= null)
        {
            // Same pattern as tags: the full entry object goes to TopicListDeserializer through a
            // Gson built just for this call.
            List<Topic> topics = new GsonBuilder().registerTypeAdapter(
                    new TypeToken<List<Topic>>(){}.getType(),
                    new TopicListDeserializer()
            ).create().fromJson(
                    jsonObject,
                    new TypeToken<List<Topic>>(){}.getType()
            );
            entry.setTopics(topics);
        }
        elem = jsonObject.get("title");
        // Absent and JSON-null titles both become null; the same rule holds for attachmentsTitle,
        // headerCssClass and version.
        entry.setTitle(elem != null && !elem.isJsonNull() ? elem.getAsString() : null);

        elem = jsonObject.get("structure");
        // The setter is skipped when the key is absent or null, so whatever Entry holds by
        // default is kept.
        if (elem != null && !elem.isJsonNull()) {
            entry.setStructure(elem.getAsString());
        }

       elem = jsonObject.get("attachmentsTitle");
        entry.setAttachmentsTitle(elem != null && !elem.isJsonNull() ? elem.getAsString() : null);

        // Attachments are set only when the key exists. An empty array sets an empty list, while a
        // missing key leaves whatever Entry holds.
        List<Attachment> attachments = new ArrayList<>();
        elem = jsonObject.get("attachments");
        if(elem != null)
        {
            JsonArray attachmentElems = elem.getAsJsonArray();
            if(attachmentElems!= null)
            {
                for(int i=0;i<attachmentElems.size();i++)
                {
                    // Going through the context applies any adapter registered for Attachment on
                    // the outer Gson.
                    Attachment attachment = context.deserialize(attachmentElems.get(i).getAsJsonObject(), Attachment.class);
                    attachments.add(attachment);
                }
                entry.setAttachments(attachments);
            }

        }

        elem = jsonObject.get("headerCssClass");
        entry.setHeaderCssClass(elem != null && !elem.isJsonNull() ? elem.getAsString() : null);

        List<EntryField> entryFields = new ArrayList<>();
        elem = jsonObject.get("fields");
        if(elem != null)
        {
            JsonArray fieldElems = elem.getAsJsonArray();
            if(fieldElems!= null)
            {
                for(int i=0;i<fieldElems.size();i++)
                {
                    EntryField entryField = context.deserialize(fieldElems.get(i).getAsJsonObject(), EntryField.class);
                    entryFields.add(entryField);
                }
                // Same rule as attachments: fields is replaced only when the key is present.
                entry.setFields(entryFields);
            }

        }

        elem = jsonObject.get("version");
        entry.setVersion(elem != null && !elem.isJsonNull() ? elem.getAsString() : null);

        elem = jsonObject.get("passwordProtected");
        // A missing flag reads as false, meaning not protected.
        entry.setPasswordProtected(elem != null ? elem.getAsBoolean() : false);

        return entry;

    }
}
