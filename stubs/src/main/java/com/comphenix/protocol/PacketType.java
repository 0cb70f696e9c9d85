// Stand-in for the ProtocolLib API (com.comphenix.protocol.PacketType): packet kinds as public static fields, compared by identity.
package com.comphenix.protocol;

/**
 * Unlike ProtocolLib's PacketType, this stub carries no protocol or packet id and does not
 * override equals, so each constant equals only itself.
 */
public class PacketType {
    private final String name;
    private final Sender sender;

    protected PacketType(String name, Sender sender) {
        this.name = name;
        this.sender = sender;
    }

    public boolean isClient() { return sender == Sender.CLIENT; }

    @Override
    public String toString() { return "PLAY " + sender + " " + name; }

    public enum Sender { CLIENT, SERVER }

    public static class Play {
        public static class Client {
            public static final PacketType FLYING = new PacketType("FLYING", Sender.CLIENT);
            public static final PacketType GROUND = new PacketType("GROUND", Sender.CLIENT);
            public static final PacketType POSITION = new PacketType("POSITION", Sender.CLIENT);
            public static final PacketType POSITION_LOOK = new PacketType("POSITION_LOOK", Sender.CLIENT);
            public static final PacketType LOOK = new PacketType("LOOK", Sender.CLIENT);
            public static final PacketType USE_ENTITY = new PacketType("USE_ENTITY", Sender.CLIENT);
            public static final PacketType USE_ITEM_ON = new PacketType("USE_ITEM_ON", Sender.CLIENT);
            public static final PacketType USE_ITEM = new PacketType("USE_ITEM", Sender.CLIENT);
            public static final PacketType ARM_ANIMATION = new PacketType("ARM_ANIMATION", Sender.CLIENT);
            public static final PacketType PONG = new PacketType("PONG", Sender.CLIENT);
            public static final PacketType WINDOW_CLICK = new PacketType("WINDOW_CLICK", Sender.CLIENT);
            public static final PacketType BLOCK_DIG = new PacketType("BLOCK_DIG", Sender.CLIENT);
            public static final PacketType ENTITY_ACTION = new PacketType("ENTITY_ACTION", Sender.CLIENT);
            public static final PacketType CHAT = new PacketType("CHAT", Sender.CLIENT);
            public static final PacketType CUSTOM_PAYLOAD = new PacketType("CUSTOM_PAYLOAD", Sender.CLIENT);
        }

        public static class Server {
            public static final PacketType PING = new PacketType("PING", Sender.SERVER);
            public static final PacketType BLOCK_CHANGE = new PacketType("BLOCK_CHANGE", Sender.SERVER);
            public static final PacketType PLAYER_ROTATION = new PacketType("PLAYER_ROTATION", Sender.SERVER);
        }
    }
}
