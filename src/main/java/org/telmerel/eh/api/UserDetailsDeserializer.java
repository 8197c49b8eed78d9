/*
 * Builds a User from a response wrapped in a data object, copying firstName, lastName and token. A
 * missing data object gives a User with none of them set, and a missing key sets that field to
 * null.
 */
package org.telmerel.eh.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.telmerel.eh.model.User;

public class UserDetailsDeserializer implements JsonDeserializer<User> {

    /**
     * This method will fetch the specific key:value pair from the outer object named as "data"
     */
    @Override
    public User deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        User user = new User();
        // Only the nested data object is read; keys at the outer level are ignored.
        JsonObject jsonDataObject = jsonObject.getAsJsonObject("data");
        if(jsonDataObject != null)
        {
            JsonElement elem = jsonDataObject.get("firstName");
            user.setFirstName(elem != null ? elem.getAsString() : null);

            elem = jsonDataObject.get("lastName");
            user.setLastName(elem != null ? elem.getAsString() : null);

            elem = jsonDataObject.get("token");
            user.setToken(elem != null ? elem.getAsString() : null);
        }

        return user;
    }
}
