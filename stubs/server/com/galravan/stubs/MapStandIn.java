/*
 * Stand-in for the map services: the tile servers (OpenStreetMap, Bing) and Bing's elevation
 * service. The flightcenter.maps setting puts this server in place of their scheme, so the
 * first part of each path is the host called. Every tile is one plain grey PNG, made here; each
 * point sent for elevation gets the height of the nearest of ServiceStandIn's places.
 */
package com.galravan.stubs;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import fi.iki.elonen.NanoHTTPD;

public class MapStandIn extends NanoHTTPD {
    private final byte[] tile;

    public MapStandIn() throws IOException {
        super("127.0.0.1", 0);
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(new Color(0xD0D0C0));
        graphics.fillRect(0, 0, 256, 256);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        tile = out.toByteArray();
        start(SOCKET_READ_TIMEOUT, true);
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (!session.getUri().endsWith("/Elevation/List")) {
            return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(tile), tile.length);
        }
        List<String> points = session.getParameters().get("points");
        if (points == null) {
            return ServiceStandIn.json("{\"statusCode\":400,\"statusDescription\":\"No points\"}");
        }
        StringBuilder heights = new StringBuilder();
        String[] numbers = points.get(0).split(",");
        for (int i = 1; i < numbers.length; i += 2) {
            heights.append(heights.length() > 0 ? "," : "")
                    .append(ServiceStandIn.nearest(Double.parseDouble(numbers[i - 1]), Double.parseDouble(numbers[i]))[6]);
        }
        return ServiceStandIn.json("{\"statusCode\":200,\"statusDescription\":\"OK\",\"resourceSets\":"
                + "[{\"resources\":[{\"elevations\":[" + heights + "]}]}]}");
    }
}
