/*
 * Forwards every HTTP request to a no-code servlet class that is looked up by name at runtime.
 * When that class cannot be loaded or instantiated, it answers 501 with a fixed message. The class
 * object is cached in a static field after the first successful lookup, and a new delegate
 * instance is created for each request.
 */
package kd.bos.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 通过反射加载无代码Servlet实现，未部署时返回501
 */
public class NoCodeServletProxy extends HttpServlet {

    private static Log log = LogFactory.getLog(NoCodeServletProxy.class);

    private static Class<?> noCodeServletImpCls;

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        HttpServlet inst = getNoCodeServletImpInstance();
        if(inst == null){
            String msg = "no_code_not_deployed";
            resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED , msg); //When the server does not support the functionality required to fulfill the request
        }
        else{
            inst.service(req, resp);
        }
    }

    /**
     * While the class is not found, the static field stays null, so every later request retries
     * the lookup and logs the message again.
     */
    private static HttpServlet getNoCodeServletImpInstance() {
        if (noCodeServletImpCls == null) {
            try {
                noCodeServletImpCls = Class.forName("kd.bos.nocode.restapi.servlet.NoCodeServlet");
            } catch (ClassNotFoundException e) {
                log.info(e.getMessage());
            }
        }

        if(noCodeServletImpCls == null){
            return null;
        }
        try {
            return (HttpServlet) noCodeServletImpCls.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            log.error(e);
        }
        return null;
    }
}
