/*
 * Checks the /ierp/form/ endpoints end to end through WebClient sessions. A page is first issued
 * with getConfig, which returns its pageId in the body and the session's CSRF token in the
 * kd-csrf-token header. Batch actions on that page are then sent with client-start-time,
 * kd-csrf-token and signature headers. Assertions read the answer's appId, method and params to
 * see which app and method the request reached. Tests that change a System property set it inside
 * try and clear it in finally, so later tests see the defaults.
 */
package kd.bos.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dlock.DLock;

class FormActionTest {

    /**
     * Every form endpoint path starts with this prefix.
     */
    private static final String F = "/ierp/form/";
    /**
     * Bodies are compared verbatim, so these strings must match the server's text character for
     * character, including the "error:" key with its colon.
     */
    private static final String REFUSED = "{\"msg\":\"无效请求\"}";
    private static final String UNAUTHORIZED = "{\"error:\":\"未经授权的访问。\"}";
    /**
     * A one-action batch that clicks the control keyed "b"; the same text serves as params and as
     * the signed data.
     */
    private static final String CLICK = "[{\"key\":\"b\",\"methodName\":\"click\"}]";

    private static HttpResponse<String> config(WebClient web, String params) throws Exception {
        return web.post(F + "getConfig.do", WebClient.form("params", params));
    }

    private static JSONObject json(HttpResponse<String> r) {
        return JSON.parseObject(r.body());
    }

    /**
     * The first element of the answer's params array, which for config requests holds the form
     * that was opened.
     */
    private static JSONObject item(HttpResponse<String> r) {
        return json(r).getJSONArray("params").getJSONObject(0);
    }

    /** Issues a page of bd_material: {pageId, the session's CSRF token}. */
    private static String[] page(WebClient web) throws Exception {
        HttpResponse<String> r = config(web, "{\"formId\":\"bd_material\"}");
        // Optional.get() throws if the header is absent, so a missing token fails the test here
        // rather than in a later request.
        return new String[] {json(r).getString("pageId"), r.headers().firstValue("kd-csrf-token").get()};
    }

    /**
     * The signature is the hex SHA-256 of time, token, offset and signed text concatenated, with
     * the offset appended as a suffix; sign("100", token, "3", CLICK) gives 64 hex characters
     * followed by "3".
     */
    private static String sign(String time, String token, String offset, String signed) {
        return DigestUtils.sha256Hex(time + token + offset + signed) + offset;
    }

    /**
     * Headers come as name/value pairs after the form body, which always carries pageId and
     * params.
     */
    private static HttpResponse<String> batch(WebClient web, String path, String page, String params,
            String... headers) throws Exception {
        return web.post(F + path, WebClient.form("pageId", page, "params", params), headers);
    }

    /** A batch signed as the client signs it. */
    private static HttpResponse<String> signed(WebClient web, String[] page, String params, String time)
            throws Exception {
        // Signs the whole params text with the time that is also sent as client-start-time, so the
        // server can recompute the same hash.
        return batch(web, "bd/batchInvokeAction.do", page[0], params, "client-start-time", time,
            "kd-csrf-token", page[1], "signature", sign(time, page[1], "3", params));
    }

    /**
     * The separation header appears only once the tenant-scoped property is set; the property key
     * carries the "tf4" prefix given to signIn.
     */
    @Test
    void pageConfigComesFromTheFormsAppWithTokenAndSeparationHeader() throws Exception {
        WebClient web = WebClient.signIn("1", "tf4", "a1", null);
        assertFalse(config(web, "{\"formId\":\"bd_material\"}").headers().firstValue("invoke-action-separation").isPresent());
        System.setProperty("tf4_bos_is_invokeaction_separation", "true");
        try {
            HttpResponse<String> r = config(web, "{\"formId\":\"bd_material\"}");
            // appId follows the form id's prefix before the underscore: bd_material gives bd, and
            // a list's billFormId sal_order gives sal.
            assertEquals("bd", json(r).getString("appId"));
            assertTrue(r.headers().firstValue("kd-csrf-token").isPresent());
            assertEquals("true", r.headers().firstValue("invoke-action-separation").get());
            assertEquals("sal", json(config(web, "{\"type\":\"list\",\"billFormId\":\"sal_order\"}")).getString("appId"));
            String pageId = json(r).getString("pageId");
            // Reloading by pageId echoes the pageId as the first param, and loading by parameter
            // returns exactly the body of the original config answer.
            HttpResponse<String> byPage = web.get(F + "getConfigByPageId.do?pageId=" + pageId);
            assertEquals(pageId, json(byPage).getJSONArray("params").getString(0));
            assertEquals("true", byPage.headers().firstValue("invoke-action-separation").get());
            assertEquals(r.body(), web.get(F + "getConfigByParameter.do?parameter=" + pageId).body());
        } finally {
            System.clearProperty("tf4_bos_is_invokeaction_separation");
        }
    }

