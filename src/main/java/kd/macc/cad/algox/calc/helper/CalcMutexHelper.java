/*
 * Cost-type mutex of a calculation. It shares the lock table of RedisBatchLock; a cost-type lock
 * is held under the lock name and cost type alone.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.Set;

import kd.macc.cad.common.lock.RedisBatchLock;

public class CalcMutexHelper {

    /**
     * Releases the mutex of the given name on each cost type.
     */
    public static void releaseXMutex(String name, Set<Long> costTypeIds) {
        for (Long costTypeId : costTypeIds) {
            RedisBatchLock.HELD_LOCKS.remove(RedisBatchLock.getLockKey(name, costTypeId));
        }
    }
}
