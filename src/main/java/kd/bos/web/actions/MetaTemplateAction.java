/*
 * Serves metadata template lookups to users who pass a permission check. Each public action first
 * calls isHasRight, which asks MetadataService.checkPermission about the current user. On failure
 * it writes the JSON from getUnauthorizedMsg and stops. Otherwise it passes one request parameter
 * to a MetaTemplateService method and writes the returned string as the response unchanged.
 */
package kd.bos.web.actions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.web.DispatchServiceHelper;

/**
 * 元数据模版action
 *
 */
public class MetaTemplateAction {

    /**
     * Service that answers the permission check; the template data itself comes from
     * MetaTemplateService.
     */
    private static final String METADATA_SERVICE = "MetadataService";

    /**
     * 根据条件获取模板。
     * @param request 请求参数
     * @param response 响应结果
     * @throws IOException IOException
     */
    public void getTemplates(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!isHasRight()) {
            String notifyMsg = getUnauthorizedMsg();
            ActionUtil.writeResponseJson(response, notifyMsg);
            return;
        }
        String templateType = request.getParameter("templateType");
        // A missing templateType is forwarded as null, and what that returns is up to the service.
        String result = (String) DispatchServiceHelper.invokeBOSService("MetaTemplateService", "getTemplates", templateType);
        ActionUtil.writeResponseJson(response, result);
    }

    /**
     * 根据条件获取片段模板
     * @param request 请求参数
     * @param response 响应结果
     * @throws IOException IOException
     */
    public void getFragmentTemplates(HttpServletRequest request, HttpServletResponse response) throws IOException{
        if (!isHasRight()) {
            String notifyMsg = getUnauthorizedMsg();
            ActionUtil.writeResponseJson(response, notifyMsg);
            return;
        }

        String tempFragmentType = request.getParameter("tempFragmentType");
        // This action maps to the service method getFragmentTemplates2, not getFragmentTemplates.
        String result = (String) DispatchServiceHelper.invokeBOSService("MetaTemplateService", "getFragmentTemplates2",tempFragmentType);
        ActionUtil.writeResponseJson(response, result);
    }

    /**
     * 根据片段模板ID获取片段元数据
     * @param request 请求参数
     * @param response 响应结果
     * @throws IOException IOException
     */
    public void getDesignerFragmentMetadata(HttpServletRequest request, HttpServletResponse response) throws IOException{
        if (!isHasRight()) {
            String notifyMsg = getUnauthorizedMsg();
            ActionUtil.writeResponseJson(response, notifyMsg);
            return;
        }

        String fragmentId = request.getParameter("fragmentId");
        String result = (String) DispatchServiceHelper.invokeBOSService("MetaTemplateService", "getDesignerFragmentMetadata",fragmentId);
        ActionUtil.writeResponseJson(response, result);
    }

    /**
     * 根据控件类型获取模板方案
     * @param request 请求参数
     * @param response 响应结果
     * @throws IOException IOException
     */
    public void getTemplateScheme(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!isHasRight()) {
            String notifyMsg = getUnauthorizedMsg();
            ActionUtil.writeResponseJson(response, notifyMsg);
            return;
        }
        String controlType = request.getParameter("controlType");
        String result = (String) DispatchServiceHelper.invokeBOSService("MetaTemplateService", "getTemplateScheme", controlType);
        ActionUtil.writeResponseJson(response, result);
    }

    /**
     * Checks the current user by passing 0L, null, the string pc_devportal_main and a fixed id
     * string, then casts the returned object to Boolean and unboxes it to decide access.
     */
    private boolean isHasRight() {
        long userId = RequestContext.get().getCurrUserId();
        return (Boolean) DispatchServiceHelper.invokeBOSService(METADATA_SERVICE, "checkPermission", userId, 0L,
            null, "pc_devportal_main", "47150e89000000ac");
    }

    /**
     * Returns a one-entry JSON object keyed error: whose value is the localized text for
     * MetaTemplateAction_0 in bos-webactions.
     */
    private String getUnauthorizedMsg() {
        Map<String, Object> map = new HashMap<>();
        map.put("error:", ResManager.loadKDString("未经授权的访问。",
            "MetaTemplateAction_0", "bos-webactions"));
        return SerializationUtils.toJsonString(map);
    }


}
