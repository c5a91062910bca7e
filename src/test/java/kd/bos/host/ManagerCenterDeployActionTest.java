/*
 * Checks the /ierp/mc/ endpoints, whose answers describe the service call they make: appId,
 * service, method and params. The call helper folds that answer into the first params object,
 * adding "to" as "appId service.method", so one assertion covers the route. Tests cover routing by
 * strategy and endpoint, HMAC-signed requests checked against per-tenant secrets, and
 * genDeploySql, which takes either a task id or URLs encrypted the way sealed builds them.
 */
package kd.bos.host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

class ManagerCenterDeployActionTest {

    private static JSONObject call(WebClient web, String method, String body, String... headers) throws Exception {
        JSONObject answer = JSON.parseObject(web.post("/ierp/mc/" + method + ".do", body, headers).body());
        JSONObject arg = answer.getJSONArray("params").getJSONObject(0);
        // For example "bos-up MQDeployService.deployMC" names app bos-up, service MQDeployService
        // and method deployMC.
        arg.put("to", answer.getString("appId") + " " + answer.getString("service") + "." + answer.getString("method"));
        return arg;
    }

    @Test
    void deployAndRebuildCallsReachTheirServices() throws Exception {
        WebClient web = WebClient.signIn("1");
        String body = WebClient.form("type", "app", "strategy", "full", "params", "{\"a\":1}");
        JSONObject deploy = call(web, "deploy", body);
        assertEquals("bos-up MQDeployService.deployMC", deploy.getString("to"));
        assertEquals("app", deploy.getString("type"));
        assertEquals("full", deploy.getString("strategy"));
        assertEquals(1, deploy.getJSONObject("params").getIntValue("a"));

        // The preUpgrade strategy goes to bos-preup unless params contains deployScript, in which
        // case it stays on bos-up.
        assertEquals("bos-preup MQDeployService.deployMC",
            call(web, "deploy", WebClient.form("strategy", "preUpgrade", "params", "{\"a\":1}")).getString("to"));
        assertEquals("bos-up MQDeployService.deployMC",
            call(web, "deploy", WebClient.form("strategy", "preUpgrade", "params", "{\"deployScript\":[\"x\"]}")).getString("to"));

        // Each row: endpoint, expected target, and the action value that call must carry, null
        // when there is none.
        String[][] routes = {
            {"rebuild", "bos-up MQDeployService.rebuildDym", null},
            {"beforeDeploy", "bos-up MQDeployService.DeployPackageMC", "before"},
            {"afterDeploy", "bos-up MQDeployService.DeployPackageMC", "after"},
            {"AppDeploy", "bos-up MQDeployService.AppDeploy", null},
            {"MQDeploy", "bos DeployService.deployMC", null},
            {"MQRebuild", "bos DeployService.rebuildDym", null}};
        for (String[] route : routes) {
            JSONObject arg = call(web, route[0], body);
            assertEquals(route[1], arg.getString("to"), route[0]);
            assertEquals("app", arg.getString("type"), route[0]);
            assertEquals(route[2], arg.getString("action"), route[0]);
            assertEquals(1, arg.getJSONObject("params").getIntValue("a"), route[0]);
        }
        assertEquals(401, WebClient.guest().post("/ierp/mc/deploy.do", body).statusCode());
    }

