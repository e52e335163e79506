/*
 * Performs one download. It sends the optional Accept header, checks the status code and the MIME
 * type before reading any body, passes the Content-Length to the callback, then copies the body in
 * 8192-byte reads while reporting progress. The callback both sets how often progress is reported
 * and can end the copy by returning true from onProgress. Cleanup runs in a fixed order: output
 * and input are closed, the partial file is deleted if the copy stopped or failed, and the
 * connection is disconnected last.
 */
package com.mivorio.dev702461.app843920;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file with an HTTP GET, telling a callback of its progress. A failed or
 * stopped download leaves no file behind.
 */
public final class UrlDownloader {

    public interface ProgressCallback {
        /** How many bytes to read between two calls of onProgress. */
        int getUpdateThreshold();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        /**
         * Receives the Content-Length, which is -1 when the server sends none.
         */
        void setTotalBytes(long totalBytes);
    }

    private UrlDownloader() {
    }

    /**
     * Returns the file, or null when the callback stopped the download. A reply that is not
     * 200 OK, or whose Content-Type is one of the unacceptable ones, throws IOException.
     */
    public static File download(String fromUri, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(fromUri + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Parameters after the semicolon are dropped, so "audio/mpeg; charset=x" is compared
            // as audio/mpeg; a missing header is compared as the empty string.
            String mimeType = type == null ? "" : type.split(";")[0].trim();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException(fromUri + " is " + mimeType + ", not audio");
            }
            callback.setTotalBytes(connection.getContentLength());
            int threshold = callback.getUpdateThreshold();

            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                long lastReport = 0;
                for (int n; !stopped && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    // With a threshold of 65536 and full 8192-byte reads, onProgress fires on
                    // every eighth read, at 65536, 131072 and so on.
                    if (total - lastReport >= threshold) {
                        lastReport = total;
                        stopped = callback.onProgress(total);
                    }
                }
            } catch (IOException e) {
                // Marking the copy as stopped makes the finally block delete the partial file
                // before the exception propagates.
                stopped = true;
                throw e;
            } finally {
                out.close();
                in.close();
                if (stopped) {
                    file.delete();
                }
            }
            return stopped ? null : file;
        } finally {
            connection.disconnect();
        }
    }
}
