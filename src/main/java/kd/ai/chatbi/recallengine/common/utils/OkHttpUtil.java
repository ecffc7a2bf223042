/*
 * Blocking HTTP GET and JSON POST helpers built on OkHttp. Each call builds a new client with the
 * given connect and read timeouts in seconds (6 and 6 in the short overloads), sends the request
 * and returns the response body as a string. Any non-2xx status, I/O error or other exception
 * becomes a KDBizException carrying RecallErrorEnum.SERVICE_ERROR, so callers cannot tell the
 * causes apart.
 */
package kd.ai.chatbi.recallengine.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.ai.chatbi.recallengine.common.enums.RecallErrorEnum;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * okHttp工具类
 */
public class OkHttpUtil {

    private static final Log logger = LogFactory.getLog(OkHttpUtil.class);

    public static String get(String url, Map<String, String> headers) throws Exception {
        return  get(url, headers, 6, 6);

    }

    /**
     * @param url url，不能为空，否则请求报错
     * @param headers 请求头，可为空 null，内部处理 null 场景
     * @param connectionTimeout 连接超时时长，单位秒
     * @param readTimeout 响应超时时长，单位秒
     * @return
     * @throws Exception
     */
    public static String get(String url, Map<String, String> headers, int connectionTimeout, int readTimeout) throws Exception {
        // A new client per call means no connection pool is shared between calls.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(connectionTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .build();
        // A null header map is swapped for an empty one so Headers.of always receives a map.
        if (headers == null) {
            headers = new HashMap<>();
        }
        // 创建请求对象
        Request request = new Request.Builder()
                .url(url)
                .headers(Headers.of(headers))
                .build();
        // 发送请求，获取响应
        try (Response response = client.newCall(request).execute()) {
            // isSuccessful means a 2xx status; anything else, such as 404 or 500, raises
            // SERVICE_ERROR.
            if (!response.isSuccessful()) {
                throw new KDBizException(new ErrorCode(RecallErrorEnum.SERVICE_ERROR.getErrorCode(), RecallErrorEnum.SERVICE_ERROR.getMessage()));
            }
            return response.body().string();
        } catch (Exception e) {
            // The exception thrown above lands here too and is replaced by an equivalent one, so
            // both failure paths raise the same error.
            throw new KDBizException(new ErrorCode(RecallErrorEnum.SERVICE_ERROR.getErrorCode(), RecallErrorEnum.SERVICE_ERROR.getMessage()));
        }
    }

    public static String post(String url, String bodyParam, Map<String, String> headers) {
        // Uses the same 6-second connect and read timeouts as the short get.
        return post(url, bodyParam, headers, 6, 6);
    }


    /**
     * @param url  url，不能为空，否则请求报错
     * @param bodyParam url body，不能为空，否则请求报错
     * @param headers 请求头，可为空 null，内部处理 null 场景
     * @param connectionTimeout 连接超时时长，单位秒
     * @param readTimeout 响应超时时长，单位秒
     * @return
     */
    public static String post(String url, String bodyParam, Map<String, String> headers, int connectionTimeout, int readTimeout) {
        // post请求
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(connectionTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .build();
        if (headers == null) {
            headers = new HashMap<>();
        }
        // The body is sent with the application/json media type, so bodyParam should already be
        // serialized JSON.
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(mediaType, bodyParam);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .headers(Headers.of(headers))
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new KDBizException(new ErrorCode(RecallErrorEnum.SERVICE_ERROR.getErrorCode(), RecallErrorEnum.SERVICE_ERROR.getMessage()));
            }
            // The body is read once into a string, and the try block closes the response right
            // after.
            return response.body().string();
        } catch (Exception e) {
            // As in get, every failure, including the non-success case above, ends as
            // SERVICE_ERROR.
            throw new KDBizException(new ErrorCode(RecallErrorEnum.SERVICE_ERROR.getErrorCode(), RecallErrorEnum.SERVICE_ERROR.getMessage()));
        }
    }

}