    /**
     * HMAC-SHA256 keyed with the secret over the data, Base64-encoded, matching the upgradesign
     * header the server checks.
     */
    private static String sign(String secret, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void signedRequestsPassAndOthersAreIllegal() throws Exception {
        WebClient web = WebClient.signIn("1");
        // Secrets are read from "<tenantId>_mc_value_secret"; mc7b's is in {enc} Base64 form and
        // is signed with the decoded text "coded7", so the server must decode it before use.
        System.setProperty("kd.upgrade.signverify.enable", "true");
        System.setProperty("mc7a_mc_value_secret", "plain7");
        System.setProperty("mc7b_mc_value_secret",
            "{enc}" + Base64.getEncoder().encodeToString("coded7".getBytes(StandardCharsets.UTF_8)));
        try {
            // The signed data is the timeStamp form value, so header and body must agree.
            String now = String.valueOf(System.currentTimeMillis());
            String ts = WebClient.form("type", "app", "timeStamp", now);
            assertEquals("bos-up MQDeployService.deployMC",
                call(web, "deploy", ts, "tenantId", "mc7a", "upgradesign", sign("plain7", now)).getString("to"));
            assertEquals("bos-up MQDeployService.rebuildDym",
                call(web, "rebuild", ts, "tenantId", "mc7b", "upgradesign", sign("coded7", now)).getString("to"));

            String stale = String.valueOf(System.currentTimeMillis() - 6 * 60 * 1000L);
            // Refused in order: wrong secret, missing timestamp signed over "", a tenant with no
            // secret, and a timestamp six minutes old.
            String[][] refused = {
                {ts, "mc7a", sign("plain6", now)},
                {WebClient.form("type", "app"), "mc7a", sign("plain7", "")},
                {ts, "mc7c", sign("plain7", now)},
                {WebClient.form("type", "app", "timeStamp", stale), "mc7a", sign("plain7", stale)}};
            for (String[] r : refused) {
                assertEquals("Illegal request.", web.post("/ierp/mc/deploy.do", r[0],
                    "tenantId", r[1], "upgradesign", r[2]).body(), r[1]);
            }
        } finally {
            System.clearProperty("kd.upgrade.signverify.enable");
            System.clearProperty("mc7a_mc_value_secret");
            System.clearProperty("mc7b_mc_value_secret");
        }
    }

    /** The client's side: encrypts the URLs under a session key sealed with the master key. */
    private static String sealed(String master, String json) throws Exception {
        // Four random parts: a 16-byte salt, a 12-byte IV for wrapping the key, a 12-byte IV for
        // the data, and a 32-byte session key.
        SecureRandom random = new SecureRandom();
        byte[][] parts = new byte[4][];
        int[] sizes = {16, 12, 12, 32};
        for (int i = 0; i < 4; i++) {
            parts[i] = new byte[sizes[i]];
            random.nextBytes(parts[i]);
        }
        // The key-encryption key is PBKDF2-HMAC-SHA256 of the master text and salt, 1024
        // iterations, 256 bits.
        byte[] kek = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(new PBEKeySpec(master.toCharArray(), parts[0], 1024, 256)).getEncoded();
        Base64.Encoder b64 = Base64.getEncoder();
        // The session key is encrypted under the derived key and the JSON under the session key;
        // every part travels Base64 in its own form field.
        return WebClient.form("salt", b64.encodeToString(parts[0]), "kekIv", b64.encodeToString(parts[1]),
            "encryptedSessionKey", b64.encodeToString(gcm(kek, parts[1], parts[3])),
            "dataIv", b64.encodeToString(parts[2]),
            "encryptedData", b64.encodeToString(gcm(parts[3], parts[2], json.getBytes(StandardCharsets.UTF_8))));
    }

    private static byte[] gcm(byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // AES-GCM with a 128-bit tag; doFinal returns the ciphertext with the tag appended.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher.doFinal(data);
    }

    @Test
    void deploySqlPassesTaskIdOrDecryptedUrls() throws Exception {
        WebClient web = WebClient.signIn("1");
        // Type "s" forwards taskId inside params.
        JSONObject s = call(web, "genDeploySql", WebClient.form("type", "s", "taskId", "task7"));
        assertEquals("bos-up MQDeployService.genDeploySql", s.getString("to"));
        assertEquals("task7", s.getJSONObject("params").getString("taskId"));

        System.setProperty("standin.cluster", "c7");
        try {
            String urls = "[\"http://dm/7a\",\"http://dm/7b\"]";
            // With cluster c7, a master of "c7_t1" decrypts to the URL list and the version is
            // passed as ver; "cluster_t1" fails to decrypt and yields an empty dmurls array rather
            // than an error.
            JSONObject d = call(web, "genDeploySql", "type=d&version=8.1&" + sealed("c7_t1", urls)).getJSONObject("params");
            assertEquals(JSON.parseArray(urls), d.getJSONArray("dmurls"));
            assertEquals("8.1", d.getString("ver"));
            d = call(web, "genDeploySql", "type=d&version=8.1&" + sealed("cluster_t1", urls)).getJSONObject("params");
            assertEquals(0, d.getJSONArray("dmurls").size());
        } finally {
            System.clearProperty("standin.cluster");
        }
    }
}
