/*
 * Error codes for the recall engine, each pairing a string code with a Chinese message. General
 * errors use six-digit 100xxx codes, vector store errors 11xxx and embedding errors 12xxx.
 */
package kd.ai.chatbi.recallengine.common.enums;

/**
 * 通用错误码
 */
public enum RecallErrorEnum {

    PARA_ERROR("100001", "请求参数错误"),
    /**
     * SERVICE_ERROR is what OkHttpUtil raises for every failed or non-successful HTTP call.
     */
    SERVICE_ERROR("100004", "服务内部错误"),

    // 向量存储相关错误码 (11xxx)
    VECTOR_STORE_ERROR("11000", "向量存储错误"),
    VECTOR_STORE_CONNECTION_ERROR("11001", "向量存储连接错误"),
    VECTOR_STORE_WRITE_ERROR("11002", "向量写入错误"),
    VECTOR_STORE_READ_ERROR("11003", "向量读取错误"),
    VECTOR_STORE_DELETE_ERROR("11004", "向量删除错误"),
    VECTOR_DIMENSION_MISMATCH("11005", "向量维度不匹配"),
    VECTOR_ID_NOT_FOUND("11006", "向量ID不存在"),
    VECTOR_BATCH_OPERATION_ERROR("11007", "向量批量操作错误"),
    VECTOR_SEARCH_ERROR("11008", "向量检索错误"),
    NOT_CONFIG_VECTOR_ERROR("11009", "向量库未配置"),

    // Embedding相关错误码 (12xxx)
    EMBEDDING_ERROR("12000", "Embedding错误"),
    EMBEDDING_SERVICE_ERROR("12001", "Embedding服务错误"),
    EMBEDDING_REQUEST_ERROR("12002", "Embedding请求错误"),
    EMBEDDING_RESPONSE_ERROR("12003", "Embedding响应错误"),
    EMBEDDING_TIMEOUT_ERROR("12004", "Embedding超时"),
    EMBEDDING_QUOTA_EXCEEDED("12005", "Embedding配额超限"),
    EMBEDDING_MODEL_ERROR("12006", "Embedding模型错误"),
    EMBEDDING_TEXT_TOO_LONG("12007", "文本长度超限"),
    EMBEDDING_BATCH_ERROR("12008", "批量Embedding错误"),

    /**
     * Sits outside the 120xx embedding block with code 12100, marking a missing embedding service
     * configuration.
     */
    NO_EMBEDDING_ERROR("12100", "向量服务未配置");

    private String errorCode;

    private String message;

    /**
     * Both values are fixed at declaration; there are getters but no setters.
     */
    RecallErrorEnum(String errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
