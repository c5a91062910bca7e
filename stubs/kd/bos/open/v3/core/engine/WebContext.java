/*
 * Stand-in for the platform's open-API web context over one servlet request and response.
 * Query parameters come from the query string only (the body is left for getRequestBody), and a
 * query parameter or header given once is a String, given more often a List of Strings. The body
 * is read as text (request charset, else UTF-8): parsed as JSON when it parses, else the text;
 * null when there is none. writeResponse writes the status and the body as fastjson JSON; a null
 * reply is answered 204 without a body. writeException answers 500, or a RestApiException's
 * status, with the JSON body {"message": <the exception's message>}.
 */
package kd.bos.open.v3.core.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;

public class WebContext {

    private final HttpServletRequest request;
    private final HttpServletResponse response;

    public WebContext(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public Map<String, Object> getQueryParams() throws UnsupportedEncodingException {
        Map<String, List<String>> values = new LinkedHashMap<>();
        String query = request.getQueryString();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                values.computeIfAbsent(name, n -> new ArrayList<String>()).add(value);
            }
        }
        return collapse(values);
    }

    public Map<String, Object> getRequestHeaders() {
        Map<String, List<String>> values = new LinkedHashMap<>();
        for (String name : Collections.list(request.getHeaderNames())) {
            values.put(name, Collections.list(request.getHeaders(name)));
        }
        return collapse(values);
    }

    public Object getRequestBody() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = request.getInputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        if (out.size() == 0) {
            return null;
        }
        String encoding = request.getCharacterEncoding();
        String text = encoding == null ? new String(out.toByteArray(), StandardCharsets.UTF_8) : out.toString(encoding);
        try {
            return JSON.parse(text);
        } catch (JSONException e) {
            return text;
        }
    }

    public void writeResponse(RestApiResponse<?> reply) throws IOException {
        if (reply == null) {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            return;
        }
        write(reply.getStatus().getCode(), reply.getBody());
    }

    public void writeException(Throwable e) throws IOException {
        HttpStatusCode status = e instanceof RestApiException
                ? ((RestApiException) e).getStatus() : HttpStatusCode.INTERNAL_SERVER_ERROR;
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("message", e.getMessage());
        write(status.getCode(), body);
    }

    private void write(int status, Object body) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json;charset=UTF-8");
        response.getOutputStream().write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> collapse(Map<String, List<String>> values) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : values.entrySet()) {
            List<String> list = entry.getValue();
            result.put(entry.getKey(), list.size() == 1 ? list.get(0) : list);
        }
        return result;
    }
}
