package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the web host that serves the album's track files. It serves the files of a folder
 * over HTTP on 127.0.0.1, by the last segment of the requested path, and answers 404 for any
 * other name. Pointing the JVM's http.proxyHost and http.proxyPort at it sends the app's track
 * URLs here as they are written.
 */
public final class TrackHost {
    /** Not instantiable. */
    private TrackHost() {
    }

    /**
     * Starts serving a folder.
     * @param port The port, or 0 for any free one.
     * @param folder The folder of track files.
     * @return The running server.
     * @throws IOException If the server can't start.
     */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** Serves the folder of the second argument (stubs/tracks) on the port of the first (8080). */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File(args.length > 1 ? args[1] : "stubs/tracks"));
        System.out.println("Serving track files on 127.0.0.1:" + server.getAddress().getPort());
    }
}
