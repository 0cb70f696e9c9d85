// Stand-in for the ProtocolLib API (com.comphenix.protocol.wrappers.WrappedEnumEntityUseAction): what a USE_ENTITY packet did.
package com.comphenix.protocol.wrappers;

import org.bukkit.util.Vector;

public class WrappedEnumEntityUseAction {
    private final EnumWrappers.EntityUseAction action;
    private final EnumWrappers.Hand hand;
    private final Vector position;

    private WrappedEnumEntityUseAction(EnumWrappers.EntityUseAction action, EnumWrappers.Hand hand, Vector position) {
        this.action = action;
        this.hand = hand;
        this.position = position;
    }

    public static WrappedEnumEntityUseAction attack() { return new WrappedEnumEntityUseAction(EnumWrappers.EntityUseAction.ATTACK, null, null); }

    public static WrappedEnumEntityUseAction interact(EnumWrappers.Hand hand) {
        return new WrappedEnumEntityUseAction(EnumWrappers.EntityUseAction.INTERACT, hand, null);
    }

    public static WrappedEnumEntityUseAction interactAt(EnumWrappers.Hand hand, Vector value) {
        return new WrappedEnumEntityUseAction(EnumWrappers.EntityUseAction.INTERACT_AT, hand, value);
    }

    /**
     * Only the action can be read; ProtocolLib's class also offers getHand and getPosition.
     */
    public EnumWrappers.EntityUseAction getAction() { return action; }
}
