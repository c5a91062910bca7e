/*
 * Receives signed management-center deployment calls and forwards them to deployment services.
 * Each public action reads the request and response from the thread's ApiRequestContext. It
 * rejects the call first through signVerify and then when the current user id is -1. It then
 * builds a parameter map from the type parameter and the JSON params parameter and dispatches it,
 * either to MQDeployService on a chosen app id or to DeployService without one. The service result
 * is serialized to JSON, logged and written back. signVerify relies on getKey and computeSign for
 * a per-tenant HMAC, and genDeploySql alone calls getDmUrls to decrypt its URL list.
 */
package kd.bos.web.actions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.api.ApiRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.instance.Instance;
import kd.bos.ksql.util.Base64;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.web.DispatchServiceHelper;

/**
 * Holds no instance state, so the action methods share only the static constants and the logger.
 */
public class ManagerCenterDeployAction {

    private static final Log logger = LogFactory.getLog(ManagerCenterDeployAction.class);

    /**
     * Used both as the request parameter name that carries the JSON payload and as the key under
     * which the parsed payload is placed in the dispatched map.
     */
    private static final String PARAMS = "params";
    /**
     * App id that receives ordinary deploy calls; deploy also uses it for the preUpgrade strategy
     * when the payload's deployScript is a List.
     */
    private static final String BOS_UP = "bos-up";
    /**
     * App id used only by deploy, for the preUpgrade strategy when deployScript is not a List.
     */
    private static final String BOS_PRE_UP = "bos-preup";
    private static final String MQ_DEPLOY_SERVICE = "MQDeployService";
    /**
     * Resource project passed to ResManager when loading the localized unauthorized text.
     */
    private static final String BOS_WEBACTIONS = "bos-webactions";

    //签名算法
    private static final String HMAC_SHA256_ALGORITHM = "HmacSHA256";
    /** 签名时间戳（毫秒）与服务器时间相差超过5分钟即失效，防止重放 */
    private static final long SIGN_VALID_MILLIS = 5 * 60 * 1000L;

