package kd.ai.chatbi.recallengine.common.enums;

public enum SimilarityType {
    // 欧式距离计算相似度（注意欧式距离越小、越相似）
    // 当向量模长为 1 时，欧式距离与余弦相似度等价：
    // euclidean_similarity = 1 - (euclidean_distance^2 / 2)
    L2,
    // 余弦相似度计算相似度（注意余弦相似度越大、越相似）
    COSINE
}
