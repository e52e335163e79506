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

/**
 * Stand-in for the server of the audio screen's remote tracks, which is not part of this
 * project: serves the files of one folder over HTTP on a loopback port, each with its
 * Content-Type and length. Start it with
 * {@code java -cp target/classes com.mivorio.dev702461.app843920.MediaServer stubs/media 8377}.
 */
public class MediaServer implements HttpHandler {

    private final File folder;
    private final HttpServer server;

    /** Serves the folder on the port of this machine's loopback address (0: any free port). */
    public MediaServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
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
        File file = new File(folder, exchange.getRequestURI().getPath());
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
