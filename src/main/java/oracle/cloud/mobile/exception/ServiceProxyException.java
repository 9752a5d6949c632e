/*
 * Carries an HTTP status alongside the message and cause, so callers can tell a server's refusal,
 * such as 404, from a failure with no answer, -1.
 */
package oracle.cloud.mobile.exception;

/**
 * Thrown when a service proxy call fails. The status code is the server's HTTP status, or -1 when
 * no answer could be read (transport, parse and interrupt failures).
 */
public class ServiceProxyException extends Exception {
  private final int statusCode;

  public ServiceProxyException(int statusCode, String message, Throwable cause) {
    super(message, cause);
    this.statusCode = statusCode;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
