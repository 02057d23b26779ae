/* Stand-in of the host platform's API: only the members the project calls. */
package kd.bos.algo.output;

import kd.bos.algo.Output;

/** Discards the rows. */
public class IgnoreOutput implements Output {
}
