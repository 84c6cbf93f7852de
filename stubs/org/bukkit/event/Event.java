/*
 * Stand-in for the Paper server API: the base of all events; only Cancellable events are ever
 * cancelled.
 */
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
