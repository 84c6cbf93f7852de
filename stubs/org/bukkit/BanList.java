/* Stand-in for the Paper server API: a ban list; a null expiry is a permanent ban. */
package org.bukkit;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

public final class BanList<T> {
    private final Map<T, Instant> expiries = new HashMap<>();

    public synchronized void add(T target, Instant expires) {
        expiries.put(target, expires);
    }

    public synchronized boolean isBanned(T target) {
        Instant expires = expiries.get(target);
        return expiries.containsKey(target) && (expires == null || expires.isAfter(Instant.now()));
    }

    public synchronized Instant getExpiration(T target) {
        return expiries.get(target);
    }

    public synchronized void pardon(T target) {
        expiries.remove(target);
    }
}
