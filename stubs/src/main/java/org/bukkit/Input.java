// Stand-in for the Paper/Bukkit API (org.bukkit.Input): only the members the plug-in calls.
package org.bukkit;

public interface Input {
    boolean isForward();
    boolean isBackward();
    boolean isLeft();
    boolean isRight();
    boolean isJump();
    boolean isSneak();
    boolean isSprint();
}
