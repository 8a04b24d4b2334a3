// Stand-in for the app's backend, which mails the admin: prints each message it is sent.
// Start: java stubs/backend/Backend.java (listens on the port of backend_url in strings.xml).
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class Backend {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/", exchange -> {
            // Prints instead of mailing; every path gets 200.
            System.out.println(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }
}
