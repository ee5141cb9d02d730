/*
 * Turns one JSON argument entry into an Argument, accepting either a bare string or an object with
 * optional rules, value and values keys. Gson calls it through the adapter registered in
 * RunClientTask. Rules and values go back to the context, while value is read by hand because it
 * may be a string or an array.
 */
package net.quaverel.stem.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Custom deserializer for MinecraftVersionInfo.Argument to handle both string and object formats.
 */
public class ArgumentDeserializer implements JsonDeserializer<MinecraftVersionInfo.Argument> {

    @Override
    public MinecraftVersionInfo.Argument deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        MinecraftVersionInfo.Argument arg = new MinecraftVersionInfo.Argument();

        // A primitive such as "--demo" becomes value "--demo", with rules and values left null.
        if (json.isJsonPrimitive()) {
            // Simple string argument
            arg.value = json.getAsString();
            return arg;
        }

        // JSON null or an array yields an Argument whose fields are all null.
        if (!json.isJsonObject()) {
            return arg;
        }

        JsonObject obj = json.getAsJsonObject();

        // Parse rules if present
        if (obj.has("rules")) {
            arg.rules = context.deserialize(obj.get("rules"),
                new TypeToken<List<MinecraftVersionInfo.Rule>>(){}.getType());
        }

        // Parse value (can be string or array)
        if (obj.has("value")) {
            JsonElement val = obj.get("value");
            if (val.isJsonPrimitive()) {
                arg.value = val.getAsString();
            } else if (val.isJsonArray()) {
                List<String> list = new ArrayList<>();
                // Each element is read with getAsString, so ["--width", "${resolution_width}"]
                // becomes a two-item List<String> in value.
                for (JsonElement e : val.getAsJsonArray()) {
                    list.add(e.getAsString());
                }
                arg.value = list;
            }
        }

        // Parse values (always array)
        if (obj.has("values")) {
            arg.values = context.deserialize(obj.get("values"),
                new TypeToken<List<String>>(){}.getType());
        }

        return arg;
    }
}
