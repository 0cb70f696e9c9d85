// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.packettype.PacketType): play-state client packet kinds.
package com.github.retrooper.packetevents.protocol.packettype;

public final class PacketType {
    public static final class Play {
        /**
         * Only these client kinds exist here; the real enum lists every play-state client packet.
         */
        public enum Client implements PacketTypeCommon {
            PONG, CHAT_MESSAGE, PLUGIN_MESSAGE, CLICK_WINDOW, CLOSE_WINDOW, INTERACT_ENTITY, PLAYER_FLYING,
            PLAYER_POSITION, PLAYER_POSITION_AND_ROTATION, PLAYER_ROTATION, ENTITY_ACTION, PLAYER_DIGGING,
            PLAYER_BLOCK_PLACEMENT, USE_ITEM, ANIMATION, HELD_ITEM_CHANGE;
        }
    }
}
