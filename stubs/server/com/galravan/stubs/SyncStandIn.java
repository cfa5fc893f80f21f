/*
 * Stand-in for the sync server's calls under Configuration.SERVER_BASE (postEquipment, uploadStatus,
 * videoUpload, imageUpload, summaryUpload, thumbUpload, fileUpdate), served by ServiceStandIn: it
 * numbers new equipment, keeps each uploaded file with its fields under the uuid it answers, hands
 * out an S3 key with session credentials for each video, and reports the quotas it is given. The
 * update (ServiceStandIn's postUpdate) numbers new equipment here too.
 */
package com.galravan.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;

public class SyncStandIn {
    /** A file as received: the path it was sent to, its form fields (file holds its name) and bytes. */
    public static class Upload {
        public final String path;
        public final Map<String, String> fields;
        public final byte[] bytes;

        Upload(String path, Map<String, String> fields, byte[] bytes) {
            this.path = path;
            this.fields = fields;
            this.bytes = bytes;
        }
    }

    /** What uploadStatus reports: images and videos allowed per summary, and the status text. */
    public int imageQuota = 10;
    public int videoQuota = 2;
    public boolean canUploadSummary = true;
    public String uploadStatus = "Uploads open";
    /** Images and summaries by the uuid answered; fileUpdate replaces one. */
    public final Map<String, Upload> files = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Thumbnails by the uuid or video key they were sent for. */
    public final Map<String, Upload> thumbs = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The fields of each videoUpload request, by the key answered. */
    public final Map<String, Map<String, String>> videos = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Server ids given to equipment, by email and local id. */
    private final Map<String, Long> equipmentIds = new HashMap<>();
    private static final Gson GSON = new Gson();

    synchronized Response serve(String path, Map<String, String> fields, Map<String, String> body) {
        switch (path) {
            case "uploadStatus":
                return ServiceStandIn.json("{\"imageQuota\":" + imageQuota + ",\"videoQuota\":" + videoQuota
                        + ",\"canUploadSummary\":" + canUploadSummary + ",\"uploadStatus\":" + GSON.toJson(uploadStatus) + "}");
            case "postEquipment":
                Map<String, Long> idMap = numberEquipment(JsonParser.parseString(body.get("postData")).getAsJsonObject());
                return ServiceStandIn.json("{\"status\":\"OK\",\"value\":{\"equipmentIdMap\":" + GSON.toJson(idMap) + "}}");
            case "videoUpload":
                String key = UUID.randomUUID() + "-" + fields.get("name");
                videos.put(key, fields);
                Map<String, String> grant = new LinkedHashMap<>();
                grant.put("bucket", "flightcenter-media");
                grant.put("path", fields.get("deviceId") + "/");
                grant.put("fileKey", key);
                grant.put("sessionKey", UUID.randomUUID().toString());
                grant.put("sessionSecret", UUID.randomUUID().toString());
                grant.put("sessionToken", UUID.randomUUID().toString());
                return ServiceStandIn.json(GSON.toJson(grant));
        }
        if (body.get("file") == null) {
            return NanoHTTPD.newFixedLengthResponse(Response.Status.BAD_REQUEST, NanoHTTPD.MIME_PLAINTEXT, "No file");
        }
        Upload upload;
        try {
            upload = new Upload(path, fields, Files.readAllBytes(Paths.get(body.get("file"))));
        } catch (IOException e) {
            return NanoHTTPD.newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, e.getMessage());
        }
        String uuid = path.equals("fileUpdate") ? fields.get("uuid")
                : path.equals("thumbUpload") ? fields.get("fileId") : UUID.randomUUID().toString();
        if (path.equals("fileUpdate") && !files.containsKey(uuid)) {
            return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Unknown file " + uuid);
        }
        (path.equals("thumbUpload") ? thumbs : files).put(uuid, upload);
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, NanoHTTPD.MIME_PLAINTEXT, uuid);
    }

    /** Numbers each new (negative) id of the request's equipment in place, and maps it to its number. */
    synchronized Map<String, Long> numberEquipment(JsonObject request) {
        Map<String, Long> idMap = new HashMap<>();
        for (JsonElement item : request.getAsJsonArray("equipment")) {
            long id = item.getAsJsonObject().get("id").getAsLong();
            if (id < 0) {
                String local = request.get("email").getAsString() + id;
                idMap.put(Long.toString(id), equipmentIds.computeIfAbsent(local, name -> 100L + equipmentIds.size()));
                item.getAsJsonObject().addProperty("id", idMap.get(Long.toString(id)));
            }
        }
        return idMap;
    }
}
