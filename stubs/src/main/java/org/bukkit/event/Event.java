// Stand-in for the Paper/Bukkit API (org.bukkit.event.Event): only the members the plug-in and the stand-in server use.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;
    private String name;

    public Event() { this(false); }

    public Event(boolean isAsync) { this.async = isAsync; }

    public String getEventName() {
        if (name == null) name = getClass().getSimpleName();
        return name;
    }

    public abstract HandlerList getHandlers();

    /** Result of a usage check, as in Bukkit (PlayerInteractEvent). */
    public enum Result { DENY, DEFAULT, ALLOW }
}
