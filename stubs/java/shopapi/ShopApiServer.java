/*
 * Stand-in for the shop's web API, which cannot be reached from here: a small HTTP server on this
 * machine. A GET on its path with shop_id and module answers that shop's posts of that module as
 * {"response":{"data":[{post_id, post_title, post_content, post_image, post_date, start, end}]}},
 * each value URL-encoded in UTF-8; module=register records the query and answers a short body.
 * The posts come from a tab-separated file, one post a line:
 * shop_id, module, post_id, post_title, post_content, post_image, post_date, start, end.
 *
 * Alone: java -cp target/classes shopapi.ShopApiServer PORT PATH FILE
 */
package shopapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopApiServer {

    private static final String[] KEYS =
            {"post_id", "post_title", "post_content", "post_image", "post_date", "start", "end"};

    private final String path;
    private final List<String[]> posts = new ArrayList<String[]>();
    private final List<Map<String, String>> registrations =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final HttpServer server;

    public ShopApiServer(int port, String path, Reader data) throws IOException {
        this.path = path;
        BufferedReader in = new BufferedReader(data);
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                posts.add(line.split("\t", -1));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(path, this::handle);
        server.start();
    }

    /** The queries of the module=register calls, in the order they came. */
    public List<Map<String, String>> registrations() {
        return registrations;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String module = query.get("module");
        int status = 200;
        StringBuilder body = new StringBuilder();
        if (!exchange.getRequestURI().getPath().equals(path) || module == null) {
            status = 404;
        } else if (module.equals("register")) {
            registrations.add(query);
            body.append("{\"result\":\"ok\"}");
        } else {
            for (String[] post : posts) {
                if (post.length == KEYS.length + 2 && post[0].equals(query.get("shop_id")) && post[1].equals(module)) {
                    body.append(body.length() == 0 ? "{" : ",{");
                    for (int i = 0; i < KEYS.length; i++) {
                        body.append(i == 0 ? "" : ",").append('"').append(KEYS[i]).append("\":\"")
                                .append(URLEncoder.encode(post[i + 2], "UTF-8")).append('"');
                    }
                    body.append('}');
                }
            }
            body.insert(0, "{\"response\":{\"data\":[").append("]}}");
        }
        byte[] bytes = body.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        new ShopApiServer(Integer.parseInt(args[0]), args[1],
                new InputStreamReader(new FileInputStream(args[2]), "UTF-8"));
        System.out.println("Shop API stand-in on http://localhost:" + args[0] + args[1]);
    }
}