    /**
     * Forwards a deployment with strategy and type to deployMC, and preUpgrade is the only
     * strategy that can pick a different app. Example: strategy preUpgrade with params
     * {"deployScript":[...]} goes to bos-up, the same strategy with deployScript missing or a
     * string goes to bos-preup, and any other strategy goes to bos-up.
     */
    public void deploy() throws IOException {
        ApiRequestContext ctx = ApiRequestContext.get();
        HttpServletRequest request = ctx.getRequest();
        HttpServletResponse response = ctx.getResponse();
        // The signature is checked before the user, so a request without a valid signature never
        // reaches the user lookup or the dispatch; the reply body is the plain string, not a JSON
        // object.
        if (!signVerify(request)) {
            ActionUtil.writeResponseJson(response, "Illegal request.");
            return;
        }
        // 鉴权
        if (RequestContext.get().getCurrUserId() == -1) {
            // A current user id of -1 is the case treated as not logged in; the reply is the JSON
            // error from getUnauthorizedMsg and nothing is dispatched.
            String notifyMsg = getUnauthorizedMsg();
            ActionUtil.writeResponseJson(response, notifyMsg);
            return;
        }

        Map<String, Object> params = new HashMap<>();
        String strategy = request.getParameter("strategy");
        String type = request.getParameter("type");
        String paramStr = request.getParameter(PARAMS);
        Map<String, Object> result;
        boolean isMcPreUpgrade = false;
        // An empty or missing params parameter leaves the params key out of the map, so the
        // service receives only type and strategy.
        if (StringUtils.isNotEmpty(paramStr)) {
            Map<String, Object> param = (Map<String, Object>) SerializationUtils.fromJsonString(paramStr, Map.class);
            params.put(PARAMS, param);
            Object script = param.get("deployScript");
            // Only a JSON array deserializes to a List here; an object, a string or an absent
            // deployScript leaves isMcPreUpgrade false.
            if (script instanceof List) {
                isMcPreUpgrade = true;
            }
        }
        params.put("type", type);
        params.put("strategy", strategy);
        if ("preUpgrade".equals(strategy)) {
            //如果是mc预升级且选择了升级版本的统一升级脚本，则走正常升级的应用
            String appId = isMcPreUpgrade ? BOS_UP : BOS_PRE_UP;
            result = (Map<String, Object>) DispatchServiceHelper.invokeBOSServiceByAppId(appId, MQ_DEPLOY_SERVICE, "deployMC", params);
        } else {
            result = (Map<String, Object>) DispatchServiceHelper.invokeBOSServiceByAppId(BOS_UP, MQ_DEPLOY_SERVICE, "deployMC", params);
        }
        // The same JSON string is both logged and written as the response.
        logger.info("MCDeploy result:" + SerializationUtils.toJsonString(result));
        ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(result));
    }

    /**
     * Same guards and parameter handling as deploy but without strategy, calling rebuildDym on
     * bos-up.
     */
    public void rebuild() throws IOException {
        ApiRequestContext ctx = ApiRequestContext.get();
        HttpServletRequest request = ctx.getRequest();
        HttpServletResponse response = ctx.getResponse();
        if (!signVerify(request)) {
            ActionUtil.writeResponseJson(response, "Illegal request.");
            return;
        }
        // 鉴权
        if (RequestContext.get().getCurrUserId() == -1) {
            String notifyMsg = getUnauthorizedMsg();
            ActionUtil.writeResponseJson(response, notifyMsg);
            return;
        }

        Map<String, Object> params = new HashMap<>();
        String type = request.getParameter("type");
        String paramStr = request.getParameter(PARAMS);
        if (StringUtils.isNotEmpty(paramStr)) {
            Map<String, Object> param = (Map<String, Object>) SerializationUtils.fromJsonString(paramStr, Map.class);
            params.put(PARAMS, param);
        }
        params.put("type", type);
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBOSServiceByAppId(BOS_UP, MQ_DEPLOY_SERVICE, "rebuildDym", params);
        logger.info("MCRebuildDym result:" + SerializationUtils.toJsonString(result));
        ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(result));
    }

    /**
     * Calls DeployPackageMC on bos-up with action set to before; afterDeploy sends the same map
     * with action set to after, so the service tells the two phases apart only by that key.
     */
    public void beforeDeploy() throws IOException {
        ApiRequestContext ctx = ApiRequestContext.get();
        HttpServletRequest request = ctx.getRequest();
        HttpServletResponse response = ctx.getResponse();
        if (!signVerify(request)) {
            ActionUtil.writeResponseJson(response, "Illegal request.");
            return;
        }
        // 鉴权
        if (RequestContext.get().getCurrUserId() == -1) {
            String notifyMsg = getUnauthorizedMsg();
            ActionUtil.writeResponseJson(response, notifyMsg);
            return;
        }

        Map<String, Object> params = new HashMap<>();
        String type = request.getParameter("type");
        String paramStr = request.getParameter(PARAMS);
        if (StringUtils.isNotEmpty(paramStr)) {
            Map<String, Object> param = (Map<String, Object>) SerializationUtils.fromJsonString(paramStr, Map.class);
            params.put(PARAMS, param);
        }
        params.put("type", type);
        params.put("action", "before");
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBOSServiceByAppId(BOS_UP, MQ_DEPLOY_SERVICE, "DeployPackageMC", params);
        logger.info("DeployPackageMC result:" + SerializationUtils.toJsonString(result));
        ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(result));
    }

    public void afterDeploy() throws IOException {
        ApiRequestContext ctx = ApiRequestContext.get();
        HttpServletRequest request = ctx.getRequest();
        HttpServletResponse response = ctx.getResponse();
        if (!signVerify(request)) {
            ActionUtil.writeResponseJson(response, "Illegal request.");
            return;
        }
        // 鉴权
        if (RequestContext.get().getCurrUserId() == -1) {
            String notifyMsg = getUnauthorizedMsg();
            ActionUtil.writeResponseJson(response, notifyMsg);
            return;
        }

        Map<String, Object> params = new HashMap<>();
        String type = request.getParameter("type");
        String paramStr = request.getParameter(PARAMS);
        if (StringUtils.isNotEmpty(paramStr)) {
            Map<String, Object> param = (Map<String, Object>) SerializationUtils.fromJsonString(paramStr, Map.class);
            params.put(PARAMS, param);
        }
        params.put("type", type);

        params.put("action", "after");
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBOSServiceByAppId(BOS_UP, MQ_DEPLOY_SERVICE, "DeployPackageMC", params);
        logger.info("DeployPackageMC result:" + SerializationUtils.toJsonString(result));
        ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(result));
    }

    /**
     * Forwards type and params to the AppDeploy method of MQDeployService on bos-up.
     */
    public void AppDeploy() throws IOException {
        ApiRequestContext ctx = ApiRequestContext.get();
        HttpServletRequest request = ctx.getRequest();
        HttpServletResponse response = ctx.getResponse();
        if (!signVerify(request)) {
            ActionUtil.writeResponseJson(response, "Illegal request.");
            return;
        }
        // 鉴权
        if (RequestContext.get().getCurrUserId() == -1) {
            String notifyMsg = getUnauthorizedMsg();
            ActionUtil.writeResponseJson(response, notifyMsg);
            return;
        }

        Map<String, Object> params = new HashMap<>();
        String type = request.getParameter("type");
        String paramStr = request.getParameter(PARAMS);
        if (StringUtils.isNotEmpty(paramStr)) {
            Map<String, Object> param = (Map<String, Object>) SerializationUtils.fromJsonString(paramStr, Map.class);
            params.put(PARAMS, param);
        }
        params.put("type", type);
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBOSServiceByAppId(BOS_UP, MQ_DEPLOY_SERVICE, "AppDeploy", params);
        logger.info("APPDeploy result:" + SerializationUtils.toJsonString(result));
        ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(result));
    }

    /**
     * Unlike deploy, calls deployMC on DeployService through invokeBOSService with no app id, and
     * sends no strategy.
     */
    public void MQDeploy() throws IOException {
        ApiRequestContext ctx = ApiRequestContext.get();
        HttpServletRequest request = ctx.getRequest();
        HttpServletResponse response = ctx.getResponse();
        if (!signVerify(request)) {
            ActionUtil.writeResponseJson(response, "Illegal request.");
            return;
        }
        // 鉴权
        if (RequestContext.get().getCurrUserId() == -1) {
            String notifyMsg = getUnauthorizedMsg();
            ActionUtil.writeResponseJson(response, notifyMsg);
            return;
        }

        Map<String, Object> params = new HashMap<>();
        String type = request.getParameter("type");
        String paramStr = request.getParameter(PARAMS);
        if (StringUtils.isNotEmpty(paramStr)) {
            Map<String, Object> param = (Map<String, Object>) SerializationUtils.fromJsonString(paramStr, Map.class);
            params.put(PARAMS, param);
        }
        params.put("type", type);
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBOSService("DeployService", "deployMC", params);
        logger.info("MCDeploy result:" + SerializationUtils.toJsonString(result));
        ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(result));
    }

    /**
     * Builds the inner params map itself instead of parsing a JSON params parameter; the inner map
     * is put into params before it is filled, so the later puts are still part of what the service
     * receives.
     */
    public void genDeploySql() throws IOException {
        ApiRequestContext ctx = ApiRequestContext.get();
        HttpServletRequest request = ctx.getRequest();
        HttpServletResponse response = ctx.getResponse();
        if (!signVerify(request)) {
            ActionUtil.writeResponseJson(response, "Illegal request.");
            return;
        }
        // 鉴权
        if (RequestContext.get().getCurrUserId() == -1) {
            String notifyMsg = getUnauthorizedMsg();
            ActionUtil.writeResponseJson(response, notifyMsg);
            return;
        }

        Map<String, Object> params = new HashMap<>(4);
        Map<String, Object> param = new HashMap<>(4);
        params.put(PARAMS, param);
        String type = request.getParameter("type");
        params.put("type", type);
        // Type s sends only the taskId parameter. Any other type, including a missing one, sends
        // the decrypted URL list under dmurls and the version parameter under ver. Example:
        // type=s&taskId=42 gives the inner map {taskId: "42"}.
        if ("s".equals(type)) {
            param.put("taskId", request.getParameter("taskId"));
        } else {
            // getDmUrls returns an empty list instead of throwing when decryption fails, so the
            // service is still called.
            param.put("dmurls", getDmUrls(request));
            param.put("ver", request.getParameter("version"));
        }
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBOSServiceByAppId(BOS_UP, MQ_DEPLOY_SERVICE, "genDeploySql", params);
        String resultStr = SerializationUtils.toJsonString(result);
        logger.info("genDeploySql result:" + resultStr);
        ActionUtil.writeResponseJson(response, resultStr);
    }


    /**
     * Same as MQDeploy but calls rebuildDym, and keeps the result as an Object since it is only
     * serialized.
     */
    public void MQRebuild() throws IOException {
        ApiRequestContext ctx = ApiRequestContext.get();
        HttpServletRequest request = ctx.getRequest();
        HttpServletResponse response = ctx.getResponse();
        if (!signVerify(request)) {
            ActionUtil.writeResponseJson(response, "Illegal request.");
            return;
        }
        // 鉴权
        if (RequestContext.get().getCurrUserId() == -1) {
            String notifyMsg = getUnauthorizedMsg();
            ActionUtil.writeResponseJson(response, notifyMsg);
            return;
        }

        Map<String, Object> params = new HashMap<>();
        String type = request.getParameter("type");
        String paramStr = request.getParameter(PARAMS);
        if (StringUtils.isNotEmpty(paramStr)) {
            Map<String, Object> param = (Map<String, Object>) SerializationUtils.fromJsonString(paramStr, Map.class);
            params.put(PARAMS, param);
        }
        params.put("type", type);
        Object result = DispatchServiceHelper.invokeBOSService("DeployService", "rebuildDym", params);
        logger.info("MCRebuildDym result:" + SerializationUtils.toJsonString(result));
        ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(result));
    }


    /**
     * Returns true without any check unless the system property kd.upgrade.signverify.enable
     * parses as true, which Boolean.parseBoolean does case-insensitively. When enabled, the
     * upgradesign header must equal the HMAC of the timeStamp parameter under the key for the
     * tenantId header.
     */
    private boolean signVerify(HttpServletRequest request) throws IOException {
        boolean isVerify = Boolean.parseBoolean(System.getProperty("kd.upgrade.signverify.enable"));
        if (!isVerify) {
            return true;
        }
        String tenantId = request.getHeader("tenantId");
        String upgradeSign = request.getHeader("upgradesign");

        String timeStamp = request.getParameter("timeStamp");
        byte[] key = getKey(tenantId);
        // A tenant with no mc_value_secret, or a request without timeStamp, is rejected.
        if (null == key || StringUtils.isBlank(timeStamp)) {
            logger.info("SystemProperty:mc_value_secret is null or timeStamp is null");
            return false;
        }

        // The window is symmetric. With server time 1,000,300,000 ms, timeStamps from
        // 1,000,000,000 to 1,000,600,000 pass, since only a difference above 300,000 ms fails. The
        // isNumeric test comes first, so parseLong is reached only when isNumeric accepts the
        // text.
        if (!StringUtils.isNumeric(timeStamp)
                || Math.abs(System.currentTimeMillis() - Long.parseLong(timeStamp)) > SIGN_VALID_MILLIS) {
            logger.info("timeStamp is expired or invalid");
            return false;
        }
        // Only the timestamp string is signed, not the other parameters, and the result must match
        // upgradesign exactly as Base64 text.
        String signInfo = computeSign(timeStamp, key);
        if (signInfo.equals(upgradeSign)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the Base64 text of HMAC-SHA256 over the UTF-8 bytes of data, using the raw key bytes
     * as the MAC key; any exception is logged and null is returned.
     */
    String computeSign(String data, byte[] key) {
        try {
            // get an HMAC-SHA256 key from the raw key bytes
            SecretKeySpec signingKey = new SecretKeySpec(key, HMAC_SHA256_ALGORITHM);
            // get an HMAC-SHA256 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance(HMAC_SHA256_ALGORITHM);
            mac.init(signingKey);
            // compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(data.getBytes("UTF-8"));
            return Base64.encodeBytes(rawHmac);
        } catch (Exception e) {
            logger.error(e);
        }
        return null;
    }

    /**
     * Reads mc_value_secret for the given tenant; a blank value gives null, which signVerify
     * treats as a rejection. The HMAC key is the UTF-8 bytes of the decoded value when Encrypters
     * recognizes it as encrypted, or of the raw value otherwise.
     */
    private byte[] getKey(String tenantId) {
        String mcVal = SystemPropertyUtils.getProptyByTenant("mc_value_secret", tenantId);
        if(StringUtils.isBlank(mcVal)) {
            return null;
        }
        if (Encrypters.isEncrypted(mcVal)) {
            mcVal = Encrypters.decode(mcVal);
        }
        return mcVal.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Builds a one-entry JSON object whose error value is the localized text for key
     * FormAction_17.
     */
    private String getUnauthorizedMsg() {
        Map<String, Object> map = new HashMap<>();
        map.put("error", ResManager.loadKDString("未经授权的访问。",
                "FormAction_17", BOS_WEBACTIONS));
        return SerializationUtils.toJsonString(map);
    }

    /**
     * Unwraps a two-layer envelope: a key-encryption key derived from the cluster and tenant names
     * decrypts the session key, which in turn decrypts a JSON array of strings. Any failure is
     * logged and leaves the immutable empty list as the result, whether it is a missing or
     * non-Base64 parameter, a wrong salt or a GCM tag mismatch.
     */
    private List<String> getDmUrls(HttpServletRequest request){
        List<String> dmUrls = Collections.emptyList();
        try {
            long startTime = System.currentTimeMillis();
            // The password is clusterName_tenantId, so the sender must derive it from the same two
            // values; a different cluster or tenant yields a different key, and the GCM check then
            // fails.
            String masterKey = Instance.getClusterName() + "_" + RequestContext.get().getTenantId();
            byte[] salt = java.util.Base64.getDecoder().decode(request.getParameter("salt"));
            byte[] kekIv = java.util.Base64.getDecoder().decode(request.getParameter("kekIv"));
            byte[] encryptedSessionKey = java.util.Base64.getDecoder().decode(request.getParameter("encryptedSessionKey"));
            byte[] dataIv = java.util.Base64.getDecoder().decode(request.getParameter("dataIv"));
            byte[] encryptedData = java.util.Base64.getDecoder().decode(request.getParameter("encryptedData"));


            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            // PBKDF2 with 1 << 10 = 1024 iterations yields 256 bits, which are used directly as an
            // AES-256 key.
            PBEKeySpec spec = new PBEKeySpec(masterKey.toCharArray(), salt, 1 << 10, 256);
            SecretKey tempKey = factory.generateSecret(spec);
            SecretKey kek = new SecretKeySpec(tempKey.getEncoded(), "AES");

            // Decrypt Session Key
            Cipher kekCipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit GCM tag is expected at the end of each ciphertext; doFinal verifies it and
            // throws if the key, IV or data do not match.
            GCMParameterSpec kekSpec = new GCMParameterSpec(128, kekIv);
            kekCipher.init(Cipher.DECRYPT_MODE, kek, kekSpec);
            byte[] decryptedSessionKey = kekCipher.doFinal(encryptedSessionKey);
            // The decrypted bytes become an AES key as they are, so they must be 16, 24 or 32
            // bytes long or the next init fails.
            SecretKey sessionKey = new SecretKeySpec(decryptedSessionKey, "AES");

            // Decrypt Data
            Cipher dataCipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec dataSpec = new GCMParameterSpec(128, dataIv);
            dataCipher.init(Cipher.DECRYPT_MODE, sessionKey, dataSpec);
            byte[] decryptedData = dataCipher.doFinal(encryptedData);

            String jsonData = new String(decryptedData, StandardCharsets.UTF_8);
            // The decrypted JSON text must be an array of strings for this conversion to succeed.
            dmUrls = SerializationUtils.fromJsonStringToList(jsonData, String.class);
            logger.info(" getDmUrls decrypt cost: " + (System.currentTimeMillis() - startTime) + "ms");
        } catch (Exception e) {
            logger.error("decrypt getDmUrls error ", e);
        }
        return dmUrls;
    }
}
