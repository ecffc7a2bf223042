/*
 * Looks up a service by exact, case-sensitive name and returns it as Object, so callers must cast.
 * RecallService is the only name it knows.
 */
package kd.ai.chatbi.servicehelper;

import kd.ai.chatbi.recallengine.service.RecallService;

/**
 * Hands out the chatbi services by name, one shared instance each.
 */
public class ServiceFactory {

    /**
     * Built once when the class initialises; every successful lookup returns this same object.
     */
    private static final RecallService RECALL_SERVICE = new RecallService();

    public static Object getService(String serviceName) {
        if ("RecallService".equals(serviceName)) {
            return RECALL_SERVICE;
        }
        // Any other name, null included, throws here instead of returning null.
        throw new IllegalArgumentException("No such service: " + serviceName);
    }
}
