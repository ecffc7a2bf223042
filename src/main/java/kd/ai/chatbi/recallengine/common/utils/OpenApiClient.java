/*
 * Sends JSON POST requests to a configured host and adds an access token to each one. The token is
 * cached through AccessTokenManager under the credential map and is fetched from a token endpoint
 * when the cache has none. The nested Builder first loads settings from a classpath properties
 * file, then lets setters override them, and build() turns the result into one OkHttpClient with
 * set timeouts and a connection pool. requestPost joins the URL, gets the token, runs the call and
 * passes the response to handleResponse. That method throws OpenApiException on a bad status or a
 * nonzero errorCode, while an I/O failure comes back as an error JSON object.
 */
package kd.ai.chatbi.recallengine.common.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kd.bos.openapi.common.exception.OpenApiException;

import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OpenApiClient {
    // 静态常量
    private static final Gson GSON = new Gson();
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json");
    private static final String DEFAULT_CONFIG_FILE = "openapi.properties";

    /**
     * Defaults are kept as strings because they are the fallback values for
     * Properties.getProperty, and loadProperties then parses them as numbers.
     */
    private static final String DEFAULT_READ_TIMEOUT = "200000";              // 默认读取超时时间(200秒)
    private static final String DEFAULT_CONNECT_TIMEOUT = "20000";            // 默认连接超时时间(20秒)  
    private static final String DEFAULT_MAX_IDLE_CONNECTIONS = "20";          // 默认最大连接池空闲连接数
    private static final String DEFAULT_KEEP_ALIVE_DURATION = "600000";       // 默认连接池空闲时间(10分钟)
    private static final String DEFAULT_LANGUAGE = "zh_CN";                   // 默认语言

    // 配置参数
    private final long readTimeout;           // 读取超时时间(毫秒)
    private final long connectTimeout;        // 连接超时时间(毫秒)
    private final int maxIdleConnections;     // 最大连接池空闲连接数
    private final long keepAliveDuration;     // 连接池空闲时间(毫秒)
    /**
     * Credential map that makes up the token request body and is passed to AccessTokenManager when
     * reading and storing the token; it is the same map object the builder held, not a copy.
     */
    private final Map<String, Object> data;   // 数据Map
    private final String host;                // 主机地址
    private final String tokenPath;           // Token请求地址
    private final OkHttpClient httpClient;    // HTTP客户端实例

    private OpenApiClient(Builder builder) {
        this.readTimeout = builder.readTimeout;
        this.connectTimeout = builder.connectTimeout;
        this.maxIdleConnections = builder.maxIdleConnections;
        this.keepAliveDuration = builder.keepAliveDuration;
        this.data = builder.data;
        this.host = builder.host;
        this.tokenPath = builder.tokenPath;
        // One client per instance; with the defaults the pool keeps up to 20 idle connections,
        // each for 600000 ms, which is 10 minutes.
        this.httpClient = new OkHttpClient.Builder()
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .connectionPool(new ConnectionPool(maxIdleConnections, keepAliveDuration, TimeUnit.MILLISECONDS))
                .build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The message is sent as raw JSON text. The token is fetched while the request is being built,
     * before the try block, so a token failure throws and no API call is made.
     */
    public JsonObject requestPost(String path, String message) {
        RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, message);
        Request request = new Request.Builder()
                .url(url(host, path))
                .post(requestBody)
                .header("access_token", getAccessToken())
                .header("Content-Type", "application/json")
                .build();

        // try-with-resources closes the response, which hands its connection back to the pool.
        try (Response response = httpClient.newCall(request).execute()) {
            return handleResponse(response);
        } catch (IOException e) {
            return handleIOException(e);
        }
    }

    private String url(String host, String path) {
        // 拼接URL
        if (!host.endsWith("/")) {
            host += "/";
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return host + path;
    }

    private JsonObject handleResponse(Response response) throws IOException {
        // Any status other than 200 throws, including other 2xx codes; the exception carries the
        // HTTP status text and the code as a string.
        if (response.code() != 200) {
            throw new OpenApiException(response.message(), String.valueOf(response.code()));
        }
        JsonObject responseJson = GSON.fromJson(response.body().string(), JsonObject.class);
        // A missing errorCode or the value "0" counts as success; any other value throws
        // OpenApiException with the body's message, which may be null.
        String errorCode = Optional.ofNullable(responseJson.get("errorCode")).map(JsonElement::getAsString).orElse(null);
        if (errorCode != null && !errorCode.equals("0")) {
            String message = Optional.ofNullable(responseJson.get("message")).map(JsonElement::getAsString).orElse(null);
            throw new OpenApiException(message, errorCode);
        }
        return responseJson;
    }

    /**
     * The "IO_EXCEPTION" code marks a local I/O failure, so callers of requestPost must check
     * errorCode rather than rely on an exception.
     */
    private JsonObject handleIOException(IOException e) {
        JsonObject errorJson = new JsonObject();
        errorJson.addProperty("errorCode", "IO_EXCEPTION");
        errorJson.addProperty("message", e.getMessage());
        return errorJson;
    }

    /**
     * Double-checked fetch: the first read takes no lock. Locking on the class object makes all
     * instances take turns on token fetches, and the second read inside the lock picks up a token
     * that another thread may have just stored.
     */
    private String getAccessToken() {
        String accessToken = AccessTokenManager.getAccessToken(data);
        if (accessToken != null) {
            return accessToken;
        }
        synchronized (OpenApiClient.class) {
            accessToken = AccessTokenManager.getAccessToken(data);
            if (accessToken != null) {
                return accessToken;
            }
            // Step 1: Prepare the request data
            Map<String, Object> requestData = new HashMap<>(data);
            requestData.put("nonce", UUID.randomUUID().toString());

            LocalDateTime now = LocalDateTime.now();
            // The timestamp is local time with second precision and no zone.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            String timestamp = now.format(formatter);
            requestData.put("timestamp", timestamp);

            RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, GSON.toJson(requestData));

            Request request = new Request.Builder()
                    .url(tokenPath)
                    .post(requestBody)
                    .header("Content-Type", "application/json")
                    .build();
            // 3. 获取accesstoken
            try (Response response = httpClient.newCall(request).execute()) {
                // Whether the fetch succeeded is judged only by errorCode in the body; the HTTP
                // status is not read here.
                JsonObject responseJson = GSON.fromJson(response.body().string(), JsonObject.class);
                String errorCode = Optional.ofNullable(responseJson.get("errorCode")).map(JsonElement::getAsString).orElse(null);
                if (errorCode != null && !errorCode.equals("0")) {
                    String message = Optional.ofNullable(responseJson.get("message")).map(JsonElement::getAsString).orElse(null);
                    // Unlike handleResponse, the code and the message are joined into a single
                    // exception message.
                    throw new OpenApiException(errorCode + ": " + message);
                }
                JsonObject resultData = responseJson.getAsJsonObject("data");
                long expiredTime = resultData.get("expires_in").getAsLong();

                // 更新token
                accessToken = resultData.get("access_token").getAsString();
                // Expiry is stored as absolute epoch milliseconds: if expires_in is 7200, the
                // token is cached as expiring 7200 ms from now.
                AccessTokenManager.setAccessToken(data, accessToken, System.currentTimeMillis() + Math.abs(expiredTime));
                return accessToken;
            } catch (IOException e) {
                // An I/O failure here is thrown, not turned into the error JSON, because
                // getAccessToken runs outside requestPost's try block.
                throw new OpenApiException("Failed to get access token from " + tokenPath, e);
            }
        }
    }

    /**
     * The constructor loads the properties file at once, so the fields start out filled from the
     * file or from the defaults.
     */
    public static class Builder {
        private String configFile = DEFAULT_CONFIG_FILE;
        private long readTimeout;
        private long connectTimeout;
        private int maxIdleConnections;
        private long keepAliveDuration;
        private String host;
        private String tokenPath;
        private Map<String, Object> data;

        public Builder() {
            loadProperties();
        }

        /**
         * Reloading overwrites every field, including host, tokenPath and data, so configFile must
         * be called before any other setter or those values are lost.
         */
        public Builder configFile(String configFile) {
            this.configFile = configFile;
            loadProperties(); // 加载配置文件
            return this;
        }

        public Builder readTimeout(long readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public Builder connectTimeout(long connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder maxIdleConnections(int maxIdleConnections) {
            this.maxIdleConnections = maxIdleConnections;
            return this;
        }

        public Builder keepAliveDuration(long keepAliveDuration) {
            this.keepAliveDuration = keepAliveDuration;
            return this;
        }

        public Builder host(String host) {
            this.host = host;
            this.tokenPath = host + "/kapi/oauth2/getToken";
            return this;
        }

        /**
         * Replaces the whole credential map, so the loaded entries, including the language
         * default, no longer apply.
         */
        public Builder data(Map<String, Object> data) {
            this.data = data;
            return this;
        }

        public OpenApiClient build() {
            return new OpenApiClient(this);
        }

        /**
         * 从配置文件中加载参数
         */
        private void loadProperties() {
            Properties props = new Properties();
            // The file is read from the classpath; a file that is not there loads nothing, so the
            // defaults and setters apply. An IOException is rethrown unchecked.
            try (InputStream inputStream = OpenApiClient.class.getClassLoader().getResourceAsStream(configFile)) {
                if (inputStream != null) {
                    props.load(inputStream);
                }
            } catch (IOException e) {
                throw new RuntimeException("Failed to load config file: " + configFile, e);
            }

            // A missing key falls back to its default; a value that is not a number throws
            // NumberFormatException out of the Builder constructor or configFile.
            this.readTimeout = Long.parseLong(props.getProperty("openapi.readTimeout", DEFAULT_READ_TIMEOUT));
            this.connectTimeout = Long.parseLong(props.getProperty("openapi.connectTimeout", DEFAULT_CONNECT_TIMEOUT));
            this.maxIdleConnections = Integer.parseInt(props.getProperty("openapi.maxIdleConnections", DEFAULT_MAX_IDLE_CONNECTIONS));
            this.keepAliveDuration = Long.parseLong(props.getProperty("openapi.keepAliveDuration", DEFAULT_KEEP_ALIVE_DURATION));
            // With no openapi.host, host stays null until host(...) is called, and that call also
            // rebuilds tokenPath.
            this.host = props.getProperty("openapi.host");
            this.tokenPath = host + "/kapi/oauth2/getToken";

            // A new map on every load; credential keys that are missing are stored with null
            // values.
            this.data = new HashMap<>();
            data.put("username", props.getProperty("openapi.data.username"));
            data.put("client_id", props.getProperty("openapi.data.clientId"));
            data.put("client_secret", props.getProperty("openapi.data.clientSecret"));
            data.put("accountId", props.getProperty("openapi.data.accountId"));
            data.put("language", props.getProperty("openapi.data.language", DEFAULT_LANGUAGE));
        }

    }

    public long getReadTimeout() {
        return readTimeout;
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public int getMaxIdleConnections() {
        return maxIdleConnections;
    }

    public long getKeepAliveDuration() {
        return keepAliveDuration;
    }

    /**
     * Returns the live map the token requests are built from, so changing it changes what later
     * token fetches send.
     */
    public Map<String, Object> getData() {
        return data;
    }

    public String getTokenPath() {
        return tokenPath;
    }
}
