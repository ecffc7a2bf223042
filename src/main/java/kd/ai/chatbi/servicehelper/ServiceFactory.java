package kd.ai.chatbi.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.ai.chatbi.recallengine.service.RecallService;

/**
 * Hands out the chatbi services by name, one shared instance each.
 */
public class ServiceFactory {

    private static final Map<String, Supplier<Object>> CREATORS = Map.of("RecallService", RecallService::new);

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    public static Object getService(String serviceName) {
        Supplier<Object> creator = CREATORS.get(serviceName);
        if (null == creator) {
            throw new IllegalArgumentException("No such service: " + serviceName);
        }
        return SERVICES.computeIfAbsent(serviceName, k -> creator.get());
    }
}
