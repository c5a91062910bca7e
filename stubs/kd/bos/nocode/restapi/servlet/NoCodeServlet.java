/*
 * Stand-in for the platform's no-code REST servlet: answers any method with 200 and the text
 * "<METHOD> <request URI>" (text/plain, UTF-8).
 */
package kd.bos.nocode.restapi.servlet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NoCodeServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType("text/plain;charset=UTF-8");
        resp.getOutputStream().write((req.getMethod() + " " + req.getRequestURI()).getBytes(StandardCharsets.UTF_8));
    }
}
