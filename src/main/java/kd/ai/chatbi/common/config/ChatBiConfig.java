/*
 * Reads chatbi settings straight from JVM system properties, either as plain text with a fallback
 * or parsed into a fastjson object.
 */
package kd.ai.chatbi.common.config;

import com.alibaba.fastjson.JSONObject;

import kd.bos.util.StringUtils;

/**
 * Chatbi settings, as set by whoever starts the program (system properties).
 */
public class ChatBiConfig {

    /**
     * Returns defaultValue only when the property is absent. A property that is set to an empty
     * string is returned as it is.
     */
    public static String getConfigValue(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    /**
     * A setting that holds a JSON object, such as embedding; null when it is not set.
     */
    public static JSONObject getChatBISysEnv(String key) {
        String value = System.getProperty(key);
        return StringUtils.isEmpty(value) ? null : JSONObject.parseObject(value);
    }
}
