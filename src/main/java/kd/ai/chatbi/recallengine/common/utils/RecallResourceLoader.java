/*
 * Reads systemConfig.json from the classpath into a SystemConfig with Jackson, once, and keeps the
 * result in a static field that later calls return.
 */
package kd.ai.chatbi.recallengine.common.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;

import kd.ai.chatbi.recallengine.common.entity.SystemConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class RecallResourceLoader {

    private static Log log = LogFactory.getLog(RecallResourceLoader.class);

    private static final String SYSTEM_CONFIG_RESOURCE_PATH = "systemConfig.json";

    private static SystemConfig systemConfig;

    public static SystemConfig loadSystemConfig() {
        // Only a successful parse is cached; a missing file or a failed parse returns null, so the
        // next call tries again.
        if (null != systemConfig) {
            return systemConfig;
        }
        try (InputStream inputStream = RecallResourceLoader.class.getClassLoader()
                .getResourceAsStream(SYSTEM_CONFIG_RESOURCE_PATH)) {

            if (inputStream == null) {
                log.error("找不到资源文件: {}", SYSTEM_CONFIG_RESOURCE_PATH);
                return null;
            }

            ObjectMapper objectMapper = new ObjectMapper();
            systemConfig = objectMapper.readValue(inputStream, SystemConfig.class);
            return systemConfig;
        } catch (Exception e) {
            log.error("资源加载失败: {}", SYSTEM_CONFIG_RESOURCE_PATH, e);
        }
        // Reached only after an exception; readValue failed before its result was assigned, so
        // this returns whatever was cached before, null on a first failure.
        return systemConfig;
    }
}
