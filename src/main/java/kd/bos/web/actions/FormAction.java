/*
 * Serves the web client's form endpoints. Each public method reads servlet request parameters,
 * forwards them through DispatchServiceHelper to a FormService or MetadataService call, usually in
 * the "bos" app, and writes the returned string with ActionUtil.writeResponseJson. Config and
 * metadata endpoints also send the session's CSRF token in the kd-csrf-token response header
 * through putConfigCSRFToken, and batchInvokeAction later expects that token back in a signed
 * request, which checkCsrf verifies. Requests that carry a ctsynonce are sent to another tenant
 * through CtsyApiDispatchServiceHelper, and the returned config is rewritten to use the local page
 * id. The instance keeps no state; shared state lives in the session, a distributed cache and a
 * distributed lock.
 */
package kd.bos.web.actions;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.instance.AppGroup;
import kd.bos.ksql.TransUtil;
import kd.bos.ksql.exception.SqlTranslateException;
import kd.bos.list.CtsyListShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.perm.PermissionControl;
import kd.bos.mservice.svc.expt.IExportService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.ctsy.CtsyApiDispatchServiceHelper;
import kd.bos.session.SessionManager;
import kd.bos.web.DispatchServiceHelper;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringEscapeUtils;

public class FormAction {
    private static final String PAGE_ID = "pageId";
    private static final String FORM_SERVICE = "FormService";
    private static final String FORM_ID = "formId";
    private static final String BOS_WEBACTIONS = "bos-webactions";
    private static final String PARAMS = "params";
    private static final String UTF_8 = "UTF-8";
    private static final String QUERY_SERVICE = "QueryService";
    private static final String RELEASE_EXPORT_DATA = "releaseExportData";
    private static final String HAS_NEXT_PAGE = "hasNextPage";
    public static final String APP_ID = "appId";
    private static final String BR_STR = "<br><br>";
    /**
     * Separator between the fixed prefix and the page id in the distributed lock name built by
     * preventDuplicateLockRequest.
     */
    private static final String LOCK_SPLIT_CHAR = "/";

    /**
     * The CSRF and repeat-submission checks log their rejection reasons here at info level, so a
     * refused request can be traced.
     */
    private static Log log = LogFactory.getLog(FormAction.class);
    private static final String KD_CSRF_TOKEN = "kd-csrf-token";
    private static final String IS_NEED_CHECK_CSRF = "is_need_check_csrf";
    /**
     * Type name given to EntityTracer.create, so every span from this class shares one type.
     */
    private static final String TYPE_NAME = "FormAction";

