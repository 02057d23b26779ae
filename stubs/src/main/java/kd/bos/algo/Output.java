/* Stand-in of the host platform's API: only the members the project calls. */
package kd.bos.algo;

/** A sink for the rows an AlgoX job produces. */
public interface Output {
}
