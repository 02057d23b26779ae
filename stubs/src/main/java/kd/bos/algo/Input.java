/* Stand-in of the host platform's API: only the members the project calls. */
package kd.bos.algo;

/** A source of rows for an AlgoX job. */
public interface Input {
}
