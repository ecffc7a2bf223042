/*
 * Serializable search hit that pairs a Chunk with its float score, the score's source, its rank
 * for the query and a similarity type.
 */
package kd.ai.chatbi.recallengine.vector.entity;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class VectorResult implements Serializable {
    // 内容
    private Chunk chunk;
    //  得分
    private float score;
    // 得分来源 特定值 embedding
    private String scoreFrom = "embedding";
    // 该分片中对于该query的排名
    private int rank;
    //相似度类型
    private String similarityType;

    public Chunk getChunk() {
        return chunk;
    }

    public void setChunk(Chunk chunk) {
        this.chunk = chunk;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getScoreFrom() {
        return scoreFrom;
    }

    /**
     * Overwrites the default "embedding" source that every new result starts with.
     */
    public void setScoreFrom(String scoreFrom) {
        this.scoreFrom = scoreFrom;
    }

    public String getSimilarityType() {
        return similarityType;
    }

    public void setSimilarityType(String similarityType) {
        this.similarityType = similarityType;
    }

    @Override
    public String toString() {
        // The chunk part uses Chunk.toString, so its long text fields show only their first 20
        // characters; rank and score print as 0 when never set.
        return "VectorResult{" +
            "chunk=" + chunk +
            ", score=" + score +
            ", scoreFrom='" + scoreFrom + '\'' +
            ", rank=" + rank +
            ", similarityType='" + similarityType + '\'' +
            '}';
    }
}
