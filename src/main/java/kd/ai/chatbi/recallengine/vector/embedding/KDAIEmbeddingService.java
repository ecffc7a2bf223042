/*
 * Base class for embedding services that call the AICC sync service through AIServiceProxy.
 * Subclasses provide parseResponse plus the interface's getModelType, dimension and supportBatch.
 * embed and batchEmbed both funnel into embeds. embeds picks a scene and session id from a
 * thread-local and a cache, sends {"input": texts} with getModelType as the model number, checks
 * errorCode, parses the "result" string, and attaches each source text to its vector by position.
 */
package kd.ai.chatbi.recallengine.vector.embedding;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.recallengine.common.enums.RecallErrorEnum;
import kd.ai.chatbi.recallengine.common.utils.RecallExceptionUtil;
import kd.ai.chatbi.recallengine.common.utils.RecallThreadUtils;
import kd.ai.chatbi.recallengine.servicehelper.AIServiceProxy;
import kd.ai.chatbi.recallengine.vector.entity.EmbeddingVector;
import kd.ai.chatbi.utils.CacheUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public abstract class KDAIEmbeddingService implements EmbeddingService {
    private static final Log log = LogFactory.getLog(KDAIEmbeddingService.class);

    @Override
    public EmbeddingVector embed(String text) {
        // Returns null when the service gives back no vectors; otherwise it returns the first
        // vector.
        List<EmbeddingVector> vectors = embeds(Collections.singletonList(text));
        if(CollectionUtils.isEmpty(vectors)) {
            return null;
        }
        EmbeddingVector embeddingVector = vectors.get(0);
        embeddingVector.setOriginalText(text);
        return embeddingVector;
    }

    @Override
    public List<EmbeddingVector> batchEmbed(List<String> texts) {
        // With batch support, every text goes in one request; without it, one request is made per
        // text.
        return supportBatch() ? embeds(texts) : foreachEmbed(texts);
    }

    private List<EmbeddingVector> foreachEmbed(List<String> texts) {
        List<EmbeddingVector> embeddingVectors = new ArrayList<>(texts.size());
        for (String text : texts) {
            List<EmbeddingVector> embeddingVector = embeds(Collections.singletonList(text));
            // A text whose request returns no vector is skipped, so the returned list can be
            // shorter than texts.
            if (CollectionUtils.isNotEmpty(embeddingVector))
                embeddingVectors.add(embeddingVector.get(0));
        }
        return embeddingVectors;
    }

    protected List<EmbeddingVector> embeds(List<String> texts) {
        Map<String, Object> params = new HashMap<>();
        params.put("input", texts);

        // The session lookup falls back in three steps. For example, with indexId "42" it tries
        // key "CHATBI_EMB_42"; if that is empty, "CHATBI_CHAT_" plus the current user id; and if
        // that is empty too, plain "CHATBI_EMBN". The scene sent is whichever step the lookup
        // stopped at, even when the session id is still empty.
        String indexId = RecallThreadUtils.getThreadLocal("indexId");
        String scene = "CHATBI_EMB";
        String sessionId = null;

        if (StringUtils.isNotNull(indexId)) {
            // 从缓存中获取sessionId
            sessionId = CacheUtils.get("maas_scene_key", scene + "_" + indexId);
        }
        
        if (StringUtils.isEmpty(sessionId)) {
            // 当前在聊天中
            scene = "CHATBI_CHAT";
            sessionId = CacheUtils.get("maas_scene_key", scene + "_" + RequestContext.get().getCurrUserId());
            if (StringUtils.isEmpty(sessionId)) {
                scene = "CHATBI_EMBN";
                sessionId = CacheUtils.get("maas_scene_key", scene);
            }
        }

        // 准备调用AICC服务
        Map<String, String> context = new HashMap<>();
        // This map becomes params[0] for AIServiceProxy. Only the remote service path passes it
        // on.
        context.put("stream", "false");
        context.put("sourceCode", "CHATBI");
        context.put("scene", scene);
        context.put("sceneSessionId", sessionId);

        String userName = getCurrentUserName();
        log.info("User {} calling embedding service {} with params: {}, scene: {},sessionId: {}", 
                userName, getModelType(), JSON.toJSON(params), scene, sessionId);

        // 调用AICC同步服务
        long startTime = System.currentTimeMillis();
        // getModelType is passed as the service number, which becomes indexmethod on the local
        // path.
        Map<String, String> result = AIServiceProxy.invokeAICCService(
                context, getModelType(), SerializationUtils.toJsonString(params));
        
        long duration = System.currentTimeMillis() - startTime;
        log.info("Embedding completed for user {} using {} in {}ms", userName, getModelType(), duration);

        // 处理结果
        validateResponse(result);

        // The vectors are parsed from the string stored under "result" in the validated map.
        List<EmbeddingVector> embeddingVectors = parseResponse(result.get("result"));
        if(CollectionUtils.isEmpty(embeddingVectors)) {
            return embeddingVectors;
        }
        // Matches vectors to texts by index. If the response has more vectors than there are
        // texts, texts.get throws IndexOutOfBoundsException.
        for(int i=0; i<embeddingVectors.size(); i++) {
            embeddingVectors.get(i).setOriginalText(texts.get(i));
        }
        return embeddingVectors;
    }

    protected abstract List<EmbeddingVector> parseResponse(String response);

    /**
     * Any errorCode other than "0", including a missing one, throws KDBizException with the code
     * and message.
     */
    private void validateResponse(Map<String, String> result) {
        String errorCode = result.get("errorCode");
        if (!"0".equals(errorCode)) {
            String errMessage = result.get("message");
            throw new KDBizException(RecallExceptionUtil.buildErr(RecallErrorEnum.EMBEDDING_SERVICE_ERROR,
                    String.format("Embedding service error (code: %s): %s", errorCode, errMessage)));
        }
    }

    /**
     * Protected so subclasses can change the name that is logged.
     */
    protected String getCurrentUserName() {
        return RequestContext.get().getUserName();
    }

}
