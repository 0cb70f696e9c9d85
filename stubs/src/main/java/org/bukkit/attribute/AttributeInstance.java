// Stand-in for the Paper/Bukkit API (org.bukkit.attribute.AttributeInstance): only the members the plug-in calls.
package org.bukkit.attribute;

public interface AttributeInstance {
    void setBaseValue(double value);
    /** Base value with every modifier applied. */
    double getValue();
}
