/*
 * Answers GET requests on the app's storage folder. An empty path gets an HTML index of the
 * folder's plain files. Any other path is resolved to one file directly inside that folder and
 * streamed as a fixed-length attachment. TransferServer owns the running instance. The download
 * stream sets TransferServer.isRunning once its response is built and clears it when the stream is
 * closed. Refused or failing requests get the same plain-text 404.
 */
package com.example.ev_capture.wifitransfer;

import android.text.TextUtils;
import android.util.Log;

import com.example.ev_capture.application.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the app's storage folder over HTTP (NanoHTTPD): "/" lists its files with links, and
 * "/<name>" downloads one file. TransferServer.isRunning is true while a file is being sent.
 */
public class WebServer extends NanoHTTPD {
    private static final String TAG = "WebServer";
    /** System property that sets the port (tests point it at a free one). */
    public static final String PORT_PROPERTY = "ev_capture.transfer.port";
    private static final int DEFAULT_PORT = 8080;

    public WebServer() {
        super(getPort());
    }

    public static int getPort() {
        try {
            return Integer.parseInt(System.getProperty(PORT_PROPERTY, String.valueOf(DEFAULT_PORT)));
        } catch (NumberFormatException e) {
            return DEFAULT_PORT;
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        // HEAD, POST and every other method get the same 404 as a missing file.
        if (session.getMethod() != Method.GET) {
            return notFound();
        }
        File dir = new File(StorageUtils.getStorageDir());
        // NanoHTTPD hands the path over already percent-decoded.
        String name = session.getUri().replaceFirst("^/+", "");
        // All leading slashes are stripped, so "/" and "//" both reach the listing.
        if (name.isEmpty()) {
            return newFixedLengthResponse(Response.Status.OK, "text/html", listing(dir));
        }
        try {
            // Canonical paths resolve ".." and links, so "../x" or "sub/a.mp4" ends with a parent
            // other than the folder and is refused below, as is a directory or a missing file.
            File file = new File(dir, name).getCanonicalFile();
            if (!file.isFile() || !dir.getCanonicalFile().equals(file.getParentFile())) {
                return notFound();
            }
            // Closing the stream clears the flag, which pairs with setting it just before the
            // response is returned.
            InputStream in = new FilterInputStream(new FileInputStream(file)) {
                @Override
                public void close() throws IOException {
                    TransferServer.isRunning = false;
                    super.close();
                }
            };
            String mime = NanoHTTPD.getMimeTypeForFile(file.getName());
            if (TextUtils.isEmpty(mime)) mime = "application/octet-stream";
            Response response = newFixedLengthResponse(Response.Status.OK, mime, in, file.length());
            response.addHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
            // The flag is set only after the file opened and the response was built, so a failure
            // above leaves it unchanged.
            TransferServer.isRunning = true;
            return response;
        } catch (IOException e) {
            Log.d(TAG, "serve " + name + ": " + e);
            return notFound();
        }
    }

    private String listing(File dir) {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
                .append(dir.getName()).append("</title></head><body><ul>");
        // listFiles gives null for a missing or unreadable folder, which yields an empty list;
        // subfolders are skipped by the isFile check.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.isFile()) continue;
                String text = TextUtils.htmlEncode(f.getName());
                html.append("<li><a href=\"/").append(encode(f.getName())).append("\">")
                        .append(text).append("</a> (").append(f.length()).append(" bytes)</li>");
            }
        }
        return html.append("</ul></body></html>").toString();
    }

    /**
     * Form encoding writes a space as "+", and swapping that for "%20" gives path encoding, so "my
     * clip.mp4" links as "/my%20clip.mp4". A literal "+" in a name was already written as "%2B"
     * and is left alone.
     */
    private static String encode(String name) {
        try {
            return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return name;
        }
    }

    private static Response notFound() {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
    }
}
