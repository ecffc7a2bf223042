// Stand-in for the host platform's service dispatcher: the AI cloud's AiccService.syncService is
// answered by the embedding stand-in; no other service is served.
package kd.bos.servicehelper;

import host.EmbeddingStandIn;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if ("ai".equals(cloudId) && "aicc".equals(appId) && "AiccService".equals(serviceName) && "syncService".equals(methodName)) {
            return EmbeddingStandIn.syncService((String) params[1], (String) params[2]);
        }
        throw new IllegalArgumentException(String.format("No service %s.%s.%s.%s", cloudId, appId, serviceName, methodName));
    }
}
