/*
 * Stand-in for the platform's export service type; ServiceFactory hands out the stand-in
 * implementation.
 */
package kd.bos.mservice.svc.expt;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IExportService {

    void doExportAction(HttpServletRequest request, HttpServletResponse response) throws IOException;
}
