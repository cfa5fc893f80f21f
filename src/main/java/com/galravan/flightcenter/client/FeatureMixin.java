/*
 * Supplies Jackson annotations for FeatureWithExpiry without changing that class: FeaturesTask
 * registers this mixin, so the featureType field is read through the custom deserializer below.
 * The deserializer maps the JSON text to a FeatureType constant, falling back to UNKNOWN for any
 * name it does not recognise.
 */
package com.galravan.flightcenter.client;

import android.util.Log;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.galravan.flightclient.model.FeatureType;

import java.io.IOException;

public class FeatureMixin {
    /**
     * The field name must match the target class's field for Jackson to apply this annotation
     * there.
     */
    @JsonDeserialize(using = FeatureDeserializer.class)
    private FeatureType featureType;

    public static class FeatureDeserializer extends JsonDeserializer<FeatureType> {

        @Override
        public FeatureType deserialize(JsonParser jsonParser,
                DeserializationContext deserializationContext) throws IOException {
            // The text is trimmed and then compared case-sensitively with each constant name, so "
            // X " matches a constant named X but "x" does not.
            String parsedType = jsonParser.getText().trim();

            for (FeatureType type : FeatureType.values()) {
                if (type.name().equals(parsedType)) {
                    Log.i("Mixin", "Got feature type " + type);
                    return type;
                }
            }

            Log.w("Mixin", "Unknown feature type " + parsedType);
            // Falling back instead of throwing lets a response with unrecognised feature types
            // still deserialize.
            return FeatureType.UNKNOWN;
        }
    }

}
