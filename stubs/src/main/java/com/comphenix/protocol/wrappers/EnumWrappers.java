// Stand-in for the ProtocolLib API (com.comphenix.protocol.wrappers.EnumWrappers): the enums the packet wrappers carry.
package com.comphenix.protocol.wrappers;

public final class EnumWrappers {

    private EnumWrappers() {}
    public enum EntityUseAction { INTERACT, ATTACK, INTERACT_AT }

    public enum Hand { MAIN_HAND }

    public enum Direction { DOWN, UP, NORTH, SOUTH, WEST, EAST }
}
