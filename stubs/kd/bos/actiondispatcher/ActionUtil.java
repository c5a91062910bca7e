/*
 * Stand-in for the platform's action response writer: writes the text as UTF-8 bytes to the
 * response's output stream, with a JSON, HTML or XML content type (charset UTF-8).
 */
package kd.bos.actiondispatcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

public class ActionUtil {

    public static void writeResponseJson(HttpServletResponse response, CharSequence text) throws IOException {
        write(response, "application/json", text);
    }

    public static void writeResponseResult(HttpServletResponse response, CharSequence text) throws IOException {
        write(response, "text/html", text);
    }

    public static void writeResponseXml(HttpServletResponse response, CharSequence text) throws IOException {
        write(response, "application/xml", text);
    }

    private static void write(HttpServletResponse response, String contentType, CharSequence text) throws IOException {
        response.setContentType(contentType + ";charset=UTF-8");
        response.getOutputStream().write(text.toString().getBytes(StandardCharsets.UTF_8));
    }
}
