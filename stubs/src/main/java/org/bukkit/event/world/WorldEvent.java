// Stand-in for the Paper/Bukkit API (org.bukkit.event.world.WorldEvent): base of the world events.
package org.bukkit.event.world;

import org.bukkit.event.Event;

public abstract class WorldEvent extends Event {
}
