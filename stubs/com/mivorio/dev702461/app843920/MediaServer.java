package com.mivorio.dev702461.app843920;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the server of the audio screen's remote tracks, which is not part of this
 * project: serves the files of one folder over HTTP on a loopback port, each with its
 * Content-Type and length. /stream plays the folder's stream.ogg as a live stream, and /7.html
 * reports that stream's status as a SHOUTcast server does: listeners now, unique listeners,
 * peak, room, the file's bitrate and its title. Start it with
 * {@code java -cp target/classes com.mivorio.dev702461.app843920.MediaServer stubs/media 8377}.
 */
public class MediaServer implements HttpHandler {

    /** How many listeners the stream takes at once. */
    static final int MAX_LISTENERS = 32;

    private final File folder;
    private final HttpServer server;
    /** The stream's listeners now, by address. */
    private final Map<String, Integer> listeners = new HashMap<>();
    private int peakListeners;

    /** Serves the folder on the port of this machine's loopback address (0: any free port). */
    public MediaServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/7.html")) {
            status(exchange);
            return;
        }
        if (path.equals("/stream")) {
            stream(exchange);
            return;
        }
        send(exchange, new File(folder, path));
    }

    private void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (current() >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            Integer connections = listeners.get(address);
            listeners.put(address, connections == null ? 1 : connections + 1);
            peakListeners = Math.max(peakListeners, current());
        }
        try {
            // Live: the file is sent over and over, at its own bitrate, until the listener leaves.
            byte[] data = Files.readAllBytes(new File(folder, "stream.ogg").toPath());
            int bytesPerSecond = Math.max(1, bitrate(data) * 125);
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (true) {
                for (int at = 0; at < data.length; at += 1024) {
                    out.write(data, at, Math.min(1024, data.length - at));
                    out.flush();
                    Thread.sleep(1024L * 1000 / bytesPerSecond);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener left
        } finally {
            exchange.close();
            synchronized (this) {
                int connections = listeners.get(address) - 1;
                if (connections == 0) {
                    listeners.remove(address);
                } else {
                    listeners.put(address, connections);
                }
            }
        }
    }

    private int current() {
        int current = 0;
        for (int connections : listeners.values()) {
            current += connections;
        }
        return current;
    }

    /** The status page: current,status,peak,max,unique,bitrate,title. */
    private void status(HttpExchange exchange) throws IOException {
        byte[] stream = Files.readAllBytes(new File(folder, "stream.ogg").toPath());
        String body;
        synchronized (this) {
            body = "<html><body>" + current() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + listeners.size() + "," + bitrate(stream) + "," + title(stream) + "</body></html>";
        }
        byte[] page = body.getBytes(Charset.forName("UTF-8"));
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        exchange.getResponseBody().write(page);
        exchange.close();
    }

    /** The nominal bitrate, in kbit/s, of the Vorbis identification header. */
    static int bitrate(byte[] ogg) {
        int at = indexOf(ogg, "\u0001vorbis".getBytes(Charset.forName("ISO-8859-1")));
        return at < 0 ? 0 : littleEndian(ogg, at + 7 + 4 + 1 + 4 + 4) / 1000;
    }

    /** The TITLE of the Vorbis comments. */
    static String title(byte[] ogg) {
        int at = indexOf(ogg, "TITLE=".getBytes(Charset.forName("ISO-8859-1")));
        if (at < 4) {
            return "";
        }
        return new String(ogg, at + 6, littleEndian(ogg, at - 4) - 6, Charset.forName("UTF-8"));
    }

    private static int indexOf(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static int littleEndian(byte[] data, int at) {
        return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8 | (data[at + 2] & 0xFF) << 16 | (data[at + 3] & 0xFF) << 24;
    }

    private void send(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String type = URLConnection.getFileNameMap().getContentTypeFor(file.getName());
        if (type == null && file.getName().endsWith(".ogg")) {
            type = "audio/ogg";
        }
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(200, file.length());
        InputStream in = new FileInputStream(file);
        OutputStream out = exchange.getResponseBody();
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    public static void main(String[] args) throws IOException {
        MediaServer server = new MediaServer(new File(args.length > 0 ? args[0] : "stubs/media"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8377);
        System.out.println("Serving on http://localhost:" + server.getPort() + "/");
    }
}
