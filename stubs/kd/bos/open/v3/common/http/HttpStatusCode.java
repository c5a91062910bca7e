/*
 * Stand-in for the platform's open-API status codes: only those used here.
 */
package kd.bos.open.v3.common.http;

public enum HttpStatusCode {

    OK(200),
    BAD_REQUEST(400),
    INTERNAL_SERVER_ERROR(500);

    private final int code;

    HttpStatusCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
