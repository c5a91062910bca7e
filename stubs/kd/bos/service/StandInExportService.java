/*
 * Stand-in for the platform's export service: no export data here, so it exports the request's
 * own parameters as a UTF-8 CSV attachment "export.csv": a "name,value" header, then a line a
 * parameter value, by parameter name.
 */
package kd.bos.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.mservice.svc.expt.IExportService;

class StandInExportService implements IExportService {

    @Override
    public void doExportAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
        StringBuilder csv = new StringBuilder("name,value\r\n");
        for (Map.Entry<String, String[]> entry : new TreeMap<>(request.getParameterMap()).entrySet()) {
            for (String value : entry.getValue()) {
                csv.append(field(entry.getKey())).append(',').append(field(value)).append("\r\n");
            }
        }
        response.setContentType("text/csv;charset=UTF-8");
        response.setHeader("Content-Disposition", "attachment; filename=\"export.csv\"");
        response.getOutputStream().write(csv.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Quotes a field holding a comma, a quote or a line break, doubling its quotes. */
    private static String field(String text) {
        if (text.indexOf(',') < 0 && text.indexOf('"') < 0 && text.indexOf('\n') < 0 && text.indexOf('\r') < 0) {
            return text;
        }
        return '"' + text.replace("\"", "\"\"") + '"';
    }
}