    /**
     * A form id with no underscore, or no form id at all, falls back to the bos app and opens
     * error_404; mobile sessions get error_404_mob.
     */
    @Test
    void unknownAndClosedFormsOpenErrorPages() throws Exception {
        WebClient web = WebClient.signIn("1");
        WebClient mobile = WebClient.signIn("1", "t1", "a1", "mobile");
        HttpResponse<String> r = config(web, "{\"formId\":\"nounderscore\"}");
        assertEquals("bos", json(r).getString("appId"));
        assertEquals("error_404", item(r).getString("formId"));
        assertEquals("error_404", item(config(web, "{}")).getString("formId"));
        r = config(mobile, "{\"formId\":\"nounderscore\"}");
        assertEquals("error_404_mob", item(r).getString("formId"));
        assertEquals("找不到页面", item(r).getString("caption"));
        r = web.get(F + "getConfigByParameter.do?parameter=unissued4");
        assertEquals("bos", json(r).getString("appId"));
        assertEquals("error_404", item(r).getString("formId"));
        assertEquals("error_404_mob", item(mobile.get(F + "getConfigByParameter.do?parameter=x")).getString("formId"));
        // Forms named in this property count as closed to front access; both the form request and
        // the list request for one open error_404_frontget as a plain form.
        System.setProperty("standin.frontclosed", "bd_closed4");
        try {
            for (String params : new String[] {"{\"formId\":\"bd_closed4\"}", "{\"type\":\"list\",\"billFormId\":\"bd_closed4\"}"}) {
                JSONObject item = item(config(web, params));
                assertEquals("error_404_frontget", item.getString("formId"));
                assertEquals("form", item.getString("type"));
                assertEquals("选择页面已关闭前端访问，请前往设计器确认业务控制配置。", item.getString("caption"));
            }
        } finally {
            System.clearProperty("standin.frontclosed");
        }
    }

    @Test
    void formMetadataAndScripts() throws Exception {
        WebClient web = WebClient.signIn("1");
        String pageId = page(web)[0];
        HttpResponse<String> r = web.get(F + "getMetadata.do?fid=bd_material");
        assertEquals("bd", json(r).getString("appId"));
        assertEquals("loadClientFormMeta", json(r).getString("method"));
        assertEquals("bos", json(web.get(F + "getMetadata.do?fid=nounderscore")).getString("appId"));
        r = web.get(F + "getPageJs.do?appId=bd&fid=bd_material&pageId=" + pageId);
        assertEquals("getPageJs2", json(r).getString("method"));
        assertEquals(pageId, item(r).getString("pageId"));
        // An unknown pageId is answered with the unauthorized body rather than a script.
        assertEquals(UNAUTHORIZED, web.get(F + "getPageJs.do?pageId=madeup4").body());
        assertEquals("schemaId: 方案id不能为空.", web.get(F + "getCustomCtlVersion.do?schemaId=&pageId=" + pageId).body());
        assertEquals("参数解析异常： 不存在参数 themeNum", web.get(F + "getThemeCSS.do").body());
    }

