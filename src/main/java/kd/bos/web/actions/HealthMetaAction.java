/*
 * Handles a health check of app metadata: it reads appNumber, runs HealthValidateService.validate
 * for a signed-in administrator and writes the string result as UTF-8 text, or NoPermission for
 * anyone else.
 */
package kd.bos.web.actions;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.api.ApiRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.web.DispatchServiceHelper;

public class HealthMetaAction {
    public void validate() throws Exception {
        ApiRequestContext ctx = ApiRequestContext.get();
        HttpServletRequest request = ctx.getRequest();
        String appNumbers = request.getParameter("appNumber");
        HttpServletResponse res = ctx.getResponse();
        res.setCharacterEncoding("UTF-8");
        res.setHeader("Content-type", "text/html;charset=UTF-8");
        String result;
        // Refused when there is no request context, the user id is -1, or PermissionService
        // reports no administrator; the null check comes first so the later calls have a context.
        if (RequestContext.get() == null || "-1".equals(RequestContext.get().getUserId()) || !isAdminUser()) {
            result = "NoPermission";
        } else {
            result =
                    (String)DispatchServiceHelper.invokeBOSService("HealthValidateService", "validate", appNumbers);
        }

        // A null service result leaves the body empty.
        if (result != null)
            res.getOutputStream().write(result.getBytes("utf-8"));
    }

    private boolean isAdminUser() {
        long userId = RequestContext.get().getCurrUserId();
        return (Boolean)DispatchServiceHelper.invokeBOSService("PermissionService", "isAdminUser", userId);
    }
}
