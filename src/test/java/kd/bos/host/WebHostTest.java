/*
 * Signs in user "1", an administrator in WebClient's setup, and opens the bd_material form through
 * the real host. It then checks which metadata actions a guest may reach and that an unknown
 * action is not found.
 */
package kd.bos.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

class WebHostTest {

    @Test
    void signedInUserOpensAFormAndGuestsReachOnlyAllowedActions() throws Exception {
        WebClient user = WebClient.signIn("1");
        HttpResponse<String> config = user.post("/ierp/form/getConfig.do",
            WebClient.form("params", "{\"formId\":\"bd_material\"}"));
        assertEquals(200, config.statusCode());
        JSONObject answer = JSON.parseObject(config.body());
        // The answer names the form's app and the called method and gives a page id. The reply
        // also carries a CSRF token header.
        assertEquals("bd", answer.getString("appId"));
        assertEquals("getConfig", answer.getString("method"));
        assertNotNull(answer.getString("pageId"));
        assertTrue(config.headers().firstValue("kd-csrf-token").isPresent());

        WebClient guest = WebClient.guest();
        // A guest gets 401 for an action that needs sign-in. getJarInfo is reachable by a guest
        // but answers the denial text that MetadataActionTest defines.
        assertEquals(401, guest.get("/ierp/metadata/rebuild.do?formId=x").statusCode());
        HttpResponse<String> jar = guest.get("/ierp/metadata/getJarInfo.do?jarname=x");
        assertEquals(200, jar.statusCode());
        assertEquals(MetadataActionTest.DENIED, jar.body());
        // An action method that does not exist answers 404 even for a signed-in user.
        assertEquals(404, user.get("/ierp/metadata/noSuchMethod.do").statusCode());
    }
}
