// Stand-in for the ProtocolLib API (com.comphenix.protocol.events.ListenerPriority): listeners run from LOWEST to MONITOR.
package com.comphenix.protocol.events;

public enum ListenerPriority {
    LOW, NORMAL
}
