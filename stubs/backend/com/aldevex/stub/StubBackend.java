package com.aldevex.stub;

import com.aldevex.BaseApplication;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The stand-in for the app's servers: one JDK HTTP server on the loopback interface, on a free
 * port, answering REST routes and GraphQL operations from a {@link Store} seeded by the files in
 * stubs/data. Each XxxRoutes class registers its routes in its register(StubBackend), called
 * from {@link #registerAll}.
 *
 * <pre>
 *   StubBackend backend = StubBackend.start().pointApp();   // in a test, after the app is created
 * </pre>
 */
public final class StubBackend {

    /** Answers one REST request. */
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    /** Answers one GraphQL operation: returns its "data" object, or throws GraphQlError. */
    public interface GraphQlHandler {
        JSONObject handle(JSONObject variables, Request request) throws Exception;
    }

    /** Reported to the client in the reply's "errors". */
    public static final class GraphQlError extends Exception {
        public GraphQlError(String message) {
            super(message);
        }
    }

    private static StubBackend running;

    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, GraphQlHandler> operations = new LinkedHashMap<>();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final Store store = new Store();

    private StubBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-backend");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::serve);
        route("POST", "/graphql", this::graphql);
        registerAll(this);
        server.start();
    }

    /** The routes of every XxxRoutes class. */
    private static void registerAll(StubBackend b) {
        CoreRoutes.register(b);
        FeedRoutes.register(b);
        ChatRoutes.register(b);
        ListingRoutes.register(b);
        ContactDetailRoutes.register(b);
        StartupRoutes.register(b);
        ScreenRoutes.register(b);
        FragmentRoutes.register(b);
        SearchRoutes.register(b);
    }

    /**
     * Starts the server the first time; every call reseeds the store from stubs/data and clears
     * the request log, so each test begins from the same data.
     */
    public static synchronized StubBackend start() {
        try {
            if (running == null) {
                running = new StubBackend();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the stand-in backend", e);
        }
        running.store.reset();
        running.requests.clear();
        return running;
    }

    /** http://localhost:PORT (a host the app's trusted-server check accepts). */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** Points the created app at this server through its server_url setting. */
    public StubBackend pointApp() {
        BaseApplication.getPreferences().edit().putString(BaseApplication.SERVER_URL, url()).commit();
        return this;
    }

    public Store store() {
        return store;
    }

    /** The requests received since the last start(), oldest first. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /**
     * Adds a REST route. The pattern is a path whose {name} segments match any one segment and
     * are read with Request.param(name); the query string is not part of it.
     */
    public void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern.split("/"), handler));
    }

    /** Adds the handler of a GraphQL operation, chosen by the request's operationName. */
    public void graphql(String operationName, GraphQlHandler handler) {
        operations.put(operationName, handler);
    }

    private Reply graphql(Request request) throws Exception {
        JSONObject body = request.json();
        String name = body.optString("operationName");
        GraphQlHandler handler = operations.get(name);
        JSONObject reply = new JSONObject();
        try {
            if (handler == null) {
                throw new GraphQlError("Unknown operation " + name);
            }
            JSONObject variables = body.optJSONObject("variables");
            reply.put("data", handler.handle(variables != null ? variables : new JSONObject(), request));
        } catch (GraphQlError e) {
            reply.put("data", JSONObject.NULL);
            reply.put("errors", new JSONArray().put(new JSONObject().put("message", e.getMessage())));
        }
        return Reply.json(reply);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            requests.add(request);
            reply = dispatch(request);
        } catch (Exception e) {
            reply = Reply.status(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply dispatch(Request request) throws Exception {
        String[] path = request.path.split("/");
        boolean pathKnown = false;
        for (Route route : routes) {
            Map<String, String> params = route.match(path);
            if (params != null) {
                pathKnown = true;
                if (route.method.equals(request.method)) {
                    request.params.putAll(params);
                    return route.handler.handle(request);
                }
            }
        }
        return pathKnown ? Reply.status(405, "Method not allowed") : Reply.status(404, "Not found: " + request.path);
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String[] segments, Handler handler) {
            this.method = method;
            this.segments = segments;
            this.handler = handler;
        }

        Map<String, String> match(String[] path) {
            if (path.length != segments.length) {
                return null;
            }
            Map<String, String> params = new LinkedHashMap<>();
            for (int i = 0; i < path.length; i++) {
                String s = segments[i];
                if (s.startsWith("{") && s.endsWith("}")) {
                    params.put(s.substring(1, s.length() - 1), path[i]);
                } else if (!s.equals(path[i])) {
                    return null;
                }
            }
            return params;
        }
    }

    /** One received request, read whole. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Headers headers;
        public final String body;
        final Map<String, String> params = new LinkedHashMap<>();
        private final Map<String, String> query;
        private final Map<String, String> form;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
            headers = exchange.getRequestHeaders();
            body = read(exchange.getRequestBody());
            query = decode(exchange.getRequestURI().getRawQuery());
            String type = headers.getFirst("Content-Type");
            form = type != null && type.startsWith("application/x-www-form-urlencoded") ? decode(body) : new LinkedHashMap<>();
        }

        /** A {name} segment of the route. */
        public String param(String name) {
            return params.get(name);
        }

        /** A query parameter, or null. */
        public String query(String name) {
            return query.get(name);
        }

        /** A field of a form-encoded body, or null. */
        public String form(String name) {
            return form.get(name);
        }

        public Map<String, String> form() {
            return form;
        }

        public String header(String name) {
            return headers.getFirst(name);
        }

        public JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (Exception e) {
                return new JSONObject();
            }
        }

        private static String read(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }

        private static Map<String, String> decode(String encoded) {
            Map<String, String> map = new LinkedHashMap<>();
            if (encoded == null || encoded.isEmpty()) {
                return map;
            }
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
            return map;
        }
    }

    /** A reply: status, content type and body. */
    public static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        private Reply(int status, String contentType, String body) {
            this(status, contentType, body.getBytes(StandardCharsets.UTF_8));
        }

        private Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        /** 200 with a JSONObject or JSONArray. */
        public static Reply json(Object json) {
            return new Reply(200, "application/json; charset=utf-8", json.toString());
        }

        public static Reply text(String contentType, String body) {
            return new Reply(200, contentType, body);
        }

        public static Reply bytes(String contentType, byte[] body) {
            return new Reply(200, contentType, body);
        }

        public static Reply status(int status, String message) {
            return new Reply(status, "text/plain; charset=utf-8", message);
        }
    }
}
