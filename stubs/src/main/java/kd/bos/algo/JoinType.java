/* Stand-in of the host platform's API (kd.bos.algo): only the members the project calls. */
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL
}
