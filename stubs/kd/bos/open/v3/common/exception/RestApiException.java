/*
 * Stand-in for the platform's open-API failure: a cause and the status to answer with.
 */
package kd.bos.open.v3.common.exception;

import kd.bos.open.v3.common.http.HttpStatusCode;

public class RestApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final HttpStatusCode status;

    public RestApiException(Throwable cause, HttpStatusCode status) {
        super(cause);
        this.status = status;
    }

    public HttpStatusCode getStatus() {
        return status;
    }
}
