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

import org.telmerel.eh.model.Topic;

/**
 * Builds the topics listed under "topics" in an object that may be wrapped in "data": an entry,
 * or the bundled initial topics. Each topic is built by TopicDeserializer.
 */
public class TopicListDeserializer implements JsonDeserializer<List<Topic>>
{
    @Override
    public List<Topic> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        List<Topic> topics = new ArrayList<>();
        JsonObject jsonObject = json.getAsJsonObject();
        JsonObject dataObject = jsonObject.getAsJsonObject("data");
        if (dataObject != null) {
            jsonObject = dataObject;
        }
        JsonArray jsonTopics = jsonObject.getAsJsonArray("topics");
        if (jsonTopics != null) {
            TopicDeserializer topicDeserializer = new TopicDeserializer();
            for (JsonElement jsonTopic : jsonTopics) {
                topics.add(topicDeserializer.deserialize(jsonTopic, Topic.class, context));
            }
        }
        return topics;
    }
}
