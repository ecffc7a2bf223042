/*
 * Lists the embedding models the factory can build. Each constant has a vector dimension, a name
 * equal to its constant name that EmbeddingFactory switches on, and a description.
 */
package kd.ai.chatbi.recallengine.vector.embedding;

import kd.sdk.annotation.SdkPublic;

/**
 * description: embedding模型
 *
 **/
@SdkPublic
public enum EmbeddingModel {

    AZURE_EMBEDDING_ADA_002(1536, "AZURE_EMBEDDING_ADA_002", "repo file chunk aure 1536 dimension vector."),

    BAIDU_EMBEDDING_V1(384, "BAIDU_EMBEDDING_V1", "repo file chunk baidu 384 dimension vector."),

    BAIDU_EMBEDDING_BGE_LARGE_ZH(1024, "BAIDU_EMBEDDING_BGE_LARGE_ZH", "repo file chunk baidu large zh 1024 dimension vector. "),

    BAIDU_EMBEDDING_TAO_8K(1024, "BAIDU_EMBEDDING_TAO_8K", "repo file chunk baidu tao 1024 dimension vector. "),

    KINGDEE_EMBEDDING(768, "KINGDEE_EMBEDDING", "repo file chunk aure 768 dimension vector. "),

    KINGDEE_EMBEDDING_NEW(1024, "KINGDEE_EMBEDDING_NEW", "repo file chunk aure 768 dimension vector. "),


    DOUBAO_EMBEDDING(2560, "DOUBAO_EMBEDDING", "repo file chunk aure 2560 dimension vector. "),

    DOUBAO_EMBEDDING_LARGE(2048, "DOUBAO_EMBEDDING_LARGE", "repo file chunk aure 2048 dimension vector. "),

    /**
     * ChatBI-1024
     */
    CHATBI_EMBEDDING(1024, "CHATBI_EMBEDDING", "repo file chunk aure 1024 dimension vector. "),

    KINGDEE_CHATBI_EMBEDDING(1024, "KINGDEE_CHATBI_EMBEDDING", "repo file chunk aure 1024 dimension vector. ");


    /**
     * Not final. Each enum constant exists once per class loader, so setDimension changes the
     * dimension for every later reader, including EmbeddingFactory.create.
     */
    private int dimension;

    /**
     * Must equal a case label in EmbeddingFactory.create, or creation throws.
     */
    private final String modelName;

    private final String desc;

    EmbeddingModel(int dimension, String modelName, String desc) {
        this.dimension = dimension;
        this.modelName = modelName;
        this.desc = desc;
    }

    public int getDimension() {
        return dimension;
    }

    public void setDimension(int dimension) {
        this.dimension = dimension;
    }

    public String getModelName() {
        return modelName;
    }

    public String getDesc() {
        return desc;
    }
}
