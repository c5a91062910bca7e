/*
 * Stand-in for the platform's web container, which can't be had here: the host's part. It starts
 * Jetty on 127.0.0.1 with the context path /ierp, creates this module's actions, servlets,
 * open-API controller and WebSocket listener, and hands each request to them:
 * - /ierp/login.do?user=&tenant=&account=[&client=] signs in (a new session in the stand-in
 *   session store, returned in the "sessionId" cookie); /ierp/logout.do ends the session and its
 *   socket records;
 * - every request gets a RequestContext from the session cookie (a guest is user "-1") and an
 *   ApiRequestContext;
 * - /ierp/<prefix>/.../<method>.do calls that public method of the prefix's action; guests reach
 *   only @AllowGuest methods;
 * - /ierp/kwc/* and /ierp/nocode/* go to their servlets, /ierp/kapi/* to the @ApiController
 *   classes, and the WebSocket /ierp/websocket to the registered WebSocketListener.
 * The port is the JVM property standin.port (default 8080).
 */
package kd.bos.host;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.HttpCookie;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.HandshakeResponse;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.action.AllowGuest;
import kd.bos.api.ApiRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.msgjet.websocket.WebSocketListener;
import kd.bos.msgjet.websocket.WebSocketObject;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionManager;
import kd.bos.web.NoCodeServletProxy;
import kd.bos.web.WebSocketIdRecorder;
import kd.bos.web.actions.FormAction;
import kd.bos.web.actions.GITManagerAction;
import kd.bos.web.actions.HealthMetaAction;
import kd.bos.web.actions.ManagerCenterDeployAction;
import kd.bos.web.actions.MetaTemplateAction;
import kd.bos.web.actions.MetadataAction;
import kd.bos.web.ctsy.CTMetadataController;
import kd.bos.web.kwc.KWCControllerServlet;

public class WebHost {

    public static final String CONTEXT_PATH = "/ierp";
    public static final String SESSION_COOKIE = "sessionId";

    private static final String[] SESSION_ATTRIBUTES = {"userId", "tenantId", "accountId", "client"};

    private static final Map<String, Class<?>> ACTIONS = new HashMap<>();
    private static final List<Class<?>> API_CONTROLLERS = Arrays.asList(CTMetadataController.class);
    private static final WebSocketListener SOCKET_LISTENER = new WebSocketIdRecorder();

    static {
        ACTIONS.put("form", FormAction.class);
        ACTIONS.put("metadata", MetadataAction.class);
        ACTIONS.put("metatemplate", MetaTemplateAction.class);
        ACTIONS.put("git", GITManagerAction.class);
        ACTIONS.put("mc", ManagerCenterDeployAction.class);
        ACTIONS.put("healthmeta", HealthMetaAction.class);
    }

    public static void main(String[] args) throws Exception {
        Server server = start(Integer.getInteger("standin.port", 8080));
        server.join();
    }

