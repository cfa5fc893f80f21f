/*
 * Stand-in for the app's own service (the calls under Configuration.SERVER_BASE): one small HTTP
 * server on 127.0.0.1. Sign-in is a plain stand-in that keeps accounts in memory; the licence
 * calls (getFeatures, postUpdate, requestMappingTrial) always refuse: no feature, no trial. The
 * address and location searches answer from a small list of places held here.
 */
package com.galravan.stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fi.iki.elonen.NanoHTTPD;

public class ServiceStandIn extends NanoHTTPD {
    private static ServiceStandIn running;
    private static final Gson GSON = new Gson();

    /** Places the searches know: name, town, country, country code, latitude, longitude. */
    static final String[][] PLACES = {
            {"Greenwich Park", "London", "United Kingdom", "gb", "51.4769", "-0.0005"},
            {"Hyde Park", "London", "United Kingdom", "gb", "51.5073", "-0.1657"},
            {"Parc de Sceaux", "Sceaux", "France", "fr", "48.7722", "2.3014"},
            {"Snowdon", "Llanberis", "United Kingdom", "gb", "53.0685", "-4.0763"}};

    /** Email to password of each registered account. */
    public final Map<String, String> accounts = Collections.synchronizedMap(new HashMap<>());
    /** The eventIds parameter of each markRead call, as sent. */
    public final List<String> readEvents = Collections.synchronizedList(new ArrayList<>());
    /** Each path called, in order. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** The sync server's routes: equipment ids, uploaded files and the quotas it reports. */
    public final SyncStandIn sync = new SyncStandIn();

    public ServiceStandIn() throws IOException {
        super("127.0.0.1", 0);
        start(SOCKET_READ_TIMEOUT, true);
    }

    /**
     * Starts the stand-in once for this process and points the app at it through the
     * flightcenter.server setting, before the app reads it.
     */
    public static synchronized ServiceStandIn forApp() throws IOException {
        if (running == null) {
            running = new ServiceStandIn();
            System.setProperty("flightcenter.server", "http://127.0.0.1:" + running.getListeningPort() + "/api/");
            System.setProperty("flightcenter.maps", "http://127.0.0.1:" + new MapStandIn().getListeningPort() + "/");
            // Video uploads go on to S3: its stand-in takes them.
            S3StandIn.forApp();
        }
        return running;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String path = session.getUri().replaceFirst("^/api/", "");
        calls.add(path);
        Map<String, String> body = new HashMap<>();
        try {
            session.parseBody(body);
        } catch (IOException | ResponseException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.getMessage());
        }
        Map<String, String> query = new HashMap<>();
        session.getParameters().forEach((key, values) -> query.put(key, values.get(0)));
        String email = query.get("email");
        switch (path) {
            case "addDevice":
                String password = accounts.get(email);
                return status(password == null ? "UNKNOWN_USER"
                        : password.equals(query.get("password")) ? "OK" : "INVALID_PASSWORD");
            case "checkEmailAvailable":
                return status(accounts.containsKey(email) ? "USER_EXISTS" : "OK");
            case "registerTyphoonUser":
                if (email == null || accounts.containsKey(email)) {
                    return json("{\"status\":\"USER_EXISTS\",\"value\":false}");
                }
                accounts.put(email, query.get("password"));
                return json("{\"status\":\"OK\",\"value\":true}");
            case "getFeatures":
            case "requestMappingTrial":
                return status("ERROR");
            case "postUpdate":
                // The update is taken with no feature in it: logged in, nothing unlocked.
                return json("{\"status\":\"OK\",\"value\":{\"features\":[],\"events\":[],\"userEquipment\":[]}}");
            case "markRead":
                readEvents.add(query.get("eventIds"));
                return status("OK");
            case "weather":
                return json("{\"latitude\":" + query.get("lat") + ",\"longitude\":" + query.get("lng")
                        + ",\"timeMillisUTC\":" + query.get("time") + ",\"weatherNote\":\"No report\"}");
            case "addressSearch":
                return json(GSON.toJson(GSON.toJson(addresses(query.get("address"), Integer.parseInt(query.get("results"))))));
            case "locationSearch":
                // A JSON string: the name and town of the nearest place.
                String[] nearest = nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lng")));
                return json(GSON.toJson(nearest[0] + ", " + nearest[1]));
            case "postEquipment":
            case "uploadStatus":
            case "videoUpload":
            case "imageUpload":
            case "summaryUpload":
            case "thumbUpload":
            case "fileUpdate":
                return sync.serve(path, query, body);
            default:
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found: " + path);
        }
    }

    /** The places whose name holds the text, as the search service lists them. */
    private static JsonArray addresses(String text, int results) {
        JsonArray found = new JsonArray();
        for (String[] place : PLACES) {
            if (found.size() < results && displayName(place).toLowerCase().contains(text.toLowerCase())) {
                JsonObject address = new JsonObject();
                address.addProperty("road", place[0]);
                address.addProperty("city", place[1]);
                address.addProperty("country", place[2]);
                address.addProperty("country_code", place[3]);
                JsonObject entry = new JsonObject();
                entry.addProperty("lat", place[4]);
                entry.addProperty("lon", place[5]);
                entry.addProperty("display_name", displayName(place));
                entry.add("address", address);
                found.add(entry);
            }
        }
        return found;
    }

    private static String[] nearest(double lat, double lng) {
        String[] nearest = PLACES[0];
        for (String[] place : PLACES) {
            if (distance(place, lat, lng) < distance(nearest, lat, lng)) {
                nearest = place;
            }
        }
        return nearest;
    }

    private static double distance(String[] place, double lat, double lng) {
        return Math.hypot(Double.parseDouble(place[4]) - lat,
                (Double.parseDouble(place[5]) - lng) * Math.cos(Math.toRadians(lat)));
    }

    private static String displayName(String[] place) {
        return place[0] + ", " + place[1] + ", " + place[2];
    }

    static Response json(String text) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", text);
    }

    private static Response status(String status) {
        return json("{\"status\":\"" + status + "\"}");
    }
}