    /**
     * 通过pageid 获取页面的元数据
     * 
     * @param request
     * @param response
     * @throws IOException
     */
    public void getConfigByPageId(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        // Try-with-resources closes the span even when dispatch throws. Tags are added only for
        // realtime spans.
        try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME,
                "getConfigByPageId")) {
            String pageId = request.getParameter(PAGE_ID);
            String ctsynonce = request.getParameter("ctsynonce");
            if (span.isRealtime()) {
                span.addTag("ctsynonce", ctsynonce);
                span.addTag(PAGE_ID, pageId);
            }
            String config = "";
            // A non-empty ctsynonce switches to the cross-tenant path in getCtsyConfigByPageId,
            // which returns either a rewritten remote config or a localized error text as the
            // body.
            if (StringUtils.isNotEmpty(ctsynonce)) {
                config = this.getCtsyConfigByPageId(request, span);
            } else {
                config = (String) DispatchServiceHelper
                        .invokeBOSService(FORM_SERVICE, "getConfigByPageId",
                                pageId);
            }
            // The CSRF header and the action-separation data are set before the body is written,
            // because headers added after the response is committed are ignored.
            putConfigCSRFToken(response);
            InvokeActionSeparation.putInvokeActionSeparation(request, response);
            ActionUtil.writeResponseJson(response, config);
        }

    }

    /**
     * Resolves a config from a cached parameter id. A blank result falls back to a not-found error
     * form served by the "bos" app; mobile clients get the mobile variant with a localized
     * caption.
     */
    public void getConfigByParameter(HttpServletRequest request, HttpServletResponse response) throws IOException {
        final String cacheId = request.getParameter("parameter");

        String config = (String) DispatchServiceHelper
                .invokeBOSService(FORM_SERVICE,
                        "getConfigByParameter", cacheId);
        if (StringUtils.isBlank(config)) {
            Map<String, Object> items = new HashMap<>();

            // 根据不同的环境载入空页面
            String client = RequestContext.get().getClient();
            if ("mobile".equals(client)) {
                items.put(FORM_ID, "error_404_mob");
                items.put("caption", ResManager.loadKDString("找不到页面", "FormAction_7",
                        BOS_WEBACTIONS, new Object[0]));
            } else {
                items.put(FORM_ID, "error_404");
            }

            config = (String) DispatchServiceHelper.invokeBOSServiceByAppId(
                    "bos", FORM_SERVICE, "getConfig", items);
        }
        putConfigCSRFToken(response);

        InvokeActionSeparation.putInvokeActionSeparation(request, response);
        ActionUtil.writeResponseJson(response, config);
    }

    /**
     * Parses the params JSON into a map. For type "list", the bill form id replaces formId when
     * asking FormService which app owns the form.
     */
    public void getConfig(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        String params = request.getParameter(PARAMS);
        @SuppressWarnings("unchecked")
        Map<String, Object> items = (Map<String, Object>) SerializationUtils
                .fromJsonString(params, Map.class);
        String formId = (String) items.get(FORM_ID);
        String type = (String) items.get("type");
        if ("list".equals(type)) {
            formId = (String) items.get("billFormId");
        }
        // appId stays "bos" when getAppId throws KDException. In that case formId in items is
        // replaced by an error form, so the final getConfig call renders a not-found page.
        String appId = "bos";
        try {
            appId = (String) DispatchServiceHelper.invokeBOSService(
                    FORM_SERVICE, "getAppId", formId);
        } catch (KDException e) {
            // 根据不同的环境载入空页面
            String client = RequestContext.get().getClient();
            if ("mobile".equals(client)) {
                items.put(FORM_ID, "error_404_mob");
                items.put("caption", ResManager.loadKDString("找不到页面", "FormAction_7",
                        BOS_WEBACTIONS, new Object[0]));
            } else {
                items.put(FORM_ID, "error_404");
            }
        }
        // 设置kdCsrfToken
        putConfigCSRFToken(response);
        InvokeActionSeparation.putInvokeActionSeparation(request, response);
        // These flags go into items before the copy below, so both maps carry them.
        items.put("isNeedCheckPermAppIdsByFormNum", true);
        items.put("isFromUrl", true);

        // 检查表单是否允许前端直接访问
        boolean isTargetUrl = false;
        String realFormId = null;
        // The show parameter is built from a shallow copy. Whatever createFormShowParameter puts
        // into its own map therefore stays out of items, which is sent to getConfig later.
        @SuppressWarnings({"unchecked", "rawtypes"})
        Map<String, Object> newItems = new HashMap(items);
        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(newItems);
        // For a list, front-access permission is checked against the bill form it lists, not
        // against the list form itself.
        if (formShowParameter instanceof ListShowParameter) {
            realFormId = ((ListShowParameter) formShowParameter).getBillFormId();
        } else {
            realFormId = formId;
        }
        FormConfig formConfig = formShowParameter.getFormConfig();
        // Cached metadata is used when the show parameter carries no FormConfig. If that lookup
        // also returns null, there is no entity id and the form counts as allowed.
        if (formConfig == null) {
            formConfig = FormMetadataCache.getFormConfig(realFormId);
        }
        String entityId = formConfig == null ? null : formConfig.getEntityTypeId();
        MetadataService metadataService = ServiceFactory.getService(MetadataService.class);
        PermissionControl formPermissionControl = null;
        // Permission metadata is loaded only for forms bound to an entity. With no entity id, or
        // no PermissionControl metadata, the form counts as allowed.
        if (StringUtils.isNotBlank(entityId)) {
            String permissionMeta = metadataService.loadEntityRuntimeMeta(entityId,
                    RuntimeMetaType.PermissionControlType.getValue(), "");
            if (StringUtils.isNotBlank(permissionMeta)) {
                formPermissionControl = SerializationUtils.fromJsonString(permissionMeta,
                        PermissionControl.class);
            }
        }
        // 未允许前端访问时，改为打开错误页面
        if (formPermissionControl != null && !formPermissionControl.isAllowFrontAccess()) {
            isTargetUrl = true;
        }
        // A blocked form is replaced by a front-access error form. Type is forced to "form" so a
        // blocked list opens as a plain form. Both branches still dispatch to the owning app.
        if (isTargetUrl) {
            // 根据不同的环境载入空页面
            String client = RequestContext.get().getClient();
            if ("mobile".equals(client)) {
                items.put(FORM_ID, "error_404_mob_frontget");
            } else {
                items.put(FORM_ID, "error_404_frontget");
            }
            // 单据列表走form的逻辑
            items.put("type", "form");
            items.put("caption", ResManager.loadKDString(
                    "选择页面已关闭前端访问，请前往设计器确认业务控制配置。", "FormAction_18", BOS_WEBACTIONS, new Object[0]));
            String config = (String) DispatchServiceHelper.invokeBOSServiceByAppId(appId,
                    FORM_SERVICE, "getConfig", items);
            ActionUtil.writeResponseJson(response, config);
        } else {

            String config = (String) DispatchServiceHelper.invokeBOSServiceByAppId(appId,
                    FORM_SERVICE, "getConfig", items);
            ActionUtil.writeResponseJson(response, config);
        }
    }

    /**
     * Reads the token stored for the global session id and echoes it in the kd-csrf-token header,
     * which checkCsrf later compares with the request. Nothing is sent while the session has no
     * token, and batchInvokeAction skips the CSRF check in that same case.
     */
    private static void putConfigCSRFToken(HttpServletResponse response) {
        // 防CSRF攻击 ：同步http和stomp(websocket)的KdCsrfToken
        String kdCsrfToken = SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
        if (kd.bos.util.StringUtils.isNotEmpty(kdCsrfToken)) {
            // 在header返回值中添加kdCsrfToken
            response.addHeader(KD_CSRF_TOKEN, kdCsrfToken);
        }
    }

    // 关闭一个根页面
    public void releaseRootPage(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        // bypageid counts as true only for the text "true", in any case; a missing or other value
        // passes false. The client always gets the same fixed acknowledgement string.
        String rootPageId = request.getParameter("rootpage");
        String byPage = request.getParameter("bypageid");
        boolean bbypage = false;
        if ("true".equalsIgnoreCase(byPage)) {
            bbypage = true;
        }
        DispatchServiceHelper.invokeBOSService(FORM_SERVICE,
                "releaseRootPage", rootPageId, bbypage);

        ActionUtil.writeResponseJson(response, "sucess");
    }

    public void getMetadata(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        // If the owning app cannot be resolved, the error is logged with the form id. During a
        // gray upgrade it is rethrown; otherwise metadata is loaded from the "bos" app.
        String id = request.getParameter("fid");
        String appId = "bos";
        try {
            appId = (String) DispatchServiceHelper.invokeBOSService(
                    FORM_SERVICE, "getAppId", id);
        } catch (KDException e) {
            log.error(String.format("formId:%s,getMetadataError:%s", id, e.getMessage()),e);
            if (AppGroup.isGrayUpgrade()) {
                throw e;
            }
        }
        String metadata = (String) DispatchServiceHelper
                .invokeBOSServiceByAppId(appId, "MetadataService",
                        "loadClientFormMeta", id);
        // 设置kdCsrfToken
        putConfigCSRFToken(response);

        ActionUtil.writeResponseJson(response, metadata);
    }

    public void getPageJs(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        // The page id must be non-blank and accepted by checkPageId. Otherwise the unauthorized
        // JSON is written and no script is loaded.
        String pageId = request.getParameter(PAGE_ID);
        if(!checkPageId(pageId)){
            ActionUtil.writeResponseJson(response, getUnauthorizedMsg());
            return;
        }
        String jsContent = "";
        String formId = request.getParameter("fid");
        String billFormId = request.getParameter("bfid");
        String appId = request.getParameter(APP_ID);
        if (StringUtils.isBlank(appId)) {
            appId = "bos";
        }
        // The three ids travel in one map to MetadataService.getPageJs2 in the chosen app. A
        // missing fid or bfid is passed as null.
        Map<String, Object> params = new HashMap<>(3);
        params.put(PAGE_ID, pageId);
        params.put(FORM_ID, formId);
        params.put("billFormId", billFormId);
        jsContent = (String) DispatchServiceHelper.invokeBOSServiceByAppId(
                appId, "MetadataService", "getPageJs2", params);
        putConfigCSRFToken(response);

        ActionUtil.writeResponseJson(response, jsContent);
    }
    /**
     * 表单客户端元数据查询接口
     * 
     * @param request 请求体
     * @param response 返回体
     * @throws IOException IO异常
     */
    public void getCtsyMetadata(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getCtsyMetadata")) {
            // A user id of "-1", compared ignoring case, is refused with the unauthorized message
            // before any remote call.
            if (RequestContext.get().getUserId().equalsIgnoreCase("-1")) {
                String notifyMsg = this.getUnauthorizedMsg();
                ActionUtil.writeResponseJson(response, notifyMsg);
                return;
            }
            String metadata = "";
            String ctsynonce = request.getParameter("ctsynonce");
            span.addTag("ctsynonce", ctsynonce);
            // Every failure on this path is a localized text written as the normal response body
            // in place of metadata, not an error status.
            if (StringUtils.isBlank(ctsynonce)) {
                metadata = ResManager.loadKDString("ctsynonce参数为空。", "FormAction_12", BOS_WEBACTIONS);

            } else {
                String ctsynonceVal = CtsyListShowParameter.getCtsynonceVal(ctsynonce);
                span.addTag("ctsynonceVal", ctsynonceVal);

                // The value resolved from the nonce must contain a comma and split into at least
                // three parts. The first two parts go to the dispatch helper unchanged. The third,
                // read with Boolean.parseBoolean, chooses invokeWebApi for "true" and a raw JSON
                // post for anything else.
                if (!StringUtils.isBlank(ctsynonceVal) && ctsynonceVal.indexOf(",") != -1) {

                    String id = request.getParameter("fid");
                    String[] tenantArray = ctsynonceVal.split(",");

                    Map<String, Object> params = new HashMap<>(5);
                    // 发起方法为getCtsyMetadata
                    params.put("method", "getCtsyMetadata");
                    // 元数据fid
                    params.put(FORM_ID, id);

                    // The request is nested as
                    // {"params":{"method":"getCtsyMetadata","formId":fid}}, the same shape
                    // getCtsyConfigByPageId sends.
                    Map<String, Object> paramsTemp = new HashMap<>(1);
                    paramsTemp.put(PARAMS, params);
                    if (Boolean.parseBoolean(tenantArray[2])) {
                        Object resultMap = CtsyApiDispatchServiceHelper.invokeWebApi(tenantArray[0], tenantArray[1],
                                "/v2/ctsy/ctform/handle", paramsTemp);
                        // Success requires a Map result whose "data" value is a String. Any other
                        // result yields the failure message.
                        if (resultMap instanceof Map && ((Map<?, ?>)resultMap).get("data") instanceof String) {
                            metadata = (String)((Map<?, ?>)resultMap).get("data");

                        } else {
                            metadata = ResManager.loadKDString("获取远端租户客户端元数据失败。", "FormAction_14", BOS_WEBACTIONS);
                        }
                    } else {
                        String result = CtsyApiDispatchServiceHelper.post(tenantArray[0], tenantArray[1],
                                "v2/ctsy/ctform/handle", SerializationUtils.toJsonString(paramsTemp));
                        span.addTag("result", result);
                        // post returns response text, parsed here into a map. The "data" field
                        // counts only when it is a String.
                        Map<String, Object> openApiResult = (Map<String, Object>)SerializationUtils.fromJsonString(result, Map.class);
                        if (openApiResult.get("data") instanceof String) {
                            metadata = (String)openApiResult.get("data");
                        } else {
                            metadata = ResManager.loadKDString("获取远端租户客户端元数据失败。", "FormAction_14", BOS_WEBACTIONS);
                        }
                    }
                } else {
                    metadata = ResManager.loadKDString("ctsynonce参数有误。", "FormAction_13", BOS_WEBACTIONS);
                }
            }

            // 设置kdCsrfToken
            putConfigCSRFToken(response);
            ActionUtil.writeResponseJson(response, metadata);
        }
    }

    // 表单 push 事件
    public void pushAICommand(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        // Never dispatches anything; every call gets the unauthorized message.
        String notifyMsg = this.getUnauthorizedMsg();
        ActionUtil.writeResponseJson(response, notifyMsg);
    }

    public void export(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // The export service reads the request and writes the whole response itself; nothing else
        // is written here.
        IExportService exportService = ServiceFactory
                .getService(IExportService.class);
        exportService.doExportAction(request, response);
    }

    public void timerElapsed(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        // The encoding must be set before the first getParameter call, because it applies only to
        // parameters not yet parsed. A missing appId becomes an empty string, not "bos".
        request.setCharacterEncoding(UTF_8);
        String appId = request.getParameter(APP_ID);
        appId = appId == null ? "" : appId;
        String pageId = request.getParameter(PAGE_ID);

        String params = request.getParameter(PARAMS);
        String result = "[]";
        // Any dispatch failure is logged by message only, and the client receives the initial
        // "[]".
        try {
            result = (String) DispatchServiceHelper.invokeBOSServiceByAppId(
                    appId, FORM_SERVICE, "batchInvokeAction", pageId, params);
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        ActionUtil.writeResponseJson(response, result);
    }

    public void batchInvokeAction(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        // Set before any parameter is read, for the same reason as in timerElapsed.
        request.setCharacterEncoding(UTF_8);
        // 入口做一层 origin referer的校验
        String originUrl = request.getHeader("Origin");
        String refererUrl = request.getHeader("Referer");

        // The check runs only when both headers are present. Then the Referer must begin with the
        // Origin: Origin "A" accepts Referer "A/form", while Referer "B/form" gets a not-found
        // text that echoes both headers.
        if (!StringUtils.isBlank(refererUrl) && !StringUtils.isBlank(originUrl)
                && !refererUrl.startsWith(originUrl)) {
            String notifyMsg = String.format(
                    "Resources not found. Origin:%s, Referer:%s", originUrl,
                    refererUrl);
            ActionUtil.writeResponseJson(response, notifyMsg);
            return;
        }
        // appId comes from the request URL through UrlUtil. A blank value falls back to "bos".
        String appId = UrlUtil.getAppId(request);
        appId = StringUtils.isBlank(appId) ? "bos" : appId;
        String pageId = request.getParameter(PAGE_ID);
        String dataParams = request.getParameter(PARAMS);

        // CSRF checking applies only when isNeedCheckCSRF allows it and the session already holds
        // a token. Sessions that never got a token through putConfigCSRFToken are not checked.
        boolean isNeedCheckCsrf = false;
        String token = SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
        // 未关闭csrf校验时才校验
        if (isNeedCheckCSRF()) {
            isNeedCheckCsrf = true;
            // 会话还没有token时不校验
            if (StringUtils.isBlank(token)) {
                isNeedCheckCsrf = false;
            }
        }
        if (isNeedCheckCsrf && !checkCsrf(request)) {
            String errorMessage = ResManager.loadKDString("无效请求", "FormAction_11", BOS_WEBACTIONS);
            ActionUtil.writeResponseJson(response, wrapToJson(errorMessage));
            return;
        }
        // 重复提交拦截
        if (checkDuplicateAttack(request)) {
            String errorMessage = ResManager.loadKDString("无效请求", "FormAction_11", BOS_WEBACTIONS);
            ActionUtil.writeResponseJson(response, wrapToJson(errorMessage));
            return;
        }

        // Tells FormService the call came from the web, and passes along the pagesign header and
        // the raw parallel parameter; either is null when absent.
        Map<String, Object> actionParams = new HashMap<>();
        actionParams.put("web", Boolean.TRUE);
        String pageToken = request.getHeader("pagesign");
        actionParams.put("pagesign", pageToken);
        actionParams.put("parallel", request.getParameter("parallel"));

        // The result stays "[]" when a timer batch fails. Only failures whose params begin with a
        // timerElapsed call with an empty key are swallowed; every other exception propagates to
        // the caller.
        String result = "[]";
        try {
            // The system property request.duplicate.check set to exactly "true" makes batches for
            // the same page run one at a time under a distributed lock. Any other value dispatches
            // directly.
            String duplicateCheck = System.getProperty("request.duplicate.check", "false");
            if ("true".equals(duplicateCheck)) {
                result = preventDuplicateLockRequest(pageId, appId, dataParams, actionParams);
            } else {
                result = (String)DispatchServiceHelper.invokeBOSServiceByAppId(appId, FORM_SERVICE,
                        "batchInvokeAction", pageId, dataParams, actionParams);
            }
        } catch (Exception e) {
            // 定时器请求出错时不抛出
            if (dataParams != null && dataParams.startsWith("[{\"key\":\"\",\"methodName\":\"timerElapsed\"")) {
                // 忽略错误
            } else {
                throw e;
            }
        }
        ActionUtil.writeResponseJson(response, result);
    }

    /**
     * Returns true only if every step passes. client-start-time must be numeric. kd-csrf-token
     * must equal the session token. signature must be a 64-character sha256 hex digest, followed
     * by a time-offset string and an optional "__length__N" suffix. Each failed step logs its
     * reason and returns false.
     */
    private boolean checkCsrf(HttpServletRequest request){
        boolean isValidRequest = true;
        // 1.获取并校验 header头信息 和 param参数信息
        String clientStartTime = request.getHeader("client-start-time");
        if (StringUtils.isEmpty(clientStartTime)) {
            log.info("csrf check error. clientStartTime is null");
            return false;
        }
        if (!StringUtils.isNumeric(clientStartTime)) {
            log.info("csrf check error. clientStartTime is invalid");
            return false;
        }
        String kdCsrfToken = request.getHeader(KD_CSRF_TOKEN);
        if (StringUtils.isBlank(kdCsrfToken)) {
            log.info("csrf check error. kd-csrf-token is null. ");
            return false;
        }
        String sessionCsrfToken = SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
        if (!kdCsrfToken.equals(sessionCsrfToken)) {
            log.info("csrf check error. kd-csrf-token notMatch. ");
            return false;
        }
        String signature = request.getHeader("signature");
        int signatureSplitLength = 64; // 签名的前64位是sha256摘要
        if (StringUtils.isEmpty(signature)) {
            log.info("csrf check error. signature is null. ");
            return false;
        }
        if (signature.length() < signatureSplitLength) {
            log.info(String.format("csrf check error. signature length exceed %d.", signatureSplitLength));
            return false;
        }
        String dataParams = request.getParameter(PARAMS);
        if (dataParams == null) {
            dataParams = "";
            log.info("csrf check . dataParams is null.");
        }
        String lengthPrefix = "__length__";
        // The "__length__" suffix, honoured only when it appears after position 0, sets how many
        // leading characters of params are signed; the default is 300. The suffix is removed
        // before comparison. A non-numeric N makes parseInt throw NumberFormatException.
        int lengthIndex = signature.indexOf(lengthPrefix);
        int maxlength = 300;
        if (lengthIndex > 0) {
            maxlength = Integer.parseInt(signature.substring(lengthIndex + lengthPrefix.length()));
            signature = signature.substring(0, lengthIndex);
        }
        // Example: signature = 64 hex chars + "15" + "__length__500". This gives maxlength 500 and
        // offset "15". For 800-character params, the digest is sha256Hex(startTime + token + "15"
        // + the first 500 characters), and the trimmed signature must equal that digest + "15".
        // Shorter params are signed whole; absent params count as empty.
        int length = dataParams.length() > maxlength ? maxlength : dataParams.length();
        String clientServerDiffTime = signature.substring(signatureSplitLength);
        StringBuilder bf = new StringBuilder(clientStartTime).append(kdCsrfToken).append(clientServerDiffTime)
            .append(dataParams, 0, length);
        String digest = DigestUtils.sha256Hex(bf.toString());
        if (!signature.equals(digest + clientServerDiffTime)) {
            log.info("csrf check error. signature notMatch");
            // Full params and both signature forms are logged only when debug logging is enabled.
            if (log.isDebugEnabled()) {
                log.debug(
                        "csrf check error. clientStartTime={},clientServerDiffTime={},dataParams={},signature={},requestSignature={}",
                        clientStartTime, clientServerDiffTime, dataParams, signature, request.getHeader("signature"));
            }
            isValidRequest = false;
        }
        return isValidRequest;
    }


    /**
     * Off unless request.duplicate.attackcheck is "true". Returns true, meaning reject, when this
     * page's last recorded client-start-time equals the incoming one. A missing or non-numeric
     * header lets the request through without touching the cache.
     */
    private boolean checkDuplicateAttack(HttpServletRequest request) {
        // 重复提交拦截开关，默认为false-关闭，true-开启
        String duplicateAttackCheck = System.getProperty("request.duplicate.attackcheck", "false");
        if (!"true".equals(duplicateAttackCheck)) {
            return false;
        }
        String clientStartTime = request.getHeader("client-start-time");
        if (StringUtils.isEmpty(clientStartTime)) {
            log.info("request duplicate submit check error. clientStartTime is null");
            return false;
        }
        if (!StringUtils.isNumeric(clientStartTime)) {
            log.info("request duplicate submit check error. clientStartTime is invalid");
            return false;
        }

        String pageId = request.getParameter(PAGE_ID);

        // 1.获取redis资源
        DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
            "form-pagecache", new DistributeCacheHAPolicy(true, true));
        // 2.使用account_id作为前缀,format accountId.pageId.clientstarttime
        String accountId = CacheKeyUtil.getAcctId();
        // Example: account "a1" and page "p7" give the key "a1.p7.clientstarttime", so equal page
        // ids in different accounts do not collide.
        String key = String.format("%s.%s.%s", accountId, pageId, "clientstarttime");
        String pageIdCache = (String)redisCache.get(key);
        // 3.判断是否一致
        if (pageIdCache != null && pageIdCache.equals(clientStartTime)) {
            log.info("request duplicate submit. pageId={}", pageId);
            return true;
        }
        // 4.如果不一样,clientStartTime存入redis
        int page_timeout = 60000;
        redisCache.put(key, clientStartTime, page_timeout, TimeUnit.MILLISECONDS);
        return false;
    }

    /**
     * The lock name is "kd_DuplReqLock/" plus pageId, so batches for one page wait on each other
     * while other pages go ahead. If tryLock gives up after 180000, the localized invalid-request
     * text is returned as the result. Try-with-resources closes the lock after dispatch, including
     * when dispatch throws.
     */
    private String preventDuplicateLockRequest(String pageId, String appId, String dataParams, Map<String, Object> actionParams) {
        StringBuilder paramString = new StringBuilder();
        paramString = paramString.append("kd_DuplReqLock").append(LOCK_SPLIT_CHAR).append(pageId);
        try (DLock lock = DLock.create(paramString.toString());){
            if (lock.tryLock(180000L)) {
                return (String)DispatchServiceHelper.invokeBOSServiceByAppId(appId, FORM_SERVICE,
                        "batchInvokeAction", pageId, dataParams, actionParams);
            } else {
                log.info("request duplicate submit. pageId={}", pageId);
                return ResManager.loadKDString("无效请求", "FormAction_11", BOS_WEBACTIONS);
            }
        }
    }

    /**
     * Wraps a rejection text as {"msg": content}, so the client receives a JSON object instead of
     * a bare string.
     */
    private String wrapToJson(String content){
        Map<String, Object> map = new HashMap<>();
        map.put("msg",content);
        return SerializationUtils.toJsonString(map);
    }

    public void getQingColumns(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        // User id "-1" is refused. A null appId becomes "bos", but an empty appId is passed
        // through as-is.
        if (RequestContext.get().getUserId().equals("-1")) {
            String notifyMsg = this.getUnauthorizedMsg();
            ActionUtil.writeResponseJson(response, notifyMsg);
            return;
        }
        String pageId = request.getParameter(PAGE_ID);
        String key = request.getParameter("key");
        String appId = request.getParameter(APP_ID);
        appId = appId == null ? "bos" : appId;
        String result = (String) DispatchServiceHelper.invokeBOSServiceByAppId(
                appId, FORM_SERVICE, "getQingColumns", pageId, key);
        ActionUtil.writeResponseJson(response, result);
    }

    public void getQingData(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        if (RequestContext.get().getUserId().equals("-1")) {
            String notifyMsg = this.getUnauthorizedMsg();
            ActionUtil.writeResponseJson(response, notifyMsg);
            return;
        }
        String pageId = request.getParameter(PAGE_ID);
        String key = request.getParameter("key");
        String appId = request.getParameter(APP_ID);
        appId = appId == null ? "bos" : appId;

        // startRow and limit are required integers. A missing or non-numeric value throws
        // NumberFormatException before any dispatch.
        Integer startRowIndex = Integer.parseInt(request
                .getParameter("startRow"));
        Integer limit = Integer.parseInt(request.getParameter("limit"));

        String result = (String) DispatchServiceHelper.invokeBOSServiceByAppId(
                appId, FORM_SERVICE, "getQingData", pageId, key, startRowIndex,
                limit);

        ActionUtil.writeResponseJson(response, result);
    }

    public void hello(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        request.getParameter(FORM_ID);
        request.getParameter("data");

    }

    /**
     * For each of orc, pos and mys that is not -1, the value is passed as the translate target and
     * one HTML fragment is written. All three parameters must parse as integers. Translated SQL is
     * HTML-escaped, so it displays literally.
     */
    public void ksqlTranslate(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        // The UTF-8 writer wraps the response stream and is left open, so the error text below
        // can still be written when a target fails to translate.
        OutputStreamWriter writer = new OutputStreamWriter(
                        new BufferedOutputStream(response.getOutputStream()),
                        "utf-8");
        try {

            // Set before the first write, while the response is still uncommitted, so the content
            // type takes effect.
            response.setContentType("text/json;charset=utf-8");

            String ksql = request.getParameter("ksql");
            int orc = Integer.parseInt(request.getParameter("orc"));
            int pos = Integer.parseInt(request.getParameter("pos"));

            int mys = Integer.parseInt(request.getParameter("mys"));

            String transKsql;
            String transResult;
            if (orc != -1) {
                transKsql = StringEscapeUtils.escapeHtml(TransUtil.translate(
                        ksql, orc));

                transResult = "To Oracle:<br>&nbsp&nbsp" + transKsql
                        + BR_STR;
                writer.write(transResult);
            }
            if (pos != -1) {
                transKsql = StringEscapeUtils.escapeHtml(TransUtil.translate(
                        ksql, pos));

                transResult = "To PostgresSQL:<br>&nbsp&nbsp" + transKsql
                        + BR_STR;
                writer.write(transResult);
            }
            if (mys != -1) {
                transKsql = StringEscapeUtils.escapeHtml(TransUtil.translate(
                        ksql, mys));

                transResult = "To MySQL:<br>&nbsp&nbsp" + transKsql
                        + BR_STR;
                writer.write(transResult);
            }
            writer.flush();
        } catch (SqlTranslateException e) {
            // A SqlTranslateException from any target stops the remaining targets and writes a
            // fixed error text.
            ActionUtil.writeResponseJson(response, "Sorry,Translate Error!");
        }

    }

    /**
     * An empty themeNum gets a localized parameter error. Any exception from dispatch or writing
     * is turned into a generic theme-style error text instead of propagating.
     */
    public void getThemeCSS(HttpServletRequest request,
            HttpServletResponse response) throws IOException {


        String themeNum = null;
        String css = null;
        try {
            themeNum = request.getParameter("themeNum");
            if (StringUtils.isEmpty(themeNum)) {
                String errorMessage = ResManager.loadKDString("参数解析异常： 不存在参数 themeNum",
                        "FormAction_4", BOS_WEBACTIONS, new Object[0]);
                ActionUtil.writeResponseJson(response, errorMessage);
                return;
            }
            css = (String) DispatchServiceHelper.invokeBOSService(
                    FORM_SERVICE, "getThemeCSS", themeNum);
            ActionUtil.writeResponseJson(response, css);
        } catch (Exception e) {
            // 返回错误信息
            String errorMessage = ResManager.loadKDString("获取界面主题样式内容异常。",
                    "FormAction_5", BOS_WEBACTIONS, new Object[0]);
            ActionUtil.writeResponseJson(response, errorMessage);
        }

    }

    /**
     * Uses the same page-id gate as getPageJs. A blank schemaId gets a localized message and no
     * service call.
     */
    public void getCustomCtlVersion(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        String pageId = request.getParameter(PAGE_ID);
        if(!checkPageId(pageId)){
            ActionUtil.writeResponseJson(response, getUnauthorizedMsg());
            return;
        }
        String schemaId = request.getParameter("schemaId");
        if (StringUtils.isNotBlank(schemaId)) {
            String version = (String) DispatchServiceHelper.invokeBOSService(
                    FORM_SERVICE, "getCustomCtlVersion", schemaId);

            ActionUtil.writeResponseJson(response, version);
        } else {
            ActionUtil.writeResponseJson(response, ResManager.loadKDString(
                    "schemaId: 方案id不能为空.", "FormAction_6", BOS_WEBACTIONS,
                    new Object[0]));
        }
    }

    /**
     * The tenant-level property "<tenantId>_is_need_check_csrf" is read first, then the global
     * "is_need_check_csrf". Example: " FALSE " for tenant t1 disables the check. If both are
     * unset, the check is on, and any value other than "false" keeps it on.
     */
    private static boolean isNeedCheckCSRF() {
        String tenantId = RequestContext.get().getTenantId();
        // 先取租户级配置，未配置时取全局配置
        String isNeedCheckCSRF = System
                .getProperty(new StringBuilder().append(tenantId).append("_")
                        .append(IS_NEED_CHECK_CSRF).toString());
        if (StringUtils.isBlank(isNeedCheckCSRF)) {
            isNeedCheckCSRF = System.getProperty(IS_NEED_CHECK_CSRF);
        }
        return isNeedCheckCSRF == null
                || !"false".equalsIgnoreCase(isNeedCheckCSRF.trim());
    }

    /**
     * 根据pageId获取远端表单客户端元数据
     *
     * @param request 请求体
     * @param span 跟踪span
     * @return String
     */
    private String getCtsyConfigByPageId(HttpServletRequest request, EntityTraceSpan span) {
        // Needs a nonce value containing a comma and a remote page id mapped from the local one;
        // otherwise a localized message is returned as the config. On success, the remote "data"
        // string goes through configReplaceAllHandle so the client sees the local page id and the
        // nonce.
        String config = "";
        String ctsynonce = request.getParameter("ctsynonce");
        String pageId = request.getParameter(PAGE_ID);
        String ctsynonceVal = CtsyListShowParameter.getCtsynonceVal(ctsynonce);
        span.addTag("ctsynonceVal", ctsynonceVal);

        if (!StringUtils.isEmpty(ctsynonceVal) && ctsynonceVal.indexOf(",") != -1) {
            // 根据源页面pageid获取远端的pageid
            String remotePageId = CtsyListShowParameter.getCtsyRemotePageId(pageId);
            if (StringUtils.isNotEmpty(remotePageId)) {
                String[] tenantArray = ctsynonceVal.split(",");
                Map<String, Object> params = new HashMap<>(5);
                // 发起方法为getConfigByPageId
                params.put("method", "getConfigByPageId");
                // 远端的pageId
                params.put(PAGE_ID, remotePageId);

                Map<String, Object> paramsTemp = new HashMap<>(1);
                paramsTemp.put(PARAMS, params);

                // The third nonce part chooses invokeWebApi or a raw JSON post, exactly as in
                // getCtsyMetadata. Only a String "data" counts as success.
                if (Boolean.parseBoolean(tenantArray[2])) {
                    Object resultMap = CtsyApiDispatchServiceHelper.invokeWebApi(tenantArray[0], tenantArray[1],
                            "/v2/ctsy/ctform/handle", paramsTemp);
                    if (resultMap instanceof Map && ((Map<?, ?>)resultMap).get("data") instanceof String) {
                        config = (String)((Map<?, ?>)resultMap).get("data");
                        config = this.configReplaceAllHandle(config, ctsynonce, pageId, remotePageId);
                    } else {
                        config = ResManager.loadKDString("根据页面id获取远端的客户端元数据失败。",
                            "FormAction_15", BOS_WEBACTIONS, new Object[0]);
                    }
                } else {
                    String result = CtsyApiDispatchServiceHelper.post(tenantArray[0], tenantArray[1],
                            "v2/ctsy/ctform/handle",
                            SerializationUtils.toJsonString(paramsTemp));
                    span.addTag("result", result);
                    Map<String, Object> openApiResult = (Map<String, Object>)SerializationUtils.fromJsonString(result, Map.class);
                    if (openApiResult.get("data") instanceof String) {
                        config = (String)openApiResult.get("data");
                        config = this.configReplaceAllHandle(config, ctsynonce, pageId, remotePageId);
                    } else {
                        config = ResManager.loadKDString("根据页面id获取远端的客户端元数据失败。",
                            "FormAction_15", BOS_WEBACTIONS, new Object[0]);
                    }

                }
            } else {
                config = ResManager.loadKDString("根据页面id未获取到远端的页面id。", "FormAction_16", BOS_WEBACTIONS);
            }
        } else {
            // ctsynonce有误，不处理
            config = ResManager.loadKDString("ctsynonce参数有误。", "FormAction_13", BOS_WEBACTIONS);
        }
        return config;
    }

    /**
     * A blank id returns false without a remote call. Otherwise FormService decides; its Boolean
     * result is unboxed here.
     */
    private boolean checkPageId(String pageId){
        if (StringUtils.isBlank(pageId)) {
            return false;
        }
        return (Boolean)DispatchServiceHelper.invokeBOSService(FORM_SERVICE, "checkPageId", pageId);
    }

    /**
     * Builds a JSON object whose key is literally "error:", colon included, holding the localized
     * unauthorized text. Several endpoints use it as a refusal body.
     */
    private String getUnauthorizedMsg() {
        Map<String, Object> map = new HashMap<>();
        map.put("error:", ResManager.loadKDString("未经授权的访问。", "FormAction_17", BOS_WEBACTIONS));
        return SerializationUtils.toJsonString(map);
    }

    /**
     * 客户端元数据配置替换处理
     * 
     * @param config 返回的元数据
     * @param ctsynonce ctsynonce参数
     * @param pageId 源pageId
     * @param remotePageId 远端的pageId
     * @return 替换过的元数据
     */
    private String configReplaceAllHandle(String config, String ctsynonce, String pageId, String remotePageId) {
        // config must begin with "{". When it lacks "ctsynonce", the nonce is spliced in as the
        // first property: "{"a":1}" with nonce "n1" becomes "{"ctsynonce":"n1","a":1}".
        if (config.indexOf("ctsynonce") == -1) {
            String ctsynonceStr = "{\"ctsynonce\":\"" + ctsynonce + "\",";
            config = ctsynonceStr + config.substring(1);
        }
        // pageid有可能会重复
        if (config.indexOf(pageId) != -1) {
            if (config.indexOf(remotePageId) != -1) {
                config = config.replaceAll(pageId, "");
            }
        }
        // 再替换成源页面的pageid
        config = config.replaceAll(remotePageId, pageId);

        return config;
    }

}
