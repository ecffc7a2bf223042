/*
 * Sends embedding requests either to a dispatched business service or, when the system property
 * gpt.local.enable is true, straight to the AI gateway over HTTP with OpenApiClient. A private
 * enum holds the app, service and method names for each call kind and chooses the path on every
 * call. Its one constant, AICCService_Sync, is reached through invokeAICCService, which casts
 * whatever comes back to a map of strings.
 */
package kd.ai.chatbi.recallengine.servicehelper;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.chatbi.recallengine.common.utils.OpenApiClient;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkPublic;

/**
 * 定义ChatBi服务经过AI网关调用第三方模型接口profile类
 */
@SdkPublic
public class AIServiceProxy {

    private static final Log logger = LogFactory.getLog(AIServiceProxy.class);

    /**
     * Built once when the class loads, from openapi.properties, and shared by every call. Only the
     * local path uses it.
     */
    private static final OpenApiClient openApiClient = OpenApiClient.builder().configFile("openapi.properties").build();


    private enum AIServiceProxyEnum {

        // ----------------------------------
        // 同步调用AICCService接口
        // ----------------------------------

        /**
         * 同步调用-GPTasSync【用于Embedding调用】
         * indexMethod 必传
         * 参数要转换为 json字符串
         */
        AICCService_Sync("aicc", "AiccService", "syncService") {
            // The local path reads only params[1] (the model number) and params[2] (a JSON
            // string). The context map in params[0] is not sent.
            @Override
            protected Object invokeLocal(Object... params) {
                // indexMethod 对应AI网关的index_method ，表示模型编号
                String indexMethod = (String) params[1];
                String paramsStr = (String) params[2];

                Map<String, String> requestBody = new HashMap<>(16);
                requestBody.put("indexmethod", indexMethod);
                requestBody.put("text", paramsStr);
                // The body has two keys, indexmethod and text, and is serialized to JSON before it
                // is posted.
                JsonObject jsonObject = openApiClient.requestPost(
                        "/kapi/v2/kdtest/aicc/gptas_synccall",
                        SerializationUtils.toJsonString(requestBody)
                );

                Map<String, String> map = new HashMap<>(16);
                // Expects data.result to be a JSON object. If either level is missing,
                // getAsJsonObject returns null and the next call throws NullPointerException. A
                // nested object or array as a value makes getAsString throw.
                JsonObject data = jsonObject.getAsJsonObject("data").getAsJsonObject("result");
                for (String key : data.keySet()) {
                    map.put(key, data.get(key).getAsString());
                }
                return map;
            }
        };

        private final String appId;
        private final String methodName;
        private final String serviceName;

        // ======== 构造 ========
        AIServiceProxyEnum(String appId, String serviceName, String methodName) {
            this.serviceName = serviceName;
            this.appId = appId;
            this.methodName = methodName;
        }

        // ======== 辅助函数 ========
        private boolean isLocalMode() {
            // The property is read on every call, so changing it at runtime affects the next
            // invoke.
            return Boolean.parseBoolean(System.getProperty("gpt.local.enable", "false"));
        }

        /**
         * 本地请求
         */
        protected abstract Object invokeLocal(Object... params);

        /**
         * 线上走services
         */
        protected Object invokeService(Object... params) {
            // Passes the same params array, so the remote service receives (context,
            // serviceNumber, paramStr) in that order.
            return DispatchServiceHelper.invokeBizService("ai", appId, serviceName, methodName, params);
        }

        // ======== 统一入口 ========
        public Object invoke(Object... params) {
            if (isLocalMode()) {
                return invokeLocal(params);
            }
            return invokeService(params);
        }
    }

    /**
     * 请求 AI网关 gptasSync 接口
     *
     * @param context       上下文
     * @param serviceNumber embedding模型
     * @param paramStr      参数
     * @return map
     */
    public static Map<String, String> invokeAICCService(Map<String, String> context, String serviceNumber,
                                                        String paramStr) {
        // Unchecked cast. On the local path the value is the map built in invokeLocal; on the
        // remote path its type is whatever the business service returns.
        return (Map<String, String>) AIServiceProxyEnum.AICCService_Sync
                .invoke(context, serviceNumber, paramStr);
    }

}
