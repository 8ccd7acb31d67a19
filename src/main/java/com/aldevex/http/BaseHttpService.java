/*
 * Opens HttpURLConnections with a 30-second connect and read timeout. The headers are merged so
 * that later sources override earlier ones for the same name: first the standard headers, then the
 * service's, then the call's. A form string, when there is one, is written as a url-encoded UTF-8
 * body. checked maps the status to the exceptions, and parse reads the body through a
 * ResponseParser and then closes the stream. requestData is one-shot state: the next
 * requestWithParams turns from a GET into a POST.
 */
package com.aldevex.http;

import com.aldevex.BaseApplication;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.exceptions.NotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Requests to the app's REST server. Every request carries the standard headers of
 * {@link HttpUtils#buildHeaders} plus this service's and the call's own headers. A 2xx answer is
 * read; 404 throws NotFoundException and any other status AldeVexException.
 */
public class BaseHttpService {

    public enum HttpMethod { GET, POST, PUT, DELETE }

    private static final int TIMEOUT_MS = 30000;

    /**
     * The given map is kept, not copied, so later changes to it reach later requests.
     */
    private final Map<String, String> extraHeaders;

    /** Form data sent as the body of the next requestWithParams call. */
    private Map<String, String> requestData;

    public BaseHttpService() {
        // Each service starts with no headers of its own.
        this(new HashMap<String, String>());
    }

    private BaseHttpService(Map<String, String> extraHeaders) {
        this.extraHeaders = extraHeaders;
    }

    public static BaseHttpService getInstance() {
        // A new service each time; no instance is shared.
        return new BaseHttpService();
    }

    public static BaseHttpService create(Map<String, String> extraHeaders) {
        return new BaseHttpService(extraHeaders);
    }

    /** Opens a GET; the caller reads the answer (see ApiClient.readBody). */
    public HttpURLConnection get(String url) throws IOException, AldeVexException {
        // The connection is returned without a status check, and the caller handles any error
        // status.
        HttpURLConnection conn = open(url, HttpMethod.GET, null);
        conn.connect();
        return conn;
    }

    public InputStream openStream(String url) throws IOException, AldeVexException {
        // The status is checked before the stream is opened.
        return checked(open(url, HttpMethod.GET, null)).getInputStream();
    }

    /** The body of a GET, or null when the server sends none. 404 throws NotFoundException. */
    public InputStream download(String url) throws IOException, AldeVexException {
        HttpURLConnection conn = checked(open(url, HttpMethod.GET, null));
        // 204 passes the 2xx check, but there is no body, so null is returned.
        if (conn.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
            return null;
        }
        return conn.getInputStream();
    }

    /** The credentials for the next requestWithParams call; they go in the body, not the URL. */
    protected void setRequestData(String password, String fullName, String token) {
        requestData = new LinkedHashMap<>();
        // The names here become the form field names in requestWithParams.
        requestData.put("password", password);
        requestData.put("full_name", fullName);
        requestData.put("token", token);
    }

    /**
     * A GET with the params as the query; when request data was set, a form POST of the params
     * and that data instead (the data is used once).
     */
    public <T> T requestWithParams(String url, Map<String, String> params, ResponseParser<T> parser)
            throws IOException, AldeVexException {
        if (requestData != null) {
            // The request data is added after the params, so it wins when a name appears in both.
            Map<String, String> fields = new LinkedHashMap<>(params);
            fields.putAll(requestData);
            // Cleared before the POST, so the data is gone even if the request fails.
            requestData = null;
            return postForm(url, fields, parser);
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // A null value is sent as an empty string.
            HttpUtils.appendParam(query, e.getKey(), e.getValue() == null ? "" : e.getValue());
        }
        // No params means no separator. A URL that already holds '?', such as "…/list?page=2",
        // gets "&". Any other URL gets "?".
        String sep = query.length() == 0 ? "" : url.contains("?") ? "&" : "?";
        return parse(open(url + sep + query, HttpMethod.GET, null), parser);
    }

    /** A form POST of the fields. */
    protected <T> T postForm(String url, Map<String, String> fields, ResponseParser<T> parser)
            throws IOException, AldeVexException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            HttpUtils.appendParam(form, e.getKey(), e.getValue() == null ? "" : e.getValue());
        }
        // Every field is sent in the body; the URL stays as given.
        return parse(open(url, HttpMethod.POST, form.toString()), parser);
    }

    public <T> T requestWithHeaders(String url, Map<String, String> headers, HttpMethod method, ResponseParser<T> parser)
            throws IOException, AldeVexException {
        // A call other than GET gets an empty form body, so it carries the form content type and a
        // length of 0.
        HttpURLConnection conn = open(url, method, headers, method == HttpMethod.GET ? null : "");
        return parse(conn, parser);
    }

    private HttpURLConnection open(String url, HttpMethod method, String form) throws IOException {
        return open(url, method, null, form);
    }

    private HttpURLConnection open(String url, HttpMethod method, Map<String, String> headers, String form)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setRequestMethod(method.name());
        // The standard headers are built from the app's preferences for every request.
        Map<String, String> all = HttpUtils.buildHeaders(BaseApplication.getPreferences());
        all.putAll(extraHeaders);
        if (headers != null) {
            all.putAll(headers);
        }
        for (Map.Entry<String, String> h : all.entrySet()) {
            // A null header value is sent as an empty string.
            conn.setRequestProperty(h.getKey(), h.getValue() == null ? "" : h.getValue());
        }
        if (form != null) {
            // The length is counted in UTF-8 bytes, not characters; "é" adds 2 bytes.
            byte[] body = form.getBytes(StandardCharsets.UTF_8);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // With a fixed length the body streams without being buffered, and exactly body.length
            // bytes must then be written.
            conn.setFixedLengthStreamingMode(body.length);
            // Writing the body sends the request; the response is read later, in checked.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        }
        return conn;
    }

    private static HttpURLConnection checked(HttpURLConnection conn) throws IOException, AldeVexException {
        int code = conn.getResponseCode();
        // 404 is checked first, so it gets its own exception instead of the general one.
        if (code == HttpURLConnection.HTTP_NOT_FOUND) {
            throw new NotFoundException(conn.getURL().toString());
        }
        if (code < 200 || code >= 300) {
            // The response message can be null, which gives for example "500: null".
            throw new AldeVexException(code, conn.getResponseMessage());
        }
        return conn;
    }

    private static <T> T parse(HttpURLConnection conn, ResponseParser<T> parser) throws IOException, AldeVexException {
        // The stream is closed right after parser.parse, so the parser must read everything it
        // needs before returning.
        try (InputStream in = checked(conn).getInputStream()) {
            return parser.parse(in);
        }
    }
}
