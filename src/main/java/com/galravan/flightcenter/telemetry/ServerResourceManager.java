/*
 * Reads raw Android resources. The constructor loads the header and footer text resources once and
 * keeps them for the getters, while the static helpers read any raw resource as bytes or as text.
 */
package com.galravan.flightcenter.telemetry;

import android.content.Context;

import com.galravan.flightcenter.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Provides access to raw resources.
 */
public class ServerResourceManager {

    private final String header;
    private final String footer;

    public ServerResourceManager(Context context) {
        this.header = readRawTextFile(context, R.raw.header);
        this.footer = readRawTextFile(context, R.raw.footer);
    }

    public static byte[] readRawBytes(Context context, int resourceId) {
        try {
            InputStream inputStream = context.getResources().openRawResource(resourceId);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            int i;
            byte[] buffer = new byte[10240];
            // Copies in 10240-byte chunks until read returns -1 at the end of the stream; a 0
            // return also stops the loop. Any failure is rethrown unwrapped.
            while ((i = inputStream.read(buffer, 0, buffer.length)) > 0) {
                outputStream.write(buffer, 0, i);
            }

            return outputStream.toByteArray();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static String readRawTextFile(Context context, int resourceId) {
        InputStream inputStream = context.getResources().openRawResource(resourceId);

        InputStreamReader in = new InputStreamReader(inputStream);
        BufferedReader buf = new BufferedReader(in);
        String line;
        StringBuilder text = new StringBuilder();
        try {
            while ((line = buf.readLine()) != null) text.append(line).append('\n');
        } catch (IOException e) {
            // A read error yields null, so getHeader and getFooter may return null.
            return null;
        }
        return text.toString();
    }

    public String getFooter() {
        return footer;
    }

    public String getHeader() {
        return header;
    }

    // Rethrows any exception, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