    /** Starts the host on 127.0.0.1 and the given port (0 for a free one). */
    public static Server start(int port) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath(CONTEXT_PATH);
        // exec:java runs the host under a class loader that is not the threads' context loader;
        // javax.websocket finds its platform configurator through the context loader.
        context.setClassLoader(WebHost.class.getClassLoader());
        context.addFilter(new FilterHolder(new ContextFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new ActionServlet()), "*.do");
        context.addServlet(new ServletHolder(new KWCControllerServlet()), "/kwc/*");
        context.addServlet(new ServletHolder(new NoCodeServletProxy()), "/nocode/*");
        context.addServlet(new ServletHolder(new ApiServlet()), "/kapi/*");
        WebSocketServerContainerInitializer.configure(context, (servletContext, container) ->
            container.addEndpoint(ServerEndpointConfig.Builder.create(SocketEndpoint.class, "/websocket")
                .configurator(new SocketConfigurator()).build()));
        server.setHandler(context);
        server.start();
        return server;
    }

    private static String cookie(Cookie[] cookies) {
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (SESSION_COOKIE.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    private static void writeText(HttpServletResponse resp, int status, String text) throws IOException {
        resp.setStatus(status);
        resp.setContentType("text/plain;charset=UTF-8");
        resp.getOutputStream().write(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
    }

    /** Fills RequestContext and ApiRequestContext from the session cookie for each request. */
    public static class ContextFilter implements Filter {

        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            HttpServletRequest req = (HttpServletRequest) request;
            RequestContext ctx = new RequestContext();
            ctx.setTraceId(UUID.randomUUID().toString());
            String sessionId = cookie(req.getCookies());
            Map<String, String> session = sessionId == null ? new HashMap<>()
                : SessionDAOFactory.getSessionDAO(sessionId).getAttributesAsMap(SESSION_ATTRIBUTES);
            if (!session.isEmpty()) {
                ctx.setGlobalSessionId(sessionId);
                ctx.setUserId(session.get("userId"));
                ctx.setTenantId(session.get("tenantId"));
                ctx.setAccountId(session.get("accountId"));
                ctx.setClient(session.get("client"));
            }
            RequestContext.set(ctx);
            ApiRequestContext.set(new ApiRequestContext(req, (HttpServletResponse) response));
            try {
                chain.doFilter(request, response);
            } finally {
                RequestContext.set(null);
                ApiRequestContext.set(null);
            }
        }

        @Override
        public void destroy() {
        }
    }

    /** Sign-in, sign-out and the action routes. */
    public static class ActionServlet extends HttpServlet {

        private static final long serialVersionUID = 1L;

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String path = req.getRequestURI().substring(req.getContextPath().length());
            if ("/login.do".equals(path)) {
                login(req, resp);
                return;
            }
            if ("/logout.do".equals(path)) {
                logout(resp);
                return;
            }
            String[] segments = path.substring(1, path.length() - ".do".length()).split("/");
            Class<?> actionClass = ACTIONS.get(segments[0]);
            Method method = actionClass == null || segments.length < 2 ? null
                : findMethod(actionClass, segments[segments.length - 1]);
            if (method == null) {
                writeText(resp, HttpServletResponse.SC_NOT_FOUND, "no such action: " + path);
                return;
            }
            if ("-1".equals(RequestContext.get().getUserId()) && !method.isAnnotationPresent(AllowGuest.class)) {
                writeText(resp, HttpServletResponse.SC_UNAUTHORIZED, "sign in first");
                return;
            }
            try {
                Object action = actionClass.getDeclaredConstructor().newInstance();
                if (method.getParameterCount() == 0) {
                    method.invoke(action);
                } else {
                    method.invoke(action, req, resp);
                }
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (resp.isCommitted()) {
                    throw new IOException(cause);
                }
                resp.reset();
                writeText(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, cause.getMessage());
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
        }

        private static Method findMethod(Class<?> actionClass, String name) {
            for (Method method : actionClass.getMethods()) {
                if (method.getName().equals(name) && method.getDeclaringClass() == actionClass
                        && (method.getParameterCount() == 0 || Arrays.equals(method.getParameterTypes(),
                            new Class<?>[] {HttpServletRequest.class, HttpServletResponse.class}))) {
                    return method;
                }
            }
            return null;
        }

        /**
         * Signs in whoever the query names, with no password or other credential check and no test
         * that the user, tenant or account exists, unlike the platform's own sign-in, which checks
         * credentials before it opens a session.
         */
        private static void login(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            Map<String, String> attributes = new HashMap<>();
            attributes.put("userId", req.getParameter("user"));
            attributes.put("tenantId", req.getParameter("tenant"));
            attributes.put("accountId", req.getParameter("account"));
            attributes.put("client", req.getParameter("client") == null ? "web" : req.getParameter("client"));
            if (attributes.values().contains(null)) {
                writeText(resp, HttpServletResponse.SC_BAD_REQUEST, "user, tenant and account are required");
                return;
            }
            String sessionId = SessionManager.createSession(attributes);
            Cookie cookie = new Cookie(SESSION_COOKIE, sessionId);
            cookie.setPath(CONTEXT_PATH);
            resp.addCookie(cookie);
            writeText(resp, HttpServletResponse.SC_OK, sessionId);
        }

        private static void logout(HttpServletResponse resp) throws IOException {
            RequestContext ctx = RequestContext.get();
            if (ctx.getGlobalSessionId() != null) {
                WebSocketIdRecorder.removeWebSockets(ctx.getAccountId(), ctx.getGlobalSessionId());
                SessionManager.removeSession(ctx.getGlobalSessionId());
            }
            writeText(resp, HttpServletResponse.SC_OK, "signed out");
        }
    }

    /** POST /ierp/kapi/<controller><mapping>: a JSON object whose fields bind by parameter name. */
    public static class ApiServlet extends HttpServlet {

        private static final long serialVersionUID = 1L;

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String path = req.getPathInfo() == null ? "" : req.getPathInfo();
            for (Class<?> controller : API_CONTROLLERS) {
                String prefix = "/" + controller.getAnnotation(ApiController.class).value();
                for (Method method : controller.getMethods()) {
                    ApiPostMapping mapping = method.getAnnotation(ApiPostMapping.class);
                    if (mapping != null && path.equals(prefix + mapping.value())) {
                        invoke(controller, method, req, resp);
                        return;
                    }
                }
            }
            writeText(resp, HttpServletResponse.SC_NOT_FOUND, "no such api: " + path);
        }

        private static void invoke(Class<?> controller, Method method, HttpServletRequest req,
                HttpServletResponse resp) throws IOException {
            String text = req.getReader().lines().collect(Collectors.joining("\n"));
            Map<String, Object> body = text.trim().isEmpty() ? new HashMap<>() : JSON.parseObject(text);
            Parameter[] parameters = method.getParameters();
            Object[] args = new Object[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                Object value = body.get(parameters[i].getName());
                ApiParam param = parameters[i].getAnnotation(ApiParam.class);
                if (value == null && param != null && param.required()) {
                    writeText(resp, HttpServletResponse.SC_BAD_REQUEST, parameters[i].getName() + " is required");
                    return;
                }
                args[i] = TypeUtils.castToJavaBean(value, parameters[i].getType());
            }
            try {
                Object result = method.invoke(controller.getDeclaredConstructor().newInstance(), args);
                resp.setContentType("application/json;charset=UTF-8");
                resp.getOutputStream().write(JSON.toJSONString(result).getBytes(StandardCharsets.UTF_8));
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
        }
    }

    /** Takes the global session id from the "sessionId" query parameter, else from the cookie. */
    public static class SocketConfigurator extends ServerEndpointConfig.Configurator {

        @Override
        public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response) {
            List<String> ids = request.getParameterMap().get(SESSION_COOKIE);
            String sessionId = ids == null || ids.isEmpty() ? null : ids.get(0);
            List<String> cookies = request.getHeaders().get("Cookie");
            if (sessionId == null && cookies != null) {
                for (String header : cookies) {
                    for (String part : header.split(";")) {
                        HttpCookie cookie = HttpCookie.parse(part.trim()).get(0);
                        if (SESSION_COOKIE.equals(cookie.getName())) {
                            sessionId = cookie.getValue();
                        }
                    }
                }
            }
            config.getUserProperties().put(SESSION_COOKIE, sessionId);
        }
    }

    /** Turns open, message and close into WebSocketObject calls on the listener. */
    public static class SocketEndpoint extends Endpoint {

        @Override
        public void onOpen(Session session, EndpointConfig config) {
            WebSocketObject socket = socket(session);
            session.addMessageHandler(new MessageHandler.Whole<String>() {
                @Override
                public void onMessage(String msg) {
                    SOCKET_LISTENER.onMessage(socket, msg);
                }
            });
            SOCKET_LISTENER.onConnect(socket);
        }

        @Override
        public void onClose(Session session, CloseReason closeReason) {
            SOCKET_LISTENER.onClose(socket(session));
        }

        private static WebSocketObject socket(Session session) {
            return new WebSocketObject((String) session.getUserProperties().get(SESSION_COOKIE), session.getId());
        }
    }
}
