/* Stand-in of the host platform's API: only the members the project calls. */
package kd.bos.algox;

/** Receives the rows a function emits. */
public interface Collector {
    void collect(RowX row);
}
