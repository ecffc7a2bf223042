/*
 * Ignores the tenant and returns the system property of that name, or null when it is unset.
 */
package kd.ai.chatbi.utils;

/**
 * Tenant properties. Every tenant of this process reads the system properties.
 */
public class SystemPropertyUtils {

    public static String getPropertyByTenant(String key) {
        return System.getProperty(key);
    }
}
