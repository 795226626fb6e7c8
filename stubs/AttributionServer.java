// Stand-in for the attribution server (live.attribution.example), JDK only. Run it with
// `java stubs/AttributionServer.java <port> '<response JSON>'`: it answers each POST to
// /live/attribution with that JSON and prints each request body.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AttributionServer {
    public static void main(String[] args) throws Exception {
        byte[] response = args[1].getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/live/attribution", exchange -> {
            System.out.println("Attribution server: " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, response.length);
            exchange.getResponseBody().write(response);
            exchange.close();
        });
        server.start();
        System.out.println("Attribution server on port " + args[0]);
    }
}
