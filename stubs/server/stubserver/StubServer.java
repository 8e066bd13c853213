// A small working replacement for the app's servers, which can't be had here (their hosts don't
// exist). It is not a rebuild of them: it answers each path the app calls, in the formats the app
// parses, from state kept in memory and seeded from the data files in stubs/data. Tests and the
// start command run it in-process on 127.0.0.1; install() sends the app's hosts to it.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public final class StubServer {

    /** The system property that holds the server's address, host:port. */
    public static final String ADDRESS = "yesoot.server";

    /** The hosts the app's code names; every http/https URL on them goes to this server. */
    static final Set<String> APP_HOSTS = new HashSet<>(Arrays.asList(
            "backend.example", "www.backend.example", "www.app-host.example", "www.verify-host.example",
            "appvendor.example", "www.appvendor.example", "server.example", "www.fuge-dvp.ir",
            "www.payments.example", "www.payments-backend.example", "www.bill-server.example",
            "www.store.example", "www.vendor.example", "api.example", "api.service.example",
            "api.shop-server.example", "chr724.ir", "api.openweathermap.org"));

    /** One request as a route sees it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query = new HashMap<>();
        public final String body;

        Request(String method, String path, String rawQuery, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(pair.substring(0, eq),
                                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                    }
                }
            }
        }

        /** The body as a JSON object (the app posts JSON); an empty object if it is not JSON. */
        public JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                return new JSONObject();
            }
        }
    }

    /** A reply: its body and content type. */
    public static final class Reply {
        final String body;
        final String type;

        private Reply(String body, String type) {
            this.body = body;
            this.type = type;
        }

        /** Plain text, sent exactly as given (no trailing newline). */
        public static Reply text(String body) {
            return new Reply(body, "text/plain; charset=utf-8");
        }

        public static Reply json(Object body) {
            return new Reply(body.toString(), "application/json; charset=utf-8");
        }
    }

    public interface Route {
        Reply handle(Request request) throws Exception;
    }

    private static StubServer running;

    private final HttpServer http;
    private final Map<String, Route> routes = new HashMap<>();
    /** The shared state: users, their orbital, transactions and chats. */
    public final Store store = new Store();

    private StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::serve);
        AccountRoutes.register(this);
        TopupRoutes.register(this);
        BillRoutes.register(this);
        ProductRoutes.register(this);
        InfoRoutes.register(this);
        http.start();
    }

    /**
     * Starts the server once for this JVM (later calls reset its state to the seed data),
     * points the system property at it and installs the URL redirection.
     */
    public static synchronized StubServer start() {
        try {
            if (running == null) {
                running = new StubServer();
                System.setProperty(ADDRESS, "127.0.0.1:" + running.http.getAddress().getPort());
                install();
            }
            running.store.reset();
            return running;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void route(String path, Route route) {
        if (routes.put(path, route) != null) {
            throw new IllegalStateException("two routes for " + path);
        }
    }

    /** Reads a data file of stubs/data. */
    public static String data(String name) {
        try {
            return new String(Files.readAllBytes(Paths.get("stubs", "data", name)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        int status = 200;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), body);
            Route route = routes.get(request.path);
            if (route == null) {
                status = 404;
                reply = Reply.text("no route " + request.path);
            } else {
                synchronized (store) {
                    reply = route.handle(request);
                }
            }
        } catch (Exception e) {
            status = 500;
            reply = Reply.text("ERROR");
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean installed;

    /**
     * One JVM-wide URL stream handler factory: http and https URLs on the app's hosts open a
     * connection to the address in the system property, keeping path and query; others keep
     * the JDK's handlers (reached through URLs made before the factory was set).
     */
    private static void install() throws IOException {
        if (installed || Boolean.getBoolean(ADDRESS + ".installed")) {
            return;
        }
        final URL plainHttp = new URL("http://localhost/");
        final URL plainHttps = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> {
            if (!protocol.equals("http") && !protocol.equals("https")) {
                return null;
            }
            URL base = protocol.equals("http") ? plainHttp : plainHttps;
            return new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return openConnection(url, null);
                }

                @Override
                protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                    URL target = APP_HOSTS.contains(url.getHost())
                            ? new URL(plainHttp, "http://" + System.getProperty(ADDRESS) + url.getFile())
                            : new URL(base, url.toString());
                    return proxy == null ? target.openConnection() : target.openConnection(proxy);
                }
            };
        });
        installed = true;
        System.setProperty(ADDRESS + ".installed", "true");
    }
}
