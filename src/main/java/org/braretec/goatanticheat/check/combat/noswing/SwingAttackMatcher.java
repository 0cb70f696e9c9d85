package org.braretec.goatanticheat.check.combat.noswing;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure matching of client swing-packet times against the attack times they
 * should accompany.
 *
 * <p>Each attack may be matched with at most one swing, and each swing with
 * at most one attack. Both lists are walked in order and paired greedily.
 */
public final class SwingAttackMatcher {

    private SwingAttackMatcher() {}

    /**
     * Result of matching one player's settled attacks against their swings.
     * {@code perAttackMatched} is parallel to {@code settledAttacks};
     * {@code consumedSwings} lists the swings credited to an attack.
     */
    public record Result(List<Boolean> perAttackMatched, List<Long> consumedSwings) {}

    /**
     * Greedy two-pointer match: a swing matches an attack when it lies at most
     * {@code beforeWindow} before or {@code afterWindow} after it. Unmatched
     * swings earlier than the current attack are skipped as strays; otherwise
     * the attack is left unmatched.
     */
    public static Result match(List<Long> settledAttacks,
                               List<Long> swings,
                               long beforeWindow,
                               long afterWindow) {
        List<Long> consumed = new ArrayList<>();
        List<Boolean> perAttack = new ArrayList<>();
        for (int i = 0; i < settledAttacks.size(); i++) perAttack.add(Boolean.FALSE);

        int attackIdx = 0;
        int swingIdx = 0;
        while (attackIdx < settledAttacks.size() && swingIdx < swings.size()) {
            long attackTime = settledAttacks.get(attackIdx);
            long swingTime = swings.get(swingIdx);
            // Swing before (or at) the attack uses beforeWindow, after it afterWindow.
            long diff = swingTime - attackTime;
            boolean matched;
            if (diff <= 0) {
                matched = (-diff) <= beforeWindow;
            } else {
                matched = diff <= afterWindow;
            }
            if (matched) {
                perAttack.set(attackIdx, Boolean.TRUE);
                consumed.add(swingTime);
                attackIdx++;
                swingIdx++;
            } else if (swingTime < attackTime) {
                swingIdx++;
            } else {
                attackIdx++;
            }
        }
        return new Result(perAttack, consumed);
    }
}
