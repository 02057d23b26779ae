/* Stand-in of the host platform's API: only the members the project calls. */
package kd.bos.algox;

/** The job did not finish within the time given to commit. */
public class CommitTimeoutException extends RuntimeException {
    public CommitTimeoutException(String message) {
        super(message);
    }
}
