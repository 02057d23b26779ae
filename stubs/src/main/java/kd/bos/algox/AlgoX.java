/* Stand-in of the host platform's API: only the members the project calls. */
package kd.bos.algox;

public final class AlgoX {
    private AlgoX() {
    }

    public static JobSession createSession(String name) {
        return new JobSession(name);
    }
}
