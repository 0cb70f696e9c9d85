package org.braretec.goatanticheat.check.combat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.Zombie;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;

class ReachTest {

    @Test
    void hitsFromFourAndAHalfBlocksAreFlagged() {
        try (Fight f = new Fight()) {
            PlayerImpl p = f.fighter("Reach");
            Zombie z = f.zombie(0.5, 64, 5.5);
            for (int i = 0; i < 24; i++) {
                p.client().attack(z);
                f.ticks(1);
            }
            assertTrue(f.alerted(p, "Reach", "Type A"), String.join("\n", f.about(p)));
        }
    }
}
