/*
 * Forwards platform service calls to kd.bos.servicehelper.DispatchServiceHelper, which takes an
 * app id first: invokeBOSService fixes that id to "bos", while invokeBOSServiceByAppId passes the
 * caller's app id through.
 */
package kd.bos.web;

/**
 * 调用平台服务：默认调用 bos 应用的服务，也可指定应用
 */
public class DispatchServiceHelper {

    private static final String BOS_APP_ID = "bos";

    private DispatchServiceHelper() {}

    public static Object invokeBOSService(String service, String method, Object... args) {
        return invokeBOSServiceByAppId(BOS_APP_ID, service, method, args);
    }

    public static Object invokeBOSServiceByAppId(String appId, String service, String method, Object... args) {
        return kd.bos.servicehelper.DispatchServiceHelper.invokeBOSService(appId, service, method, args);
    }
}
