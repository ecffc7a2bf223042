/*
 * Process-wide cache of access tokens keyed by the string form of a request data map. Each entry
 * stores an absolute expiry time in epoch milliseconds, which is compared with
 * System.currentTimeMillis on read.
 */
package kd.ai.chatbi.recallengine.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches access tokens keyed by the request data
 */
class AccessTokenManager {

    private static class TokenInfo {
        String accessToken;
        long expiredTime;
    }

    private static Map<String, TokenInfo> tokenInfoMap = new ConcurrentHashMap<>();

    /**
     * The key is data.toString(), so two maps hit the same entry only if they print identically;
     * equal maps with a different entry order get separate entries.
     */
    private static String genMapKey(Map<String, Object> data) {
        return data.toString();
    }

    static String getAccessToken(Map<String, Object> data) {
        String key = genMapKey(data);

        TokenInfo tokenInfo = tokenInfoMap.get(key);
        // An expired entry is not removed, only reported as null; it stays until overwritten or
        // cleared.
        if (tokenInfo != null && tokenInfo.expiredTime > System.currentTimeMillis()) {
            return tokenInfo.accessToken;
        } else {
            return null;
        }

    }

    /**
     * expiredTime is an absolute timestamp, not a duration: a token valid for one hour needs
     * System.currentTimeMillis() + 3600000.
     */
    static void setAccessToken(Map<String, Object> data, String accessToken, long expiredTime) {
        String key = genMapKey(data);
        TokenInfo tokenInfo = new TokenInfo();
        tokenInfo.accessToken = accessToken;
        tokenInfo.expiredTime = expiredTime;

        tokenInfoMap.put(key, tokenInfo);
    }

    static void clearAccessToken(Map<String, Object> data) {
        String key = genMapKey(data);
        tokenInfoMap.remove(key);
    }

}
