package org.braretec.goatanticheat.check.combat.velocity;

import java.util.UUID;

import org.bukkit.Location;

/** A recorded velocity impulse awaiting analysis. */
public record Pending(double impulseY, double impulseXZ, double impulseDirX, double impulseDirZ, Location start,
                      long deadlineNs, long atMs, UUID damagerId, boolean startOnGround) {}
