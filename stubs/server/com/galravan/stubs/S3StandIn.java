/*
 * Stand-in for S3 storage, where SyncTask's S3 client sends video (its endpoint is the
 * flightcenter.s3 setting): a small HTTP server on 127.0.0.1 that keeps each object PUT to it,
 * path-style (/bucket/key), and answers with its MD5 as the ETag, as S3 does for a single PUT.
 */
package com.galravan.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public class S3StandIn extends NanoHTTPD {
    private static S3StandIn running;

    /** Each object stored, by /bucket/key. */
    public final Map<String, byte[]> objects = Collections.synchronizedMap(new HashMap<>());

    public S3StandIn() throws IOException {
        super("127.0.0.1", 0);
        start(SOCKET_READ_TIMEOUT, true);
    }

    /** Starts the stand-in once for this process and points the flightcenter.s3 setting at it. */
    public static synchronized S3StandIn forApp() throws IOException {
        if (running == null) {
            running = new S3StandIn();
        }
        System.setProperty("flightcenter.s3", "http://127.0.0.1:" + running.getListeningPort());
        return running;
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Only PUT is answered. S3 would also serve GET, HEAD and DELETE on a stored object.
        if (session.getMethod() != Method.PUT) {
            return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, MIME_PLAINTEXT, "Only PUT is kept");
        }
        Map<String, String> body = new HashMap<>();
        try {
            session.parseBody(body);
            byte[] object = Files.readAllBytes(Paths.get(body.get("content")));
            // Chunk signatures are dropped without checking, where S3 verifies each one.
            if ("STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(session.getHeaders().get("x-amz-content-sha256"))) {
                object = decodeChunks(object);
            }
            objects.put(session.getUri(), object);
            Response response = newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "");
            response.addHeader("ETag", "\"" + String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(object))) + "\"");
            return response;
        } catch (IOException | ResponseException | NoSuchAlgorithmException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.getMessage());
        }
    }

    /** The data of a signed aws-chunked body: chunks of "hex size;chunk-signature=...\r\n", data, "\r\n", to size 0. */
    private static byte[] decodeChunks(byte[] body) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int at = 0; ; ) {
            String header = new String(body, at, Math.min(100, body.length - at), StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.substring(0, header.indexOf(';')), 16);
            at += header.indexOf("\r\n") + 2;
            if (size == 0) {
                return data.toByteArray();
            }
            data.write(body, at, size);
            at += size + 2;
        }
    }
}
