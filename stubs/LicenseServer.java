// Stands in for the Conveyor licence server (the `auth` endpoint that LicenseAuthorizationClient talks to).
// It serves the evidence template and refuses every authorization request with a reason; it never grants a licence.
// Run: java stubs/LicenseServer.java [port]   (listens on 127.0.0.1 only; port 0 picks a free one)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer {
    static final String TEMPLATE = "evidence-template {\n  app-name = ${?app.display-name}\n  site = ${?app.site.base-url}\n}\n";
    static final String REFUSAL = "No licence can be granted: this licence server is a local stand-in that refuses every request.";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            boolean isAuth = exchange.getRequestURI().getPath().endsWith("/auth");
            exchange.getRequestBody().readAllBytes();
            if (!isAuth) respond(exchange, 404, "Not found");
            else if (exchange.getRequestMethod().equals("GET")) respond(exchange, 200, TEMPLATE);
            else respond(exchange, 403, REFUSAL);
        });
        server.start();
        System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (var out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
