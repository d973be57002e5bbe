package com.quamefen.quamefen.Presentation.ui.poi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Reads one value of a server answer, with a default for a missing or null key.
 */
public class JsonUtils {

    /**
     * true, 1, "1" and "true" count as true.
     */
    public static boolean getBoolean(JsonObject jsonObject, String key, boolean defaultValue) {
        JsonElement element = jsonObject.get(key);
        if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) {
            return defaultValue;
        }
        if (element.getAsJsonPrimitive().isBoolean()) {
            return element.getAsBoolean();
        }
        String value = element.getAsString();
        return value.equals("1") || value.equalsIgnoreCase("true");
    }

    public static String getString(JsonObject jsonObject, String key, String defaultValue) {
        JsonElement element = jsonObject.get(key);
        if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) {
            return defaultValue;
        }
        return element.getAsString();
    }
}
