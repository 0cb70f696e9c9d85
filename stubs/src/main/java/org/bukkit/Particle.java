// Stand-in for the Paper/Bukkit API (org.bukkit.Particle): only the members the plug-in calls.
package org.bukkit;

public enum Particle {
    DUST(Particle.DustOptions.class), END_ROD, EXPLOSION, EXPLOSION_EMITTER, FLAME, FLASH(Color.class), LARGE_SMOKE,
    SMOKE, CRIT, HEART, CLOUD, PORTAL, WITCH, ENCHANTED_HIT, TOTEM_OF_UNDYING;

    private final Class<?> dataType;

    Particle() { this(Void.class); }
    Particle(Class<?> dataType) { this.dataType = dataType; }

    /** Type of the extra data the particle takes ({@code Void} when none). */
    public Class<?> getDataType() { return dataType; }

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            if (color == null) throw new IllegalArgumentException("color");
            this.color = color;
            this.size = size;
        }

        public Color getColor() { return color; }
        public float getSize() { return size; }
    }
}
