/*
 * Servlet that funnels every HTTP method into one dispatcher, which trims a "/kwc/v1" prefix from
 * the request URI, picks an app id from the remaining path, and forwards method, path, query
 * parameters, body and headers to a "KWCControllerService" in that app. The service's
 * RestApiResponse is written back through a WebContext built from the same request and response.
 * Failures are written as exception responses, logged and traced, and every call logs its elapsed
 * time.
 */
package kd.bos.web.kwc;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.engine.WebContext;
import kd.bos.servicehelper.DispatchServiceHelper;

public class KWCControllerServlet extends HttpServlet {

	private static final long serialVersionUID = -175225025608577467L;

	private static Log logger = LogFactory.getLog(KWCControllerServlet.class);

	public void init(ServletConfig servletconfig)
			throws ServletException {
		super.init(servletconfig);
	}

	/**
	 * HttpServlet.service has no handler method for PATCH, so PATCH is routed here directly; every
	 * other method goes through super, which calls the overrides below.
	 */
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String method = req.getMethod();
		if ("PATCH".equals(method))
			doService(req, resp);
		else
			super.service(req, resp);
	}

	protected void doHead(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doService(req, resp);
	}

	/**
	 * Overriding doHead, doTrace and doOptions replaces HttpServlet's built-in handling of these
	 * methods, so they also reach the remote service.
	 */
	protected void doTrace(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doService(req, resp);
	}

	protected void doOptions(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doService(req, resp);
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doService(req, resp);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doService(req, resp);
	}

	protected void doPut(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doService(req, resp);

	}

	protected void doDelete(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doService(req, resp);

	}

	private void doService(HttpServletRequest req, HttpServletResponse resp) {
		long start = System.currentTimeMillis();
		RestApiResponse<Object> restApiResponse;
		WebContext webContext = new WebContext(req, resp);
		// The catch below takes any Throwable, including failures from writeResponse, and the
		// finally block logs the elapsed time on every path, including the early return.
		try (EntityTraceSpan span = EntityTracer.create("kwc", "KWCControllerServlet.doService")) {
			String pathInfo = getRawPath(req);
			// A blank path arises when the URI does not start with the prefix or equals it
			// exactly; the request is answered with 400 and the service is never called.
			if (StringUtils.isBlank(pathInfo)) {
				restApiResponse = new RestApiResponse(HttpStatusCode.BAD_REQUEST, "Unrecognizable URL address");
				webContext.writeResponse(restApiResponse);
				return;
			}
			Map<String, Object> queryParams = webContext.getQueryParams();
			Map<String, Object> reqHeaders = webContext.getRequestHeaders();
			Object body = webContext.getRequestBody();

			String appId = getAppId(pathInfo);
			span.addLocaleTag("method", req.getMethod());
			span.addLocaleTag("appId", appId);
			span.addLocaleTag("pathInfo", pathInfo);
			// The reply may be null; the span then records null status and body, and the null
			// reply is passed on to writeResponse.
			restApiResponse = (RestApiResponse<Object>) DispatchServiceHelper.invokeBOSService(appId, "KWCControllerService",
					"dispatch", new Object[] { req.getMethod(), pathInfo, queryParams, body, reqHeaders });
			span.addLocaleTag("result.status", restApiResponse == null ? null : restApiResponse.getStatus());
			span.addLocaleTag("result.body", restApiResponse == null ? null : restApiResponse.getBody());
			webContext.writeResponse(restApiResponse);
		} catch (Throwable e) {
			sendError(webContext, e);
			logger.error(e);
			EntityTracer.error(e);
		} finally {
			long complete = System.currentTimeMillis();
			long timespan = complete - start;
			logger.debug("kwc v1 dispatch start at " + start + ",complete cost : " + timespan + " ms.");
		}

	}

	/**
	 * Example: context "/ierp", servlet path "/form", URI "/ierp/form/KWC/v1/x/hr/y" gives prefix
	 * "/ierp/form/kwc/v1", which matches ignoring case, and returns "/x/hr/y" with its original
	 * casing.
	 */
	private String getRawPath(HttpServletRequest req) {
		String prefixPath = req.getContextPath();
		if (StringUtils.equals(req.getServletPath(), "/form")) {
			prefixPath = req.getContextPath() + req.getServletPath();
		}
		prefixPath = prefixPath + "/kwc/v1";

		String requestURI = req.getRequestURI();
		String prefixPathLower = prefixPath.toLowerCase(Locale.ENGLISH);
		String requestURLLower = requestURI.toLowerCase(Locale.ENGLISH);
		if (!requestURLLower.startsWith(prefixPathLower)) {
			return "";
		}
		// The cut uses the prefix length on the unchanged URI, so the returned path keeps the
		// client's casing.
		return requestURI.substring(prefixPath.length());
	}

	private void sendError(WebContext webContext, Throwable origEx) {
		try {
			webContext.writeException(origEx);
		} catch (Throwable ex) {
			logger.error("orignal ex:" + origEx.getMessage() + ", but send error caught exception:", ex);
			throw new RestApiException(ex, HttpStatusCode.INTERNAL_SERVER_ERROR);
		}
	}

	// The second path segment names the app when there are more than two segments; otherwise "bos".
	private String getAppId(String pathInfo) {
		// Example: "/x/hr/y/" becomes "x/hr/y", splits into three segments and yields "hr"; "/x/y"
		// has only two segments and yields "bos".
		String clientUrl = pathInfo;
		if (clientUrl.startsWith("/")) {
			clientUrl = clientUrl.substring(1);
		}
		if (clientUrl.endsWith("/")) {
			clientUrl = clientUrl.substring(0, clientUrl.length() - 1);
		}
		String[] pathSegments = clientUrl.split("/");
		if (pathSegments.length > 2) {
			return pathSegments[1];
		}
		return "bos";
	}

}
