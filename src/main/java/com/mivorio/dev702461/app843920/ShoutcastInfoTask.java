/*
 * Fetches and parses a stream server's status in the background for ShoutcastTaskCallback.
 * doInBackground builds the status URL from the stream's scheme and authority, reads the whole
 * body and parses it; onPostExecute then hands the result over on the main thread. The badReply
 * field carries the outcome between the two: a body that parse rejects is reported as null, while
 * a network failure is reported as the empty metadata.
 */
package com.mivorio.dev702461.app843920;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a stream's server for its status page, /7.html, whose body holds seven comma-separated
 * values: current listeners, stream status, peak listeners, most listeners, unique listeners,
 * bitrate and the song playing.
 */
public class ShoutcastInfoTask extends AsyncTask<String, Void, StreamMetadata> implements TrackInfoLoader {

    private final ShoutcastTaskCallback callback;
    private boolean badReply;

    public ShoutcastInfoTask(ShoutcastTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        Uri stream = Uri.parse(uris[0]);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://"
                    + stream.getEncodedAuthority() + "/7.html").openConnection();
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
                StreamMetadata metadata = parse(body.toString("UTF-8"));
                // Set on the background thread and read in onPostExecute, which AsyncTask runs
                // after this method returns.
                badReply = metadata == null;
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A connection or read failure leaves badReply false, so the callback gets the empty
            // status and does not record the server as bad.
            return StreamMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        callback.onStreamMetadata(badReply ? null : metadata);
    }

    /** The status in a /7.html body, or null when the body is not one. */
    static StreamMetadata parse(String body) {
        // Tags are stripped first. The limit of 7 keeps any commas in the song title inside the
        // last value; for example, "<body>3,1,10,50,7,128,A, B</body>" gives the song "A, B".
        String[] values = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven values means the body is not a status page.
        if (values.length != 7) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.streamStatus = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.setSongTitle(values[6]);
        return metadata;
    }
}
