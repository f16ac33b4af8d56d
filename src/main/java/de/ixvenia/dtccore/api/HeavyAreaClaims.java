/*
 * Claims for one heavy area impact, bound to the creating thread: the area can be claimed once,
 * and after that each target UUID once. Any use from another thread closes it for good.
 */
package de.ixvenia.dtccore.api;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

final class HeavyAreaClaims {
    private final Thread thread = Thread.currentThread();
    private final Set<UUID> targets = new HashSet<>();
    private volatile boolean open = true;
    private boolean areaClaimed;

    boolean current() {
        // Access from another thread closes the claims for good.
        if (Thread.currentThread() != thread) {
            open = false;
            return false;
        }
        return open;
    }

    boolean claimArea() {
        if (!current() || areaClaimed) return false;
        areaClaimed = true;
        return true;
    }

    boolean claimTarget(UUID id) {
        // Null or already claimed ids, or any id before the area claim, return false.
        return current() && areaClaimed && id != null && targets.add(id);
    }

    void close() {
        open = false;
    }
}
