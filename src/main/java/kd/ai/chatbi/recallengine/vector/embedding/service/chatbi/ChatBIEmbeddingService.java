/*
 * Sends texts to an embedding endpoint whose URL, model name and credentials come from a
 * configuration object returned by RecallService, then reads the reply in the data[].embedding
 * layout. embeds builds a body of input, model and float encoding, then attaches credentials in
 * one of three ways chosen by auth_type. It posts the body, logs the elapsed time and passes the
 * reply to parseResponse. The vector dimension is taken from the constructor rather than fixed.
 */
package kd.ai.chatbi.recallengine.vector.embedding.service.chatbi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.recallengine.common.enums.RecallErrorEnum;
import kd.ai.chatbi.recallengine.common.utils.OkHttpUtil;
import kd.ai.chatbi.recallengine.common.utils.RecallExceptionUtil;
import kd.ai.chatbi.recallengine.service.RecallService;
import kd.ai.chatbi.recallengine.vector.embedding.KDAIEmbeddingService;
import kd.ai.chatbi.recallengine.vector.entity.EmbeddingVector;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 自定义Embedding服务
 * <p>
 * 适用于OpenAI兼容格式的Embedding API，用户通过配置URL、模型名、认证信息灵活接入
 */
public class ChatBIEmbeddingService extends KDAIEmbeddingService {

    private static final Log log = LogFactory.getLog(ChatBIEmbeddingService.class);
    /**
     * Set only by the constructor and stamped onto every parsed vector, with no check against the
     * returned list lengths.
     */
    private final int dimension;
    public static final String MODEL_TYPE = "CHATBI_EMBEDDING";

    public ChatBIEmbeddingService(int dimension) {
        this.dimension = dimension;
    }

    /**
     * The configuration is fetched again on each call. The texts list is sent unchanged as the
     * "input" array.
     */
    @Override
    protected List<EmbeddingVector> embeds(List<String> texts) {
        // 1. 从配置中获取参数
        RecallService recallService = (RecallService) ServiceFactory.getService("RecallService");
        JSONObject cache = recallService.queryCahceObject();
        String url = cache.getString("url");
        String model = cache.getString("model");
        String authType = cache.getString("auth_type");
        String auth = cache.getString("auth");

        // 2. 构建请求参数
        JSONObject param = new JSONObject();
        param.put("input", texts);
        param.put("model", model);
        param.put("encoding_format", "float");

        // 3. 处理认证
        Map<String, String> headers = new HashMap<>(8);

        // With auth_type "1", the auth JSON becomes query parameters. {"key":"abc","sig":"x"} adds
        // "?key=abc&sig=x" to a URL without "?", or "&key=abc&sig=x" to one that already has one.
        if ("1".equals(authType)) {
            // 参数认证：JSON 对象转为 key=value 查询参数
            if (StringUtils.isNotEmpty(auth)) {
                JSONObject authObj = JSONObject.parseObject(auth);
                String authParam = authObj.entrySet().stream()
                        .map(entry -> entry.getKey() + "=" + entry.getValue())
                        .collect(Collectors.joining("&"));
                if (StringUtils.isNotEmpty(authParam)) {
                    url = url + (url.contains("?") ? "&" : "?") + authParam;
                }
            }
        } else if ("2".equals(authType)) {
            // 请求头认证：JSON 对象的每个键值作为请求头
            if (StringUtils.isNotEmpty(auth)) {
                JSONObject authObj = JSONObject.parseObject(auth);
                // With auth_type "2", each auth entry becomes a header, for example
                // {"X-Key":"abc"} adds X-Key: abc. Non-string values pass through String.valueOf.
                authObj.forEach((k, v) -> {
                    headers.put(k, String.valueOf(v));
                });
            }
        } else {
            // Authorization 请求头认证（默认）
            if (StringUtils.isNotEmpty(auth)) {
                // Any other auth_type, null included, sends the trimmed auth string as
                // Authorization, so " Bearer t " becomes "Bearer t".
                headers.put("Authorization", auth.trim());
            }
        }

        // 4. 发送请求
        long startTime = System.currentTimeMillis();
        String response = OkHttpUtil.post(url, param.toJSONString(), headers);

        // The measured time covers only the post, not parsing.
        long duration = System.currentTimeMillis() - startTime;
        log.info("Embedding completed for user {} using {} in {}ms",
                getCurrentUserName(), getModelType(), duration);

        // A null or empty reply skips parsing, and the method returns null instead of throwing.
        if (StringUtils.isNotEmpty(response)) {
            try {
                return parseResponse(response);
            } catch (Exception e) {
                throw new KDBizException(
                        RecallExceptionUtil.buildErr(
                                RecallErrorEnum.EMBEDDING_SERVICE_ERROR,
                                String.format("Embedding service error (code: %s): %s",
                                        RecallErrorEnum.EMBEDDING_SERVICE_ERROR.getErrorCode(),
                                        response)
                        )
                );
            }
        }
        return null;
    }

    /**
     * No "usage" key is required here. Each "data" element, in order, becomes one vector tagged
     * CHATBI_EMBEDDING with the configured dimension.
     */
    @Override
    protected List<EmbeddingVector> parseResponse(String response) {
        JSONObject contentJson = JSON.parseObject(response);
        JSONArray jsonArray = contentJson.getJSONArray("data");
        List<EmbeddingVector> vectors = new ArrayList<>(jsonArray.size());

        for (int i = 0; i < jsonArray.size(); i++) {
            String embeddingString = jsonArray.getJSONObject(i).getString("embedding");
            List<Float> vectorData = JSON.parseObject(embeddingString, new TypeReference<List<Float>>() {
            });

            EmbeddingVector vector = new EmbeddingVector();
            vector.setVector(vectorData);
            vector.setModel(MODEL_TYPE);
            vector.setDimension(dimension);

            vectors.add(vector);
        }

        return vectors;
    }

    @Override
    public String getModelType() {
        return MODEL_TYPE;
    }

    @Override
    public int dimension() {
        return dimension;
    }

    @Override
    public boolean supportBatch() {
        // 自定义服务支持批量
        return true;
    }
}
