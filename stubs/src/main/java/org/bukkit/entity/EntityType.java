// Stand-in for the Paper/Bukkit API (org.bukkit.entity.EntityType): only the members the plug-in calls.
package org.bukkit.entity;

public enum EntityType {
    PLAYER(Player.class), ITEM(Item.class), EXPERIENCE_ORB(null), ZOMBIE(Zombie.class), SKELETON(Monster.class),
    CREEPER(Monster.class), SPIDER(Monster.class), ENDERMAN(Monster.class), SHULKER(Shulker.class),
    VILLAGER(Mob.class), COW(Mob.class), PIG(Mob.class), ARMOR_STAND(ArmorStand.class),
    MANNEQUIN(Mannequin.class), END_CRYSTAL(EnderCrystal.class), ARROW(Projectile.class),
    TRIDENT(Projectile.class), SNOWBALL(Projectile.class), ENDER_PEARL(EnderPearl.class),
    WIND_CHARGE(WindCharge.class), FIREWORK_ROCKET(Projectile.class), FALLING_BLOCK(FallingBlock.class),
    LIGHTNING_BOLT(LightningStrike.class), OAK_BOAT(Boat.class), MINECART(Vehicle.class), UNKNOWN(null);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) { this.entityClass = entityClass; }

    /** The interface entities of this type implement, or null. */
    public Class<? extends Entity> getEntityClass() { return entityClass; }
}
