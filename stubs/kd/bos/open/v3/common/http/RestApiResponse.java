/*
 * Stand-in for the platform's open-API reply: a status and a body.
 */
package kd.bos.open.v3.common.http;

public class RestApiResponse<T> {

    private final HttpStatusCode status;
    private final T body;

    public RestApiResponse(HttpStatusCode status, T body) {
        this.status = status;
        this.body = body;
    }

    public HttpStatusCode getStatus() {
        return status;
    }

    public T getBody() {
        return body;
    }
}
