/*
 * Contract for values the store writes to and rebuilds from JSON objects.
 */
package fr.torrovio.api;

import com.google.gson.JsonObject;

public interface IJsonSerializable {
    JsonObject toJson();
    void fromJson(JsonObject json);
}
