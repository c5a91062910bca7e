/*
 * Adds the header invoke-action-separation: true to a response when the current tenant's system
 * parameter turns the feature on; otherwise the response is left unchanged.
 */
package kd.bos.web.actions;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.session.SystemPropertyUtils;

/**
 * @description 默认关闭，使用方可以通过系统参数 bos_is_invokeaction_separation 打开，配置只针对具体租户
 */
class InvokeActionSeparation {

    /**
     * 系统参数名，默认关闭，需要的用户手动开启
     */
    private static final String IS_INVOKEACTION_SEPARATION = "bos_is_invokeaction_separation";


    public static void putInvokeActionSeparation(HttpServletRequest request, HttpServletResponse response) {
        String tenantId = RequestContext.get().getTenantId();

        // The lookup is per tenant and defaults to false, and a null result is also treated as
        // off.
        Boolean isSeparation = SystemPropertyUtils.getBooleanExt(tenantId,IS_INVOKEACTION_SEPARATION, false);
        if(isSeparation !=null && isSeparation){
            response.addHeader("invoke-action-separation", "true");
        }
    }
}
