// Stand-in for the Paper/Bukkit API (org.bukkit.util.VoxelShape): only the members the plug-in calls.
package org.bukkit.util;

import java.util.Collection;

public interface VoxelShape {
    /** The boxes of this shape, in block-local coordinates (0..1). */
    Collection<BoundingBox> getBoundingBoxes();

    boolean overlaps(BoundingBox other);
}
