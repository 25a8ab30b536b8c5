/*
 * Stand-in for an OAuth 2.0 token introspection server (a sign-in service), for local runs and tests.
 * It is not a real authorization server: it knows only the tokens it was started with.
 * A POST with the form field token answers {"active": true} for those tokens and {"active": false}
 * for any other; any GET answers 200.
 *
 * Run: java stubs/java/introspect/IntrospectServer.java PORT TOKEN...
 */
package introspect;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;

public class IntrospectServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Set.of(Arrays.copyOfRange(args, 1, args.length)));
        System.out.println("Introspection stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1 (port 0 takes a free one); stop it with server.stop(0). */
    public static HttpServer start(int port, Set<String> tokens) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[0];
            if ("POST".equals(exchange.getRequestMethod())) {
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                boolean active = Arrays.stream(form.split("&"))
                        .filter(field -> field.startsWith("token="))
                        .map(field -> URLDecoder.decode(field.substring(6), StandardCharsets.UTF_8))
                        .anyMatch(tokens::contains);
                body = ("{\"active\": " + active + "}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
            }
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
