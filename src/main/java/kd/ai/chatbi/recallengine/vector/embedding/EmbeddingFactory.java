/*
 * Turns an EmbeddingModel into a new EmbeddingService instance on each call. It switches on the
 * model's name string and passes the model's current dimension to the chosen constructor. A name
 * with no matching case throws KDBizException built from EMBEDDING_MODEL_ERROR, with the name in
 * the message. The case labels must match the name strings in EmbeddingModel exactly.
 */
package kd.ai.chatbi.recallengine.vector.embedding;

import kd.ai.chatbi.recallengine.common.enums.RecallErrorEnum;
import kd.ai.chatbi.recallengine.common.utils.RecallExceptionUtil;
import kd.ai.chatbi.recallengine.vector.embedding.service.baidu.BaiduBgeLargeZhEmbeddingService;
import kd.ai.chatbi.recallengine.vector.embedding.service.baidu.BaiduEmbeddingService;
import kd.ai.chatbi.recallengine.vector.embedding.service.baidu.BaiduTao8KEmbeddingService;
import kd.ai.chatbi.recallengine.vector.embedding.service.chatbi.ChatBIEmbeddingService;
import kd.ai.chatbi.recallengine.vector.embedding.service.chatbi.KingdeeChatBIEmbeddingService;
import kd.ai.chatbi.recallengine.vector.embedding.service.doubao.DoubaoEmbeddingService;
import kd.ai.chatbi.recallengine.vector.embedding.service.doubao.DoubaoLargeEmbeddingService;
import kd.ai.chatbi.recallengine.vector.embedding.service.kingdee.KingdeeEmbeddingService;
import kd.ai.chatbi.recallengine.vector.embedding.service.kingdeenew.KingdeeEmbedingNewService;
import kd.ai.chatbi.recallengine.vector.embedding.service.openai.OpenAIEmbeddingService;
import kd.bos.exception.KDBizException;

public interface EmbeddingFactory {

    static EmbeddingService create(EmbeddingModel embeddingModel) {

        // A null embeddingModel throws NullPointerException here. Every EmbeddingModel constant
        // has a non-null name, so the String switch itself does not see null.
        String modelName = embeddingModel.getModelName();
        // The dimension is read from the enum at call time. EmbeddingModel.setDimension can change
        // it, so CHATBI_EMBEDDING yields ChatBIEmbeddingService(1024) only while its dimension is
        // still 1024.
        int dimension = embeddingModel.getDimension();
        switch (modelName) {
            case "AZURE_EMBEDDING_ADA_002":
                return new OpenAIEmbeddingService(dimension);
            case "BAIDU_EMBEDDING_V1":
                return new BaiduEmbeddingService(dimension);
            case "BAIDU_EMBEDDING_BGE_LARGE_ZH":
                return new BaiduBgeLargeZhEmbeddingService(dimension);
            case "BAIDU_EMBEDDING_TAO_8K":
                return new BaiduTao8KEmbeddingService(dimension);
            case "KINGDEE_EMBEDDING":
                return new KingdeeEmbeddingService(dimension);
            case "KINGDEE_EMBEDDING_NEW":
                return new KingdeeEmbedingNewService(dimension);
            case "CHATBI_EMBEDDING":
                return new ChatBIEmbeddingService(dimension);
            case "DOUBAO_EMBEDDING":
                return new DoubaoEmbeddingService(dimension);
            case "DOUBAO_EMBEDDING_LARGE":
                return new DoubaoLargeEmbeddingService(dimension);
            case "KINGDEE_CHATBI_EMBEDDING":
                return new KingdeeChatBIEmbeddingService(dimension);
            // Each of the ten EmbeddingModel constants has a case above, so this branch is reached
            // only for a name not listed there.
            default:
                throw new KDBizException(RecallExceptionUtil.buildErr(RecallErrorEnum.EMBEDDING_MODEL_ERROR,
                        "Unsupported embedding type: " + modelName));
        }
    }
}
