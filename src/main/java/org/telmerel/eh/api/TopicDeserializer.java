/*
 * Walks a topic object recursively, reading plain fields with defaults for absent keys and
 * descending into "childTopics" with the current topic's id as the fallback parent.
 */
package org.telmerel.eh.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.telmerel.eh.model.Topic;

/**
 * Builds a Topic, with its child topics and entry ids, from an object that may be wrapped in
 * "data". A child's parent is the topic it is nested in unless it names its own "parentId".
 */
public class TopicDeserializer implements JsonDeserializer<Topic>
{
    @Override
    public Topic deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        JsonObject jsonObject = json.getAsJsonObject();
        JsonObject dataObject = jsonObject.getAsJsonObject("data");
        if (dataObject != null) {
            jsonObject = dataObject;
        }
        // Top-level topics start with parent 0, which marks a main topic:
        // MainActivity.onTopicSelected stops its walk up the tree at parent 0.
        return deserializeTopic(jsonObject, 0);
    }

    private Topic deserializeTopic(JsonObject jsonObject, long parentId) {
        Topic topic = new Topic();

        JsonElement elem = jsonObject.get("id");
        topic.setId(elem != null ? elem.getAsLong() : 0);

        elem = jsonObject.get("name");
        topic.setName(elem != null ? elem.getAsString() : null);

        elem = jsonObject.get("description");
        // Description and cssClassName also accept JSON null; both end up null when the key is
        // absent or null.
        topic.setDescription(elem != null && !elem.isJsonNull() ? elem.getAsString() : null);

        elem = jsonObject.get("type");
        topic.setType(elem != null ? elem.getAsString() : null);

        elem = jsonObject.get("cssClassName");
        topic.setCssClassName(elem != null && !elem.isJsonNull() ? elem.getAsString() : null);

        elem = jsonObject.get("hasSeeAllEntries");
        // An absent flag reads as false.
        topic.setHasSeeAllEntries(elem != null && elem.getAsBoolean());

        elem = jsonObject.get("parentId");
        // E.g. a child nested under topic 7 with no "parentId" gets 7; with "parentId": 3 it keeps
        // 3.
        topic.setParentCategoryId(elem != null ? elem.getAsLong() : parentId);

        elem = jsonObject.get("entries");
        if (elem != null) {
            // Only entry ids are stored here, appended to the topic's entries list in array order.
            for (JsonElement entryId : elem.getAsJsonArray()) {
                topic.getEntries().add(entryId.getAsLong());
            }
        }

        elem = jsonObject.get("childTopics");
        if (elem != null) {
            JsonArray children = elem.getAsJsonArray();
            for (int i = 0; i < children.size(); i++) {
                // Each child is fully built before it is added, so its subtree is complete when
                // attached; a parent without "id" has id 0, so its children fall back to parent 0.
                topic.addChildTopic(deserializeTopic(children.get(i).getAsJsonObject(), topic.getId()));
            }
        }

        return topic;
    }
}
