// Replacement for the app's servers, which can't be had here: run as
// `java stubs/server/StubServer.java PORT DIR`. POST /clog/upload keeps each multipart file under
// DIR/uploads, POST /report appends each body (and its query) to DIR/report.log, and GET serves
// the files of DIR.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class StubServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path dir = Path.of(args[1]).toAbsolutePath();
        Files.createDirectories(dir.resolve("uploads"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/clog/upload", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            int saved = 0;
            if (type != null && type.contains("boundary=")) {
                String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
                saved = saveParts(body, boundary, dir.resolve("uploads"));
            }
            respond(exchange, saved > 0 ? 200 : 400, "{\"saved\":" + saved + "}");
        });
        server.createContext("/report", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String line = (query == null ? "" : query) + "\t" + new String(body, StandardCharsets.UTF_8).replace("\n", "") + "\n";
            Files.writeString(dir.resolve("report.log"), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            respond(exchange, 200, "{\"code\":0}");
        });
        server.createContext("/", exchange -> {
            Path file = dir.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
                respond(exchange, 404, "not found");
                return;
            }
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file, out);
            }
        });
        server.start();
        System.out.println("stub server on http://127.0.0.1:" + port + "/ serving " + dir);
    }

    /** Writes the file parts of a multipart body under dir; returns how many were written. */
    static int saveParts(byte[] body, String boundary, Path dir) throws IOException {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int saved = 0;
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("filename=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                continue;
            }
            String name = Path.of(part.substring(nameAt + 10, part.indexOf('"', nameAt + 10))).getFileName().toString();
            String content = part.substring(headerEnd + 4, part.length() - 2);
            Files.write(dir.resolve(name), content.getBytes(StandardCharsets.ISO_8859_1));
            saved++;
        }
        return saved;
    }

    static void respond(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
