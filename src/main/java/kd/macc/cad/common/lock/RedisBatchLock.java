/*
 * Batch lock on material keycols of one cost type, so two calculations do not roll up the same
 * materials at once. The locks live in one table of this JVM, keyed by lock name, cost type and
 * keycol (cost type ids are unique across apps, so the app number is not part of the key). lock
 * takes every key that is free and lists the others as failed; unlock gives back what this
 * instance took, unlock(keys) releases the given keys whoever took them.
 */
package kd.macc.cad.common.lock;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class RedisBatchLock {

    /** Held locks of this JVM: lock key to holder. Shared with the cost-type mutex. */
    public static final ConcurrentMap<String, Object> HELD_LOCKS = new ConcurrentHashMap<>(16);

    private final String name;

    private final Long costType;

    private final Set<String> keycols;

    private final Set<String> lockedKeys = new HashSet<>(16);

    private final Set<String> lockFailedKeys = new HashSet<>(16);

    public RedisBatchLock(String name, Long costType, Set<String> keycols, String appNum) {
        this.name = name;
        this.costType = costType;
        this.keycols = keycols;
    }

    /** Key of the cost-type level lock, also used by the cost-type mutex. */
    public static String getLockKey(String name, Long costType) {
        return name + "@" + costType;
    }

    private String getLockKey(String keycol) {
        return getLockKey(name, costType) + "@" + keycol;
    }

    public void lock() {
        lockFailedKeys.clear();
        for (String keycol : keycols) {
            if (lockedKeys.contains(keycol)) {
                continue;
            }
            if (HELD_LOCKS.putIfAbsent(getLockKey(keycol), this) == null) {
                lockedKeys.add(keycol);
            } else {
                lockFailedKeys.add(keycol);
            }
        }
    }

    public Set<String> getLockFailedKeys() {
        return lockFailedKeys;
    }

    public void unlock() {
        for (String keycol : lockedKeys) {
            HELD_LOCKS.remove(getLockKey(keycol), this);
        }
        lockedKeys.clear();
    }

    public void unlock(Set<String> keys) {
        for (String keycol : keys) {
            HELD_LOCKS.remove(getLockKey(keycol));
            lockedKeys.remove(keycol);
        }
    }
}
