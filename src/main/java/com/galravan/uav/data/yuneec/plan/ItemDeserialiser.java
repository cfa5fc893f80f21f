/*
 * Turns each JSON mission item into the matching Item subclass. deserialize reads the type member,
 * and for complex items it reads complexItemType; the same object is then handed back to Gson with
 * a concrete class, which Gson binds reflectively. Because the adapter is registered for Item
 * alone, these nested calls do not re-enter it.
 */
package com.galravan.uav.data.yuneec.plan;

import java.lang.reflect.Type;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class ItemDeserialiser implements JsonDeserializer<Item> {
    private Item complexItem(JsonObject jsonObject, JsonDeserializationContext context) {
        // Matching is exact and case-sensitive, CorridorScan against lowercase survey; any other
        // value throws IllegalStateException.
        String complexItemType = jsonObject.get("complexItemType").getAsString();

        switch (complexItemType) {
            case "CorridorScan":
                return context.deserialize(jsonObject, CorridorScan.class);

            case "survey":
                return context.deserialize(jsonObject, Survey.class);
        }

        throw new IllegalStateException("Unknown complex type " + complexItemType);
    }

    private Item simpleItem(JsonObject jsonObject, JsonDeserializationContext context) {
        return context.deserialize(jsonObject, SimpleItem.class);
    }

    @Override
    public Item deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) {
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        // An absent type member makes get return null and this line throw NullPointerException,
        // and an element that is not an object fails at getAsJsonObject.
        String itemType = jsonObject.get("type").getAsString();

        switch (itemType) {
            case "ComplexItem":
                return complexItem(jsonObject, context);

            case "SimpleItem":
                return simpleItem(jsonObject, context);
        }

        throw new IllegalStateException("Unknown item type " + itemType);
    }
}
