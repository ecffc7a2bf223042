package kd.ai.chatbi.recallengine.vector.embedding;

import java.util.List;

import kd.ai.chatbi.recallengine.vector.entity.EmbeddingVector;

/**
 * Embedding contract. supportBatch decides whether KDAIEmbeddingService sends a list in one
 * request or text by text.
 */
public interface EmbeddingService {

    /**
     * 文本转换为Embedding向量
     *
     * @param text 待向量化的文本
     * @return      向量
     */
    EmbeddingVector embed(String text);


    /**
     * 批量向量化
     *
     * @param texts 待向量化的文本
     * @return      向量数组列表
     */
    List<EmbeddingVector> batchEmbed(List<String> texts);

    /**
     * 获取模型类型
     */
    String getModelType();

    /**
     * 向量维度
     *
     * @return 向量维度
     */
    int dimension();


    /**
     * 是否支持批量
     */
    boolean supportBatch();



}
