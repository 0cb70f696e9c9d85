// Stand-in for the Paper/Bukkit API (org.bukkit.configuration.InvalidConfigurationException).
package org.bukkit.configuration;

/**
 * Lacks Bukkit's no-argument and message-with-cause constructors.
 */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String msg) { super(msg); }

    public InvalidConfigurationException(Throwable cause) { super(cause); }
}
