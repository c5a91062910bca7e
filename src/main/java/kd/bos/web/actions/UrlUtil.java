/*
 * Finds the app id for a request: the appId parameter when it is not blank, otherwise the first
 * path segment after /form/ or /list/ under the context path.
 */
package kd.bos.web.actions;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.utils.StringUtils;

class UrlUtil {
    private UrlUtil() {}

    /**
     * Example: with context path /ierp and no appId, /ierp/list/bos/123 gives bos. /ierp/form/bos
     * gives null because no slash follows the segment, and /ierp/form//x gives null because the
     * slash is at position 0.
     */
    public static String getAppId(HttpServletRequest req) {
        String appId = req.getParameter("appId");
        if (StringUtils.isNotBlank(appId)) {
            return appId;
        } else {
            // 尝试从url中解析appnumber，如/form/appnumber/123
            String formContextPath = req.getContextPath() + "/form/";
            String listContextPath = req.getContextPath() + "/list/";
            String requestURI = req.getRequestURI();
            boolean isFormUri = requestURI.startsWith(formContextPath);
            boolean isListUrl = requestURI.startsWith(listContextPath);
            if (!isFormUri && !isListUrl) {
                return null;
            }
            String subUrl = "";
            if (isFormUri) {
                subUrl = requestURI.substring(formContextPath.length());
            } else if(isListUrl) {
                subUrl = requestURI.substring(listContextPath.length());
            }
            int pos = subUrl.indexOf('/');
            if (pos > 0) {
                return subUrl.substring(0, pos);
            } else {
                return null;
            }

        }
    }

}
