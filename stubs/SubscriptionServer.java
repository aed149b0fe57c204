// A stand-in for the subscription server that the keyboard asks (a billing service, not rebuilt
// here). It answers GET /users/checkUserSubscription/<userId> with the JSON that
// MyInputMethodService.SubscriptionData reads, and every user is unpaid ("success": false).
// Run: java stubs/SubscriptionServer.java [port]   (port 8080 when none is given)
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class SubscriptionServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/users/checkUserSubscription/", exchange -> {
            String userId = exchange.getRequestURI().getPath().substring("/users/checkUserSubscription/".length());
            boolean found = "GET".equals(exchange.getRequestMethod()) && !userId.isEmpty() && !userId.contains("/");
            byte[] body = "{\"data\": null, \"success\": false}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.out.println("Subscription stand-in on http://127.0.0.1:" + port + "/users/checkUserSubscription/");
    }
}
