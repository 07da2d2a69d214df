// Stand-in for the IPTV panel that MainActivity talks to: a plain HTTP server on 127.0.0.1 that answers the
// player API's live channel list from channels.json and the live streams from the files in live/ beside it.
// It prints one line per request: the path and the status it answered.
// Run from the project's root: java stubs/panel/Panel.java [port [data-folder [username password]]]
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class Panel {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 25461;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/panel");
        String username = args.length > 3 ? args[2] : "demo_user";
        String password = args.length > 3 ? args[3] : "PASSWORD_PLACEHOLDER";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // The data names the stand-in as 127.0.0.1:25461 (direct_source); it answers with its own address.
        String address = "127.0.0.1:" + server.getAddress().getPort();
        String account = "username=" + username + "&password=" + password;
        String livePrefix = "/live/" + username + "/" + password + "/";
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            byte[] body = new byte[0];
            int status;
            if (path.equals("/player_api.php")) {
                if (query == null || !query.startsWith(account + "&")) status = 401;
                else if (!query.equals(account + "&action=get_live_streams")) status = 400;
                else {
                    status = 200;
                    body = Files.readString(data.resolve("channels.json")).replace("127.0.0.1:25461", address)
                            .getBytes(StandardCharsets.UTF_8);
                }
            } else if (path.startsWith(livePrefix) && Files.isRegularFile(data.resolve("live").resolve(path.substring(livePrefix.length())))) {
                status = 200;
                body = Files.readAllBytes(data.resolve("live").resolve(path.substring(livePrefix.length())));
            } else {
                status = 404;
            }
            System.out.println(exchange.getRequestURI() + " " + status);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Panel stand-in on http://" + address);
    }
}
