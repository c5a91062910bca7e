/*
 * Tests drive the running host over HTTP and WebSocket through WebClient, then check the answers
 * and the socket records the host keeps in the in-memory cache. The component REST and open API
 * tests read back the method, path, query, body and header that the endpoint echoes in its JSON.
 * The socket tests sign in on account ACC, open sockets for that session and wait until the cache
 * holds them. They then check that closing, logging out or calling WebSocketIdRecorder removes
 * every record. The helpers rebuild the host's cache keys, and because recording is not instant,
 * checks made after a socket action poll through await.
 */
package kd.bos.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.session.SessionManager;
import kd.bos.web.WebSocketIdRecorder;

class ServletsAndSocketTest {

    /**
     * Account for every socket-test sign-in; the day-scoped cache keys embed it, so the helpers
     * only see this account's records.
     */
    static final String ACC = "wsacc8";
    /**
     * Null-region cache that the helpers below read to inspect the socket records.
     */
    static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
        .getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, false));

    /**
     * Sends a JSON body {"k":"v"} and the header X-Kwc: h1, so each test can find them echoed
     * back. The method name is the assertion message, so a failure names the verb. An answer with
     * no body parses to null.
     */
    static JSONObject kwc(String method, String path) throws Exception {
        HttpResponse<String> r = WebClient.guest().send(method, "/ierp/kwc" + path, "{\"k\":\"v\"}", "X-Kwc", "h1");
        assertEquals(200, r.statusCode(), method);
        return JSON.parseObject(r.body());
    }

    @Test
    void componentRestReachesTheAppServiceForEveryMethod() throws Exception {
        // Every verb must answer 200, including those whose answer carries no body.
        for (String m : new String[] {"GET", "POST", "PUT", "DELETE", "PATCH", "HEAD", "OPTIONS", "TRACE"}) {
            JSONObject r = kwc(m, "/v1/x/hr/y?a=1");
            // A HEAD answer has no body, so it parses to null and only its status is checked.
            if (r != null) {
                JSONArray p = r.getJSONArray("params");
                // For /v1/x/hr/y?a=1 the app is "hr", the segment after "x". The params hold the
                // verb, the path without the version prefix, the query map, the body object and
                // the header map, in that order.
                assertEquals(Arrays.asList("hr", m, "/x/hr/y", "1", "v", "h1"), Arrays.asList(r.get("appId"),
                    p.get(0), p.get(1), p.getJSONObject(2).get("a"), p.getJSONObject(3).get("k"),
                    p.getJSONObject(4).get("X-Kwc")));
            }
        }
    }

    @Test
    void componentRestPicksTheAppAndAnswersBadPaths() throws Exception {
        // With no segment after "x" the app falls back to "bos". The next request shows that "V1"
        // is accepted in upper case and that the app keeps its case ("Hr").
        JSONObject o = kwc("GET", "/v1/x/y");
        assertEquals(Arrays.asList("bos", "/x/y"), Arrays.asList(o.get("appId"), o.getJSONArray("params").get(1)));
        o = kwc("GET", "/V1/x/Hr/y");
        assertEquals(Arrays.asList("Hr", "/x/Hr/y"), Arrays.asList(o.get("appId"), o.getJSONArray("params").get(1)));
        // A bare version path answers 400, and the body is a JSON string rather than an object.
        HttpResponse<String> r = WebClient.guest().get("/ierp/kwc/v1");
        assertEquals(400, r.statusCode());
        assertEquals("Unrecognizable URL address", JSON.parse(r.body()));
        // An empty segment where the app would be answers 500 with "no such app" in the message.
        r = WebClient.guest().get("/ierp/kwc/v1/x//y");
        assertEquals(500, r.statusCode());
        assertTrue(JSON.parseObject(r.body()).getString("message").contains("no such app"));
    }

    static HttpResponse<String> refs(String body) throws Exception {
        // Paths under /ierp/kapi/ get a JSON content type from WebClient.send.
        return WebClient.guest().send("POST", "/ierp/kapi/ctmetadata/getObjectTypeRefs", body);
    }

    @Test
    void openApiAnswersTheObjectTypeRefs() throws Exception {
        JSONObject r = JSON.parseObject(refs("{\"entity\":\"bd_material\"}").body());
        assertEquals(true, r.get("status"));
        // The data echoes the app, the service interface, the method and the entity.
        assertEquals(Arrays.asList("bos", "ICtsyMetadataService", "getObjectTypeRefs", "bd_material"), r.get("data"));
    }

    @Test
    void openApiFailsABlankEntityAndRefusesAMissingOne() throws Exception {
        // A blank entity still answers with a body, but its status is false and it carries code
        // "001". A missing entity is refused outright with HTTP 400.
        JSONObject r = JSON.parseObject(refs("{\"entity\":\" \"}").body());
        assertEquals(false, r.get("status"));
        assertEquals("001", r.get("errorCode"));
        assertEquals("获取所有引用的基础资料异常entity is blank", r.get("message"));
        assertEquals(400, refs("{}").statusCode());
    }

    @Test
    void noCodeRequestIsServedByTheNoCodeServlet() throws Exception {
        HttpResponse<String> r = WebClient.guest().send("PUT", "/ierp/nocode/app/f8?x=1", "{}");
        assertEquals(200, r.statusCode());
        // The echo holds the method and path only; the query "x=1" is not part of it.
        assertEquals("PUT /ierp/nocode/app/f8", r.body());
    }

    static String day() {
        // Fixed prefix plus today's date as eight digits (year, month, day), matching how the
        // day-scoped keys are spelled.
        return "websocetRecord" + LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
    }

    static String[] sockets(String sid) {
        // Set of socket ids for one session. This key has no date in it.
        return CACHE.getSetValues("websocetRecord:" + sid);
    }

    static Object socketSession(String socketId) {
        // Hash from socket id to session id for account ACC.
        return CACHE.get(day() + ":" + ACC + "_socket_session", socketId);
    }

    static Object sessionUser(String sid) {
        // Hash from session id to user id for account ACC.
        return CACHE.get(day() + ":" + ACC + "_session_user", sid);
    }

    static boolean linked(String user, String sid) {
        // Set of session ids for one user of account ACC.
        return Arrays.asList(CACHE.getSetValues(day() + "_user_" + ACC + "." + user)).contains(sid);
    }

    static long mapped(String[] ids) {
        // Counts how many of the given socket ids still map to a session.
        return Arrays.stream(ids).filter(id -> socketSession(id) != null).count();
    }

    static boolean cleared(String user, String sid, String[] ids) {
        // The ids are passed in because once the records are cleared, sockets(sid) is empty and
        // can no longer list them.
        return sockets(sid).length == 0 && !linked(user, sid) && sessionUser(sid) == null && mapped(ids) == 0;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, then asserts. The host records opens
        // and closes on its own threads, so a read made right after a send can miss them.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Signs in, opens n sockets and waits until they are recorded; answers the socket ids. */
    static String[] open(WebClient c, int n, WebSocket[] out) throws Exception {
        for (int i = 0; i < n; i++) {
            out[i] = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws"
                + WebClient.BASE.substring(4) + "/ierp/websocket?sessionId=" + c.sessionId), new WebSocket.Listener() {
                }).join();
        }
        // Waits until all n ids are in the session set and every one of them maps to a session,
        // not just until the set is full.
        await(() -> sockets(c.sessionId).length == n && mapped(sockets(c.sessionId)) == n);
        String[] ids = sockets(c.sessionId);
        assertEquals(c.sessionId, socketSession(ids[0]));
        return ids;
    }

    @Test
    void socketRecordsFollowOpenAndClose() throws Exception {
        // Each test signs in a different user, so the per-user sets of different tests do not mix.
        WebClient c = WebClient.signIn("81", "t1", ACC, null);
        String sid = c.sessionId;
        WebSocket[] ws = new WebSocket[2];
        String[] ids = open(c, 2, ws);
        assertTrue(linked("81", sid));
        assertEquals("81", sessionUser(sid));
        // Closing one of two sockets removes only that id. The user link and the session's user
        // stay while any socket is left.
        ws[0].sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        await(() -> sockets(sid).length == 1 && mapped(ids) == 1);
        assertTrue(linked("81", sid));
        assertEquals("81", sessionUser(sid));
        ws[1].sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        await(() -> cleared("81", sid, ids));
    }

    @Test
    void logoutAndJavaCallsClearTheRecords() throws Exception {
        // Sized for reuse: each open call below writes from index 0, replacing earlier references.
        WebSocket[] ws = new WebSocket[4];
        WebClient c = WebClient.signIn("82", "t1", ACC, null);
        String[] ids = open(c, 2, ws);
        // No await here: the records are expected to be gone by the time logout answers.
        assertEquals("signed out", c.get("/ierp/logout.do").body());
        assertTrue(cleared("82", c.sessionId, ids));

        // the live session's own user wins over the one given
        WebClient d = WebClient.signIn("83", "t1", ACC, null);
        ids = open(d, 1, ws);
        // The account is found through the live session.
        assertEquals(ACC, WebSocketIdRecorder.getAccountIdBySessionId(d.sessionId));
        WebSocketIdRecorder.removeWebSocketWithUserId(ACC, "other", d.sessionId);
        assertTrue(cleared("83", d.sessionId, ids));

        WebClient e = WebClient.signIn("84", "t1", ACC, null);
        ids = open(e, 1, ws);
        // With the session removed first, the account lookup gives null, so removeWebSockets is
        // given the account directly.
        SessionManager.removeSession(e.sessionId);
        assertNull(WebSocketIdRecorder.getAccountIdBySessionId(e.sessionId));
        WebSocketIdRecorder.removeWebSockets(ACC, e.sessionId);
        assertTrue(cleared("84", e.sessionId, ids));
    }
}
