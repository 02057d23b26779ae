/* Stand-in of the host platform's API: a business error raised to the user. */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