    /**
     * Nonces are seeded straight into the shared distributed cache under ctsynonce_<nonce> as
     * "tenant,account,flag"; a value with one part is malformed. ctsyremotepageid_lp4 maps the
     * local page lp4 to the remote page rp4.
     */
    @Test
    void crossTenantConfigAndMetadata() throws Exception {
        WebClient web = WebClient.signIn("1");
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, false));
        cache.put("ctsynonce_n4true", "t9,a9,true", 60, TimeUnit.SECONDS);
        cache.put("ctsynonce_n4false", "t9,a9,false", 60, TimeUnit.SECONDS);
        cache.put("ctsynonce_n4bad", "t9", 60, TimeUnit.SECONDS);
        cache.put("ctsyremotepageid_lp4", "rp4", 60, TimeUnit.SECONDS);
        for (String via : new String[] {"true", "false"}) {
            JSONObject meta = json(web.get(F + "getCtsyMetadata.do?fid=bd_material&ctsynonce=n4" + via));
            assertEquals("t9", meta.getString("tenant"));
            assertEquals("bd_material", meta.getJSONObject("params").getString("formId"));
            // The flag decides the url form: true gives "/v2/ctsy/ctform/handle" with a leading
            // slash, false gives it without.
            assertEquals(via.equals("true") ? "/v2/ctsy/ctform/handle" : "v2/ctsy/ctform/handle", meta.getString("url"));
            HttpResponse<String> r = web.get(F + "getConfigByPageId.do?pageId=lp4&ctsynonce=n4" + via);
            // The remote page id must not leak into the answer, which echoes only the nonce and
            // the local pageId.
            assertFalse(r.body().contains("rp4"));
            assertEquals("n4" + via, json(r).getString("ctsynonce"));
            assertEquals("lp4", json(r).getJSONObject("params").getString("pageId"));
            assertEquals("获取远端租户客户端元数据失败。", web.get(F + "getCtsyMetadata.do?ctsynonce=n4" + via).body());
        }
        // An empty nonce and a nonce whose cached value has too few parts are reported with
        // different messages.
        assertEquals("ctsynonce参数为空。", web.get(F + "getCtsyMetadata.do?fid=x&ctsynonce=").body());
        assertEquals("ctsynonce参数有误。", web.get(F + "getCtsyMetadata.do?fid=x&ctsynonce=n4bad").body());
        assertEquals("ctsynonce参数有误。", web.get(F + "getConfigByPageId.do?pageId=lp4&ctsynonce=n4bad").body());
    }

    @Test
    void actionsAnswerTheTier() throws Exception {
        WebClient web = WebClient.signIn("1");
        String[] page = page(web);
        JSONObject r = json(signed(web, page, CLICK, "100"));
        assertEquals("bd", r.getString("appId"));
        assertEquals(page[0], r.getJSONArray("params").getString(0));
        // params[0] is the page id and params[2].web is true for a batch sent from a web session.
        assertEquals(true, r.getJSONArray("params").getJSONObject(2).get("web"));
        String timer = "[{\"key\":\"\",\"methodName\":\"timerElapsed\"}]";
        String path = "timerElapsed.do?appId=bd";
        assertEquals("batchInvokeAction", json(batch(web, path, page[0], timer)).getString("method"));
        // A timer batch for a page that was never issued returns an empty JSON array instead of
        // calling the page.
        assertEquals("[]", batch(web, path, "unissued4", timer).body());
    }

    @Test
    void csrfAndOriginChecks() throws Exception {
        // This tenant's CSRF switch is read from "tc4_is_need_check_csrf", so the tenant passed
        // here must match that key.
        WebClient web = WebClient.signIn("1", "tc4", "a1", null);
        String[] page = page(web);
        String path = "bd/batchInvokeAction.do";
        // Origin and Referer hosts differ, so the request is refused with both values echoed.
        assertEquals("Resources not found. Origin:http://a, Referer:http://b/f",
            batch(web, path, page[0], CLICK, "Origin", "http://a", "Referer", "http://b/f").body());
        // With an empty offset and a "__length__5" suffix, the signature covers only the first 5
        // characters of params.
        String s = sign("7", page[1], "", CLICK.substring(0, 5)) + "__length__5";
        assertEquals("bd", json(batch(web, path, page[0], CLICK, "client-start-time", "7",
            "kd-csrf-token", page[1], "signature", s)).getString("appId"));
        // Params of 402 characters pass when the signature covers only their first 300 characters,
        // with no length marker.
        String longParams = "[" + "x".repeat(400) + "]";
        assertEquals("bd", json(batch(web, path, page[0], longParams, "client-start-time", "8",
            "kd-csrf-token", page[1], "signature", sign("8", page[1], "", longParams.substring(0, 300)))).getString("appId"));
        // The signature was made with time 8 while the header says 9, so the recomputed hash
        // differs.
        assertEquals(REFUSED, batch(web, path, page[0], CLICK, "client-start-time", "9",
            "kd-csrf-token", page[1], "signature", sign("8", page[1], "", CLICK)).body());
        // A consistent signature over a token the session never issued is still refused.
        assertEquals(REFUSED, batch(web, path, page[0], CLICK, "client-start-time", "9",
            "kd-csrf-token", "forged", "signature", sign("9", "forged", "", CLICK)).body());
        assertEquals(REFUSED, batch(web, path, page[0], CLICK).body());
        // The value " FALSE " with spaces and capitals still turns the check off; the unsigned
        // batch on a path without an app prefix is then accepted and reaches bos.
        System.setProperty("tc4_is_need_check_csrf", " FALSE ");
        try {
            assertEquals("bos", json(batch(web, "batchInvokeAction.do", page[0], CLICK)).getString("appId"));
        } finally {
            System.clearProperty("tc4_is_need_check_csrf");
        }
    }

    @Test
    void repeatedAndFailingBatches() throws Exception {
        WebClient web = WebClient.signIn("1");
        String[] page = page(web);
        // With duplicate checking on, a second batch with the same client-start-time as the first
        // is refused.
        System.setProperty("request.duplicate.attackcheck", "true");
        System.setProperty("request.duplicate.check", "true");
        try {
            assertEquals("bd", json(signed(web, page, CLICK, "200")).getString("appId"));
            assertEquals(REFUSED, signed(web, page, CLICK, "200").body());
            // Holding the per-page lock that duplicate checking uses makes a new request wait;
            // after 500 ms it must still be pending, and once the lock closes it must finish
            // within 10 seconds.
            DLock lock = DLock.create("kd_DuplReqLock/" + page[0]);
            assertTrue(lock.tryLock(1000));
            Future<HttpResponse<String>> held = Executors.newSingleThreadExecutor()
                .submit(() -> signed(web, page, CLICK, "201"));
            Thread.sleep(500);
            assertFalse(held.isDone());
            lock.close();
            assertEquals("bd", json(held.get(10, TimeUnit.SECONDS)).getString("appId"));
        } finally {
            System.clearProperty("request.duplicate.attackcheck");
            System.clearProperty("request.duplicate.check");
        }
        // A real token with an unissued page: a timer batch yields "[]", while a click fails with
        // status 500 and names the page.
        String[] unissued = {"unissued4", page[1]};
        assertEquals("[]", signed(web, unissued, "[{\"key\":\"\",\"methodName\":\"timerElapsed\"}]", "1").body());
        HttpResponse<String> r = signed(web, unissued, CLICK, "2");
        assertEquals(500, r.statusCode());
        assertEquals("page not found: unissued4", r.body());
    }

    @Test
    void otherFormEndpoints() throws Exception {
        WebClient web = WebClient.signIn("1");
        String pageId = page(web)[0];
        assertEquals("sucess", web.get(F + "releaseRootPage.do?rootpage=" + pageId).body());
        assertEquals("getQingColumns", json(web.get(F + "getQingColumns.do?key=k&pageId=" + pageId)).getString("method"));
        HttpResponse<String> r = web.get(F + "getQingData.do?key=k&startRow=2&limit=10&pageId=" + pageId);
        // startRow and limit are parsed as numbers and passed after pageId and key; a non-numeric
        // limit fails with 500.
        assertEquals("[\"" + pageId + "\",\"k\",2,10]", json(r).getString("params"));
        assertEquals(500, web.get(F + "getQingData.do?startRow=2&limit=ten").statusCode());
        assertEquals(UNAUTHORIZED, web.get(F + "pushAICommand.do").body());
        r = web.get(F + "hello.do");
        assertEquals(200, r.statusCode());
        assertEquals("", r.body());
        // Each form field becomes a CSV row under a "name,value" header, lines end with CRLF, a
        // value containing a comma is quoted, and the file is sent as an attachment.
        r = web.post(F + "export.do", WebClient.form("a", "1", "b", "x,y"));
        assertEquals("name,value\r\na,1\r\nb,\"x,y\"\r\n", r.body());
        assertTrue(r.headers().firstValue("Content-Disposition").get().startsWith("attachment"));
        // orc, pos and mys select the target dialects, and -1 drops a dialect; the translated SQL
        // is HTML-escaped, so "<" arrives as "&lt;".
        String sql = WebClient.form("ksql", "select a from t where b < 1");
        assertEquals("To Oracle:<br>&nbsp&nbspSELECT a FROM t WHERE b &lt; 1<br><br>"
            + "To PostgresSQL:<br>&nbsp&nbspSELECT a FROM t WHERE b &lt; 1<br><br>"
            + "To MySQL:<br>&nbsp&nbspSELECT a FROM t WHERE b &lt; 1<br><br>",
            web.post(F + "ksqlTranslate.do", sql + "&orc=1&pos=2&mys=3").body());
        assertEquals("To PostgresSQL:<br>&nbsp&nbspSELECT a FROM t WHERE b &lt; 1<br><br>",
            web.post(F + "ksqlTranslate.do", sql + "&orc=-1&pos=2&mys=-1").body());
        // Text that does not parse as KSQL gets the fixed error string.
        assertEquals("Sorry,Translate Error!",
            web.post(F + "ksqlTranslate.do", "ksql=selec+nonsense&orc=1&pos=2&mys=3").body());
    }
}
