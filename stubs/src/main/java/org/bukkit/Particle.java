// Stand-in for the Paper/Bukkit API (org.bukkit.Particle): only the members the plug-in calls.
package org.bukkit;

public enum Particle {
    DUST(Particle.DustOptions.class), END_ROD, EXPLOSION, EXPLOSION_EMITTER, FLAME, FLASH(Color.class), LARGE_SMOKE;

    private final Class<?> dataType;

    Particle() { this(Void.class); }
    Particle(Class<?> dataType) { this.dataType = dataType; }

    /**
     * Bukkit's DustOptions also has getColor and getSize; this one stores its colour and size
     * without exposing them.
     */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            if (color == null) throw new IllegalArgumentException("color");
            this.color = color;
            this.size = size;
        }
    }
}
