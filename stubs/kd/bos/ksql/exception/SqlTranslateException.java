/*
 * Stand-in for the platform's KSQL translation failure.
 */
package kd.bos.ksql.exception;

public class SqlTranslateException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SqlTranslateException(String message, Throwable cause) {
        super(message, cause);
    }
}
