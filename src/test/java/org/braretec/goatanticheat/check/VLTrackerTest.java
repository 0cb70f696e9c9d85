package org.braretec.goatanticheat.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The decay rule the checks rest on: a player with no VL yet stays at 0, so a flag still takes the threshold. */
class VLTrackerTest {

    @Test
    void decayOfAFreshPlayerLeavesZeroSoTheThresholdIsReachedOnTime() {
        VLTracker vl = new VLTracker();
        UUID id = UUID.randomUUID();
        vl.decay(id, 5);
        vl.decayType(id, "A", 5);
        vl.addViolationForType(id, "A", 1, 0, 1, 1);
        vl.decayType(id, "A", 5);
        assertEquals(0.0, vl.get(id));
        assertEquals(0.0, vl.getType(id, "A"));
        for (int k = 1; k < 20; k++) vl.addViolation(id);
        assertFalse(vl.checkAndReset(id, 20));
        vl.addViolation(id);
        assertTrue(vl.checkAndReset(id, 20));
    }
}
