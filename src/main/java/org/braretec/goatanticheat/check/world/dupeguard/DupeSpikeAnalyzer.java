package org.braretec.goatanticheat.check.world.dupeguard;

/**
 * Watched-item delta analysis for the dupe check — the unexplained gain is the
 * raw inventory change, minus what the container gave up, minus what was
 * picked up mid-session.
 */
public final class DupeSpikeAnalyzer {

    private DupeSpikeAnalyzer() {}

    /**
     * @param session {@code [invCountAtOpen, containerCountAtOpen, pickedUpDuringSession]}
     * @param invNow watched items in the player inventory now
     * @param topNow watched items in the container now
     * @return the unexplained gain (positive = items materialised)
     */
    public static int unexplainedGain(int[] session, int invNow, int topNow) {
        int gain = invNow - session[0];
        // Only container losses offset the gain. A container that grew counts as 0. For example,
        // inventory 5→12, container 10→6 and pickup 1 give 7 - 4 - 1 = 2.
        int fromContainer = Math.max(0, session[1] - topNow);
        return gain - fromContainer - session[2];
    }
}
