/* Stand-in of the host platform's API: only the members the project calls. */
package kd.bos.algox;

/** The job ran past its time limit. */
public class RunningTimeoutException extends RuntimeException {
    public RunningTimeoutException(String message) {
        super(message);
    }
}
