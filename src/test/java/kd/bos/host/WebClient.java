/*
 * Starts the host once per JVM in the static initializer and exposes its address as BASE. Each
 * instance sends requests through its own cookie-keeping client. signIn calls login.do and stores
 * the answer body as the session id. send picks a JSON or form content type from the path.
 */
package kd.bos.host;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Test helper: starts the real host once on a free port and talks HTTP to it as the web client
 * does, one cookie jar a signed-in user. User 1 is an administrator, users 1 and 2 developers.
 */
public class WebClient {

    static final String BASE;

    static {
        // Set before WebHost.start, so they are already present for anything the start reads.
        System.setProperty("standin.admins", "1");
        System.setProperty("standin.developers", "1,2");
        try {
            // Port 0 lets the system pick a free port, and the bound port is then read from the
            // first connector.
            Server server = WebHost.start(0);
            BASE = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        } catch (Exception e) {
            // The wrapped error fails class initialisation, so every test that touches WebClient
            // fails.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Own cookie jar per instance, so the session cookie set at sign-in stays with this client.
     */
    final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    /**
     * Null for a guest; signIn sets it.
     */
    String sessionId;

    static WebClient guest() {
        return new WebClient();
    }

    /** Signs in through /ierp/login.do; client is "mobile" or null. */
    static WebClient signIn(String user, String tenant, String account, String client) throws Exception {
        WebClient web = new WebClient();
        // For example, ("81", "t1", "wsacc8", null) gives "user=81&tenant=t1&account=wsacc8". The
        // client value is appended without encoding.
        String query = form("user", user, "tenant", tenant, "account", account) + (client == null ? "" : "&client=" + client);
        // The login answer body is taken as the session id.
        web.sessionId = web.get("/ierp/login.do?" + query).body();
        return web;
    }

    static WebClient signIn(String user) throws Exception {
        return signIn(user, "t1", "a1", null);
    }

    /** Url-encodes name, value pairs. */
    static String form(String... pairs) {
        StringBuilder sb = new StringBuilder();
        // Takes name, value pairs, so the count must be even; an odd count throws on the last
        // name. Names are added as given, and only values are encoded.
        for (int i = 0; i < pairs.length; i += 2) {
            sb.append(i == 0 ? "" : "&").append(pairs[i]).append('=')
                .append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    HttpResponse<String> get(String path, String... headers) throws Exception {
        return send("GET", path, null, headers);
    }

    /** POSTs a url-encoded form body. */
    HttpResponse<String> post(String path, String body, String... headers) throws Exception {
        return send("POST", path, body, headers);
    }

    HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(BASE + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (body != null) {
            // JSON for the kapi and kwc routes, form encoding for everything else. A request with
            // no body gets no content type.
            builder.header("Content-Type", path.startsWith("/ierp/kapi/") || path.startsWith("/ierp/kwc/")
                ? "application/json" : "application/x-www-form-urlencoded");
        }
        // HttpRequest.Builder.headers rejects an empty array as well as an odd count, so it is
        // only called when headers are given.
        if (headers.length > 0) {
            builder.headers(headers);
        }
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }
}
