/*
 * Stand-in for the app's own service (the calls under Configuration.SERVER_BASE): one small HTTP
 * server on 127.0.0.1. Sign-in is a plain stand-in that keeps accounts in memory; the licence
 * calls (getFeatures, postUpdate, requestMappingTrial) always refuse: no feature, no trial. The
 * update brings the messages held for the email, the equipment catalogue and packs held here, and
 * the equipment sent, numbered as SyncStandIn numbers it. The address and location searches, and
 * the weather, answer from a small list of places held here.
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
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;

public class ServiceStandIn extends NanoHTTPD {
    private static ServiceStandIn running;
    private static final Gson GSON = new Gson();

    /**
     * Places the searches know: name, town, country, country code, latitude, longitude; the height
     * of the ground in metres (MapStandIn); and the weather report held for the place: temperature
     * (C), humidity (%), wind speed (m/s), wind bearing, cloud cover (%) and a note.
     */
    static final String[][] PLACES = {
            {"Greenwich Park", "London", "United Kingdom", "gb", "51.4769", "-0.0005", "47", "14.5", "72", "4.1", "225", "40", "Sunny spells"},
            {"Hyde Park", "London", "United Kingdom", "gb", "51.5073", "-0.1657", "30", "13.0", "81", "5.7", "250", "90", "Light rain"},
            {"Parc de Sceaux", "Sceaux", "France", "fr", "48.7722", "2.3014", "95", "17.5", "60", "2.6", "90", "10", "Clear"},
            {"Snowdon", "Llanberis", "United Kingdom", "gb", "53.0685", "-4.0763", "1085", "2.0", "95", "14.4", "270", "100", "Hill fog"}};

    /** The equipment catalogue that the update brings (a few of each type), and one pack of it. */
    private static final String CATALOGUE = "{availableEquipment:["
            + "{id:1,equipmentType:CONTROLLER,manufacturer:Yuneec,model:ST16,name:ST16},"
            + "{id:2,equipmentType:BATTERY,manufacturer:Yuneec,model:'5400 mAh',name:Battery},"
            + "{id:3,equipmentType:CONTROLLER,manufacturer:Yuneec,model:ST16S,name:ST16S},"
            + "{id:4,equipmentType:BATTERY,manufacturer:Yuneec,model:'6300 mAh',name:Battery},"
            + "{id:5,equipmentType:CONTROLLER,manufacturer:FrSky,model:'Taranis X9D',name:Taranis},"
            + "{id:6,equipmentType:BATTERY,manufacturer:Turnigy,model:'5000 mAh',name:Battery}],"
            + "packs:[{name:'Typhoon H',items:[{equipmentId:2,count:2},{equipmentId:1,count:1}]}]}";

    /** Email to password of each registered account. */
    public final Map<String, String> accounts = Collections.synchronizedMap(new HashMap<>());
    /** The messages held for each email: each update brings them. */
    private final Map<String, JsonArray> messages = Collections.synchronizedMap(new HashMap<>());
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
                JsonObject request = JsonParser.parseString(body.get("postData")).getAsJsonObject();
                JsonObject update = JsonParser.parseString(CATALOGUE).getAsJsonObject();
                update.add("features", new JsonArray());
                update.add("events", messages.getOrDefault(request.get("email").getAsString(), new JsonArray()));
                if (request.get("equipment").isJsonArray()) {
                    update.add("equipmentIdMap", GSON.toJsonTree(sync.numberEquipment(request)));
                    update.add("userEquipment", request.get("equipment"));
                } else {
                    update.add("userEquipment", new JsonArray());
                }
                return json("{\"status\":\"OK\",\"value\":" + update + "}");
            case "markRead":
                readEvents.add(query.get("eventIds"));
                return status("OK");
            case "weather":
                // The report of the nearest place, for the position and time asked.
                String[] report = nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lng")));
                return json("{\"latitude\":" + query.get("lat") + ",\"longitude\":" + query.get("lng")
                        + ",\"timeMillisUTC\":" + query.get("time") + ",\"temperatureC\":" + report[7]
                        + ",\"humidityPercent\":" + report[8] + ",\"windSpeedMetersSec\":" + report[9]
                        + ",\"windBearing\":" + report[10] + ",\"cloudCoverPercent\":" + report[11]
                        + ",\"weatherNote\":" + GSON.toJson(report[12]) + "}");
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

    /** Holds a message for the email, numbered after those held for it, for the next updates to bring. */
    public void addMessage(String email, String eventType, long created, String data) {
        JsonArray held = messages.computeIfAbsent(email, key -> new JsonArray());
        JsonObject message = new JsonObject();
        message.addProperty("id", held.size() + 1);
        message.addProperty("created", created);
        message.addProperty("eventType", eventType);
        message.addProperty("data", data);
        held.add(message);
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

    static String[] nearest(double lat, double lng) {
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
