/*
 * Checks that RedisBatchLock keys are held per second argument, here 7 or 8. A key held under 7 is
 * refused to a second holder under 7 but is granted under 8.
 */
package kd.macc.cad.common.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RedisBatchLockTest {

    /** BOMExpand names the materials another run holds; SCS frees the keycols with a new instance. */
    @Test
    void secondHolderIsRefusedUntilTheKeysAreFreed() {
        Set<String> keys = new HashSet<>(Set.of("M1", "M2"));
        RedisBatchLock first = new RedisBatchLock("stdcalc", 7L, new HashSet<>(Set.of("M1")), "sca");
        first.lock();
        assertTrue(first.getLockFailedKeys().isEmpty());
        RedisBatchLock second = new RedisBatchLock("stdcalc", 7L, keys, "sca");
        second.lock();
        // Only the key already held, M1, is reported; M2 is not.
        assertEquals(Set.of("M1"), second.getLockFailedKeys());
        RedisBatchLock otherCostType = new RedisBatchLock("stdcalc", 8L, keys, "sca");
        otherCostType.lock();
        assertTrue(otherCostType.getLockFailedKeys().isEmpty());
        // M1 is freed even though this instance never called lock.
        new RedisBatchLock("stdcalc", 7L, keys, "sca").unlock(new HashSet<>(Set.of("M1")));
        second.unlock();
        RedisBatchLock third = new RedisBatchLock("stdcalc", 7L, keys, "sca");
        third.lock();
        // Both keys are granted once the earlier holders have released them.
        assertTrue(third.getLockFailedKeys().isEmpty());
        third.unlock();
        // Releases the remaining holders so no keys outlast the test.
        otherCostType.unlock();
    }
}
