/*
 * A getter-only model of systemConfig.json, so none of the code here fills its fields. In the
 * tests these entries answer questions without ever being written to the index: 今年 is found as a
 * keyword, and 上年 as an alias of 去年.
 */
package kd.ai.chatbi.recallengine.common.entity;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * systemConfig.json: built-in configs of one type, matched against every question. A config with
 * a pattern also matches the regular expression.
 */
public class SystemConfig {

    private String type;

    private List<Config> configs;

    public String getType() {
        return type;
    }

    public List<Config> getConfigs() {
        return configs;
    }

    public static class Config {

        private String keyword;

        private String alias;

        private String valueType;

        private String functionName;

        /**
         * A regular expression; text that matches it is reported under this config's keyword, as
         * 2023年 is reported under 年份 with matchType ALIAS in the tests.
         */
        private String pattern;

        private JSONObject extend;

        public String getKeyword() {
            return keyword;
        }

        public String getAlias() {
            return alias;
        }

        public String getValueType() {
            return valueType;
        }

        public String getFunctionName() {
            return functionName;
        }

        public String getPattern() {
            return pattern;
        }

        public JSONObject getExtend() {
            return extend;
        }
    }
}
