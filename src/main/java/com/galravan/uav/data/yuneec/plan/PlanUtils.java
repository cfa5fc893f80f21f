/*
 * Parses a JSON plan into a Plan, using ItemDeserialiser for mission items.
 */
package com.galravan.uav.data.yuneec.plan;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class PlanUtils {
    public static Plan readPlan(InputStream in) throws IOException {
        Gson gson = new GsonBuilder().registerTypeAdapter(Item.class, new ItemDeserialiser()).create();

        // Decodes with the platform default charset, and closing the reader also closes in.
        try (InputStreamReader reader = new InputStreamReader(in)) {
            return gson.fromJson(reader, Plan.class);
        }
    }
}
