/*
 * Sends rotation packets through ProtocolLib that turn a player's view relative to their current
 * server-side yaw. forceYawOffset builds a single packet from the current location plus an offset.
 * forceRandomDeviation schedules three such calls on the player's entity scheduler at 0, 2 and 4
 * ticks, each with its own random magnitude and sign.
 */
package org.braretec.goatanticheat.detection;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;

import java.util.Random;

import org.bukkit.entity.Player;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.scheduler.GoatSchedulerProvider;

/*
 * Turns a player's view by sending rotation packets, either once or as a
 * short burst of random large yaw offsets.
 *
 * Uses PacketType.Play.Server.PLAYER_ROTATION, which requires MC 1.21.2+;
 * on older versions creating the packet fails and only a warning is logged.
 */
public class PlayerRotationForcer {

    /**
     * One shared generator serves every burst.
     */
    private static final Random RANDOM = new Random();

    public static void forceYawOffset(Player player, float degrees) {
        try {
            ProtocolManager manager = GoatAntiCheat.getInstance().getProtocolManager();
            // With no protocol manager nothing is sent and nothing is logged.
            if (manager == null) return;

            // The yaw is not wrapped into a range: a yaw of 170 plus an offset of 160 is sent as
            // 330.
            float newYaw = player.getLocation().getYaw() + degrees;
            PacketContainer packet = manager.createPacket(PacketType.Play.Server.PLAYER_ROTATION);
            // Float field 0 is the yaw and field 1 the pitch; the pitch is sent unchanged.
            packet.getFloat()
                  .write(0, newYaw)
                  .write(1, player.getLocation().getPitch());

            manager.sendServerPacket(player, packet);
        } catch (Exception e) {
            GoatAntiCheat.getInstance().getLogger().warning(
                "[GoatAC] PlayerRotationForcer failed for " + player.getName() + ": " + e +
                " - PLAYER_ROTATION packet requires MC 1.21.2+; on older versions this is expected to fail.");
        }
    }

    public static void forceRandomDeviation(Player player) {
        for (int i = 0; i < 3; i++) {
            // Delays of 0, 2 and 4 ticks for i = 0, 1, 2.
            final long delayTicks = i * 2L;
            GoatSchedulerProvider.get().runEntityTask(GoatAntiCheat.getInstance(), player, () -> {
                // nextFloat lies in [0, 1), so the magnitude lies in [150, 180) degrees.
                float magnitude = 150.0f + RANDOM.nextFloat() * 30.0f;
                float signedDegrees = RANDOM.nextBoolean() ? magnitude : -magnitude;
                forceYawOffset(player, signedDegrees);
            }, null, delayTicks);
        }
    }
}
