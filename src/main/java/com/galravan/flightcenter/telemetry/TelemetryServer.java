/*
 * Runs an embedded NanoHTTPD web server on a fixed port that lists telemetry logs, screenshots and
 * media files as paged HTML and serves them for download. The constructor starts listening itself,
 * and serve then sends each request by URI to a response builder. Listing pages link to /download
 * with an item id and a source name, and downloadResponse looks that id up again in the same list
 * objects (telemetryContent, screenshotList, mediaList). File bodies go through contentResponse,
 * which handles single byte ranges and ETags, while rawResponse reads whole files by name from
 * fixed storage directories.
 */
package com.galravan.flightcenter.telemetry;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.galravan.flightcenter.FileItem;
import com.galravan.flightcenter.FileList;
import com.galravan.flightcenter.NoteManager;
import com.galravan.flightcenter.R;
import com.galravan.flightcenter.ScreenshotList;
import com.galravan.flightcenter.SimpleFileList;
import com.galravan.flightcenter.components.FileUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class TelemetryServer extends NanoHTTPD {

    public static final String APPLICATION_CSV = "application/CSV";
    private static final String APPLICATION_TEXT = "application/text";
    private static final String IMAGE_JPG = "image/jpg";
    private static final String IMAGE_PNG = "image/png";
    private static final String VIDEO_MP4 = "video/mp4";
    private static final String VIDEO_WEBM = "video/webm";
    private static final String TEXT_PLAIN = "text/plain";


    /**
     * Listening port given to NanoHTTPD in the constructor; the socket is bound when start runs.
     */
    public static final int PORT = 8080;

    /**
     * Value of the source query parameter for telemetry logs; indexResponse and downloadResponse
     * also test it to pick /index.html and to add the raw and gpx links.
     */
    public static final String TELEMETRY = "telemetry";
    /**
     * File name prefixes that rawResponse maps to storage directories; any other name goes to the
     * cable cam directory.
     */
    public static final String TELEMETRY_PREFIX = "Telemetry_";
    public static final String REMOTE_PREFIX = "Remote_";
    public static final String REMOTE_GPS_PREIFX = "RemoteGPS_";
    /**
     * Source names that downloadResponse maps to mediaList and screenshotList, and that
     * indexResponse uses to build /media.html and /screens.html links.
     */
    private static final String MEDIA = "media";
    public static final String SCREENS = "screens";
    /**
     * Entries per listing page; page p covers list indexes p*25 through p*25+24.
     */
    private static final int PAGE_SIZE = 25;
    private final Context context;
    private final TelemetryContent telemetryContent;
    private final ScreenshotList screenshotList;
    private final ServerResourceManager manager;
    /**
     * Rescanned through updateFileList on every /media.html request before the page is built.
     */
    private SimpleFileList mediaList;


    /**
     * super(PORT) only records the port; start() comes last so every field is set before the first
     * request can reach serve, and it throws IOException when the port cannot be bound.
     */
    public TelemetryServer(ServerResourceManager manager, Context context) throws IOException {
        super(PORT);
        this.manager = manager;
        this.context = context;
        telemetryContent = new TelemetryContent();
        screenshotList = new ScreenshotList();
        mediaList = FileUtils.getMediaFileList();

        start();
    }

    /**
     * Serves a file with caching and range support. With no Range header, a matching If-None-Match
     * gives 304 and anything else gives 200 with the whole file; with one, the requested slice
     * comes back as 206, or 416 when the start is at or past the end. Every branch sets the ETag
     * except the 304, which echoes the client's.
     */
    private Response contentResponse(File file, String contentType, IHTTPSession session) {
        Response response;
        try {
            Map<String, String> headers = session.getHeaders();

            // The ETag hashes path, modification time and length together, so it changes when the
            // file is rewritten or resized.
            String eTag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + "" + file.length()).hashCode());
            long startFrom = 0;
            long endAt = -1;
            // NanoHTTPD stores request header names in lower case, hence the lower-case keys here
            // and for if-none-match.
            String range = headers.get("range");
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    try {
                        // Only "start-end" with a non-empty start is parsed. For "bytes=500-"
                        // startFrom becomes 500, the empty end makes parseLong throw, and the
                        // catch leaves endAt at -1, meaning to the end. For "bytes=-500" minus is
                        // 0, so nothing is parsed and startFrom stays 0.
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            long fileLen = file.length();


            // Any non-null range header takes the partial path, even one that parsed to nothing,
            // so it is answered with a 206 that starts at byte 0.
            if (range == null || startFrom < 0) {
                if (eTag.equals(headers.get("if-none-match"))) {
                    response = createResponse(Response.Status.NOT_MODIFIED, contentType, "");
                } else {
                    response = createResponse(Response.Status.OK, contentType, new FileInputStream(file), fileLen);
                    response.addHeader("Content-Length", "" + fileLen);
                    response.addHeader("ETag", eTag);
                }
            } else {
                if (startFrom >= fileLen) {
                    response = createResponse(Response.Status.RANGE_NOT_SATISFIABLE, TEXT_PLAIN, "");
                    response.addHeader("Content-Range", "bytes 0-0/" + fileLen);
                    response.addHeader("ETag", eTag);
                } else {
                    // An open end (-1) or an end past the file is clamped to the last byte:
                    // "bytes=100-999999" on a 1000-byte file gives endAt 999 and dataLen 900.
                    if (endAt < 0 || endAt >= fileLen) {
                        endAt = fileLen - 1;
                    }
                    long newLen = endAt - startFrom + 1;
                    // A reversed range such as bytes=500-100 gives 100-500+1 = -399, which is
                    // clamped to 0 and yields an empty 206 body.
                    if (newLen < 0) {
                        newLen = 0;
                    }

                    final long dataLen = newLen;
                    // available() reports the slice length, cast to int, rather than the bytes
                    // left in the file, so readers that ask the stream see only the requested
                    // slice.
                    FileInputStream fis = new FileInputStream(file) {
                        @Override
                        public int available() {
                            return (int) dataLen;
                        }
                    };
                    // Moves the stream to the range start; the fixed-length response then sends
                    // dataLen bytes from this position.
                    fis.skip(startFrom);

                    response = createResponse(Response.Status.PARTIAL_CONTENT, contentType, fis, dataLen);
                    response.addHeader("Content-Length", "" + dataLen);
                    response.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    response.addHeader("ETag", eTag);
                }
            }
        } catch (IOException ioe) {
            response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, TEXT_PLAIN, "Forbidden: Reading file failed");
        }
        return response;
    }

    /**
     * Matches the lower-cased file extension; anything unmatched, .csv included, falls back to
     * text/plain.
     */
    private String contentTypeFor(File file) {
        String fileName = file.getName().toLowerCase();
        final String contentType;
        if (fileName.endsWith(".png")) {
            contentType = IMAGE_PNG;
        } else if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
            contentType = IMAGE_JPG;
        } else if (fileName.endsWith(".mp4")) {
            contentType = VIDEO_MP4;
        } else if (fileName.endsWith(".mkv")) {
            contentType = VIDEO_WEBM;
        } else {
            contentType = TEXT_PLAIN;
        }
        return contentType;
    }

    /**
     * Both createResponse overloads add "Accept-Ranges: bytes" so clients know contentResponse
     * honours Range requests.
     */
    private Response createResponse(Response.Status status, String contentType, String message) {
        Response response = newFixedLengthResponse(status, contentType, message);
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }

    /**
     * Sends the bundled dashware raw resource as a downloadable attachment; a null read result
     * from readRawTextFile becomes a 500.
     */
    private Response dashwareResponse(IHTTPSession request) {
        String dwXml = ServerResourceManager.readRawTextFile(context, R.raw.dashware);
        if (dwXml == null) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, TEXT_PLAIN, "Reading dashware file failed");
        } else {
            Response dwResponse = newFixedLengthResponse(dwXml);
            dwResponse.addHeader("Content-Type", APPLICATION_TEXT);
            dwResponse.addHeader("Content-Disposition", "attachment;filename=YuneecTyphoonH.xml");
            return dwResponse;
        }
    }

    /**
     * Answers /st16.html with only the shared header and footer, and CORS headers that let scripts
     * from any origin read the reply.
     */
    private Response discoveryResponse() {
        StringBuilder body = new StringBuilder(manager.getHeader());
        body.append(manager.getFooter());
        final Response response = newFixedLengthResponse(body.toString());
        response.addHeader("Access-Control-Allow-Methods", "DELETE, GET, POST, PUT");
        response.addHeader("Access-Control-Allow-Origin", "*");
        response.addHeader("Access-Control-Allow-Headers", "X-Requested-With");

        return response;
    }

    /**
     * Leaves the href attribute open so callers can append more query text such as &dl or &gpx
     * before closing it with a quote and >. The extension sits before the query, as in
     * /download.csv?item=3&source=telemetry; serve matches only the /download prefix, so the
     * extension shapes the URL alone.
     */
    private void downloadLink(String type, StringBuilder body, FileItem fileItem, String extension) {
        body.append("<a href=\"/download").append(extension).append("?item=").append(fileItem.getId()).append("&source=").append(type);
    }

    /**
     * Turns item and source query parameters into a file response. For telemetry, a request
     * without dl parses the log again and returns a GPX track or the parsed CSV content, while dl
     * streams the stored file; screens and media always stream the file. A missing parameter gives
     * 400, an unknown id or source gives 404, and a parser or read failure gives 500. dl and gpx
     * count as set whenever their first value is non-null.
     */
    private Response downloadResponse(IHTTPSession session) {
        String itemStr = getFirstParameter(session, "item");
        String source = getFirstParameter(session, "source");
        boolean download = getFirstParameter(session, "dl") != null;
        boolean gpx = getFirstParameter(session, "gpx") != null;
        if (itemStr != null && !itemStr.isEmpty()) {
            if (source != null && !source.isEmpty()) {
                try {
                    String filename;
                    String contentType = APPLICATION_CSV;
                    Response res;
                    if (TELEMETRY.equals(source)) {
                        FileItem item = telemetryContent.getFromId(itemStr);
                        if (item != null) {
                            filename = item.getName();
                            File file = item.getFile();
                            if (!download) {
                                // The parser gets a null listener; a CSVParser's getContent() is
                                // sent as the body, and any other parser type falls back to
                                // streaming the stored file.
                                TelemetrySource parser = TelemetryFactory.forFile(file, FileUtils.getDroneType(), null);
                                if (gpx) {
                                    GPXWriter writer = new GPXWriter();
                                    writer.addTrack(parser);
                                    res = newFixedLengthResponse(writer.complete());
                                    // The attachment name follows the format change, for example
                                    // flight_01.csv becomes flight_01.gpx.
                                    filename = filename.replace(".csv", ".gpx").replace(".tlog", ".gpx");
                                } else {
                                    if (parser instanceof CSVParser) {
                                        res = newFixedLengthResponse(((CSVParser) parser).getContent());
                                    } else {
                                        res = contentResponse(file, APPLICATION_CSV, session);
                                    }
                                }
                                // Parsed telemetry always gets an attachment name here, whether or
                                // not dl was given.
                                res.addHeader("Content-Disposition", "attachment;filename=" + filename);
                            } else {
                                // Raw downloads take their type from contentTypeFor, so a .csv
                                // file is sent as text/plain instead of the CSV default.
                                contentType = contentTypeFor(file);
                                res = contentResponse(file, contentType, session);
                                // flight_01.csv becomes flight_01_raw.csv for the attachment
                                // header added below.
                                filename = filename.replace(".csv", "_raw.csv");
                            }
                        } else {
                            return newFixedLengthResponse(Response.Status.NOT_FOUND, TEXT_PLAIN, "No " + source + " file with id " + itemStr);
                        }
                    } else if (SCREENS.equals(source) || MEDIA.equals(source)) {
                        FileItem item;
                        if (SCREENS.equals(source)) {
                            item = screenshotList.getFromId(itemStr);
                        } else {
                            item = mediaList.getFromId(itemStr);
                        }
                        if (item != null) {
                            filename = item.getName();
                            File file = item.getFile();

                            contentType = contentTypeFor(file);
                            res = contentResponse(file, contentType, session);


                        } else {
                            return newFixedLengthResponse(Response.Status.NOT_FOUND, TEXT_PLAIN, "No " + source + " file with id " + itemStr);
                        }
                    } else {
                        return newFixedLengthResponse(Response.Status.NOT_FOUND, TEXT_PLAIN, "Invalid file type, " + source);
                    }

                    // Only dl requests get an attachment name at this point; screens and media
                    // without dl are sent without one.
                    if (download) {
                        res.addHeader("Content-Disposition", "attachment;filename=" + filename);
                    }
                    // This replaces the Content-Type set when the response was built; for parsed
                    // telemetry, GPX output included, it is application/CSV.
                    res.addHeader("Content-Type", contentType);

                    return res;
                } catch (IOException ioe) {
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, TEXT_PLAIN, "Could not read file: " + ioe.getMessage());
                }
            } else {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, TEXT_PLAIN, "Bad request: No type specified");
            }
        } else {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, TEXT_PLAIN, "Bad request: No item specified");
        }
    }

    /**
     * Returns the extension with its dot, for example .mp4 for clip.mp4; a name with no dot, or
     * only a leading dot such as .hidden, gives .txt.
     */
    private String extensionFor(FileItem f) {
        String fileName = f.getFile().getName();
        int extPos = fileName.lastIndexOf(".");
        return extPos > 0 ? fileName.substring(extPos) : ".txt";
    }

    /**
     * Returns null when the parameter is absent or has no values; any values after the first are
     * ignored.
     */
    private String getFirstParameter(IHTTPSession session, String parameter) {
        String result = null;
        List<String> vals = session.getParameters().get(parameter);
        if (vals != null && !vals.isEmpty()) {
            result = vals.get(0);
        }
        return result;
    }

    /**
     * Reads p as a page index, defaulting to 0 when it is missing or not an integer; a negative or
     * too-large page is left for indexResponse to reset.
     */
    private int getPageNum(IHTTPSession session) {
        int page = 0;
        List<String> vals = session.getParameters().get("p");
        if (vals != null && !vals.isEmpty()) {
            try {
                page = Integer.parseInt(vals.get(0));
            } catch (NumberFormatException ignore) {
            }
        }
        return page;
    }

    /**
     * Builds one page of an HTML listing. Each entry gets a main link, a second link ending in
     * &dl, a gpx link for telemetry, and any note stored for the file. When ext is given it is
     * used for every link's extension (telemetry passes .csv); when it is null, each file's own
     * extension is used.
     */
    private Response indexResponse(int page, FileList fileList, String source, String ext) {
        // Page 2 starts at list index 50, so with 60 files it shows entries 51 to 60.
        int index = page * PAGE_SIZE;
        int listSize = fileList.getSize();
        if (index < 0 || index > listSize) {
            // Page is before the start or past the end of the list, so fall back to the first page
            index = 0;
            page = 0;
        }
        // Previous and Next links for telemetry point back to /index.html; other sources use
        // /screens.html or /media.html.
        String pageName = TELEMETRY.equals(source) ? "/index.html" : "/" + source + ".html";
        StringBuilder body = new StringBuilder(manager.getHeader());
        if (listSize != 0) {

            body.append("<p>Showing ").append(index + 1).append(" to ").append(Math.min(listSize, index + PAGE_SIZE)).append(" of ").append(listSize).append(" ").append(source).append(" files\n");
            body.append("<ul>");

            int pageCount = 0;
            // index < listSize is tested first, so the loop stops at the end of the list or after
            // 25 items; index finishes one past the last item shown, which the Next test below
            // relies on.
            while (index < listSize && pageCount++ < PAGE_SIZE) {
                FileItem item = fileList.getItem(index++);
                String extension;
                if (ext != null) {
                    extension = ext;
                } else {
                    extension = extensionFor(item);
                }
                body.append("<li>");
                downloadLink(source, body, item, extension);
                // Spaces in the item's toString text are turned into &nbsp; so its details do not
                // wrap.
                body.append("\">").append(item.getName()).append("</a> - ").append(item.toString().replace(" ", "&nbsp;")).append(" ");
                downloadLink(source, body, item, extension);
                body.append("&dl\">");
                if (TELEMETRY.equals(source)) {

                    // For telemetry the dl link is labelled (raw), and a third link adds &gpx; the
                    // </a> appended after the branch closes whichever link is still open.
                    body.append("(raw)</a>");
                    downloadLink(source, body, item, ".gpx");
                    body.append("&gpx\">(gpx)");
                } else {
                    body.append("(<u>&darr;</u>)");
                }
                body.append("</a> &nbsp; ");
                body.append(NoteManager.getNoteFor(item.getFullPath(), context)).append("</li>");

            }
            body.append("</ul></p><p>");
            if (page > 0) {
                body.append("<a href=\"").append(pageName).append("?p=").append(page - 1).append("\">&lt;- Previous</a>");
                // Home appears only from page 2 on, because from page 1 the Previous link already
                // leads to page 0.
                if (page > 1) {
                    body.append("&nbsp;|&nbsp;<a href=\"/index.html\">Home</a>");
                }
            }
            // A Next link is added only when items remain after those shown.
            if (index < listSize) {
                if (page > 0) {
                    body.append("&nbsp;|&nbsp;");
                }
                body.append("<a href=\"").append(pageName).append("?p=").append(page + 1).append("\">Next -&gt;</a>");
            }
        } else {
            // The same text is shown on an empty screenshot or media page.
            body.append("No telemetry files yet!");
        }
        body.append(manager.getFooter());
        return newFixedLengthResponse(body.toString());
    }

    /**
     * Sends the bundled launcher page as an attachment, with %%IP_BASE_PREFIX%% replaced by the
     * quoted first three parts of this device's Wi-Fi IPv4 address, dot included: a.b.c.d becomes
     * "a.b.c.".
     */
    private Response launcherResponse(IHTTPSession request) {
        String launcherHtml = ServerResourceManager.readRawTextFile(context, R.raw.launcher);
        if (launcherHtml == null) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, TEXT_PLAIN, "Reading launcher file failed");
        } else {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String myIp = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
            String ipBase;
            int dotPos = myIp.lastIndexOf('.');
            if (dotPos > 0) {
                ipBase = "\"" + myIp.substring(0, dotPos + 1) + "\"";
            } else {
                ipBase = "\"192.168.0.\"";
            }

            Response launcherResponse = newFixedLengthResponse(launcherHtml.replace("%%IP_BASE_PREFIX%%", ipBase));
            launcherResponse.addHeader("Content-Type", APPLICATION_TEXT);
            launcherResponse.addHeader("Content-Disposition", "attachment;filename=launcher.html");
            return launcherResponse;
        }
    }

    /**
     * Returns a stored log by bare file name, taken from the first file parameter, with its whole
     * text read into the body. The name must be non-empty, start with a letter and contain neither
     * .. nor a path separator, so it cannot point outside the chosen directory. The prefix picks
     * the directory: Telemetry_, Remote_ and RemoteGPS_ map to their telemetry directories and are
     * sent as CSV, and any other name is looked up in the cable cam directory as text.
     */
    private Response rawResponse(List<String> fileNames) {
        if (fileNames != null && !fileNames.isEmpty()) {
            String fileName = fileNames.get(0);
            if (!fileName.isEmpty() && !fileName.contains("..") && !fileName.contains(File.separator) && Character.isAlphabetic(fileName.charAt(0))) {

                String contentType = APPLICATION_CSV;
                File dir = null;
                if (fileName.startsWith(TELEMETRY_PREFIX)) {
                    dir = FileUtils.getTelemetryDir();
                } else if (fileName.startsWith(REMOTE_PREFIX)) {
                    dir = FileUtils.getRemoteTelemetryDir();
                } else if (fileName.startsWith(REMOTE_GPS_PREIFX)) {
                    dir = FileUtils.getRemoteGpsTelemetryDir();
                } else {
                    contentType = APPLICATION_TEXT;
                    dir = FileUtils.getCableCamDir(context);
                }
                // A null directory, a missing or unreadable file, and a read error all answer 400
                // rather than 404 or 500.
                if (dir != null) {
                    File logFile = new File(dir, fileName);
                    if (logFile.exists() && logFile.canRead()) {
                        try {
                            String body = FileUtils.getFileContents(logFile);
                            Response dwResponse = newFixedLengthResponse(body);
                            dwResponse.addHeader("Content-Type", contentType);
                            dwResponse.addHeader("Content-Disposition", "attachment;filename=" + fileName);
                            return dwResponse;
                        } catch (Exception e1) {
                            return newFixedLengthResponse(Response.Status.BAD_REQUEST, TEXT_PLAIN, "Bad request: Could not read file");
                        }
                    } else {
                        return newFixedLengthResponse(Response.Status.BAD_REQUEST, TEXT_PLAIN, "Bad request: No file found at " + logFile.getAbsolutePath());
                    }
                } else {
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, TEXT_PLAIN, "Bad request: No directory ");
                }
            } else {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, TEXT_PLAIN, "Bad request: Bad filename");
            }
        } else {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, TEXT_PLAIN, "Bad request: No item specified");
        }
    }

    /**
     * Static page linking to /dashware.xml and /launcher.html, both of which serve routes by
     * prefix.
     */
    private Response toolResponse(IHTTPSession request) {
        StringBuilder toolPage = new StringBuilder(manager.getHeader());
        toolPage.append("<p>Click to download the <a href=\"/dashware.xml\">Dashware Profile</a>.");
        toolPage.append("<p>Click to download the <a href=\"/launcher.html\">Launcher page</a>.");
        toolPage.append(manager.getFooter());
        return newFixedLengthResponse(toolPage.toString());
    }

    /**
     * / and /st16.html must match exactly, and every other route matches by prefix, so for example
     * /download.csv and /download.gpx both reach downloadResponse. The page number is read before
     * the list is rescanned, and each listing then uses the fresh contents.
     */
    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        Response response;
        if (uri.equals("/st16.html")) {
            response = discoveryResponse();
        } else if (uri.equals("/") || uri.startsWith("/index.html")) {
            response = indexResponse(getPageNum(session), telemetryContent, TELEMETRY, ".csv");
        } else if (uri.startsWith("/screens.html")) {
            int pageNum = getPageNum(session);
            // Rescanning before rendering lets new screenshots appear without restarting the
            // server.
            screenshotList.updateList();
            response = indexResponse(pageNum, screenshotList, SCREENS, null);
        } else if (uri.startsWith("/media.html")) {
            int pageNum = getPageNum(session);
            mediaList.updateFileList();
            response = indexResponse(pageNum, mediaList, MEDIA, null);
        } else if (uri.startsWith("/tools.html")) {
            response = toolResponse(session);
        } else if (uri.startsWith("/launcher.html")) {
            response = launcherResponse(session);
        } else if (uri.startsWith("/dashware.xml")) {
            response = dashwareResponse(session);
        } else if (uri.startsWith("/download")) {
            response = downloadResponse(session);
        } else if (uri.startsWith("/raw.csv")) {
            response = rawResponse(session.getParameters().get("file"));
        } else {
            // The unknown URI is HTML-escaped because the 404 body is sent as text/html.
            response = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "No file for " + TextUtils.htmlEncode(uri));
        }
        return response;
    }

    /**
     * Stream variant: NanoHTTPD sends length bytes from fis as a fixed-length body, which is how
     * contentResponse limits a range to dataLen.
     */
    private Response createResponse(Response.Status status, String contentType, FileInputStream fis, long length) {

        Response response = newFixedLengthResponse(status, contentType, fis, length);
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }
}
