/*
 * Stand-in for the app's own service (the calls under Configuration.SERVER_BASE): one small HTTP
 * server on 127.0.0.1. Sign-in is a plain stand-in that keeps accounts in memory; the licence
 * calls (getFeatures, postUpdate, requestMappingTrial) always refuse: no feature, no trial.
 */
package com.galravan.stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public class ServiceStandIn extends NanoHTTPD {
    private static ServiceStandIn running;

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
            case "locationSearch":
                // A JSON string: the name of the nearest place.
                return json("\"" + nearestPlace(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lng"))) + "\"");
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

    /** Places the reverse lookup answers from: name, latitude, longitude. */
    private static final Object[][] PLACES = {{"Greenwich Park, London", 51.4769, 0.0005},
            {"Hyde Park, London", 51.5073, -0.1657}, {"Snowdon, Gwynedd", 53.0685, -4.0763},
            {"Central Park, New York", 40.7812, -73.9665}};

    /** The name of the place nearest to the point (on a flat plane, enough for places this far apart). */
    static String nearestPlace(double lat, double lng) {
        Object[] nearest = PLACES[0];
        for (Object[] place : PLACES) {
            if (Math.hypot((double) place[1] - lat, (double) place[2] - lng)
                    < Math.hypot((double) nearest[1] - lat, (double) nearest[2] - lng)) {
                nearest = place;
            }
        }
        return (String) nearest[0];
    }

    static Response json(String text) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", text);
    }

    private static Response status(String status) {
        return json("{\"status\":\"" + status + "\"}");
    }
}
