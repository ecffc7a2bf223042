/*
 * Serializable record for one stored piece of content, holding its own id, business id, the id of
 * the document it belongs to, its text, its position in that document, extra text, a knowledge id
 * and a filter string. Apart from toString, every member is a plain getter or setter without
 * checks, so any field may be null. toString is meant for logs: it shortens both text fields and
 * leaves out filter.
 */
package kd.ai.chatbi.recallengine.vector.entity;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

/**
 * 存储内容的分片,分片有各自的id,索引id, 以及所属的文档id
 */
@SdkPublic
public class Chunk implements Serializable {
    /**
     * The chunk's own identifier, distinct from entityId, which names the owning document.
     */
    private String id;
    private String businessId;
    // 该分片所属的文档id
    private String entityId;
    // 分片的内容
    private String content;
    // 分片的顺序
    private int chunkSeq;
    // 扩展内容
    private String extendContent;
    /**
     * Boxed Long, so an unset knowledge id stays null rather than 0.
     */
    private Long knowledgeId;
    // 结构化分片附加过滤字段库
    private String filter;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getChunkSeq() {
        return chunkSeq;
    }

    public void setChunkSeq(int chunkSeq) {
        this.chunkSeq = chunkSeq;
    }

    public String getExtendContent() {
        return extendContent;
    }

    public void setExtendContent(String extendContent) {
        this.extendContent = extendContent;
    }

    public Long getKnowledgeId() {
        return knowledgeId;
    }

    public void setKnowledgeId(Long knowledgeId) {
        this.knowledgeId = knowledgeId;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    /**
     * Each text field longer than 20 characters is cut to its first 20 followed by "...": a
     * 25-character content prints as 20 characters plus "...", a 20-character one prints whole,
     * and null prints as null.
     */
    @Override
    public String toString() {
        // 处理content
        String truncatedContent = content != null ? (content.length() > 20 ? content.substring(0, 20) + "..."
            : content) : null;

        // 处理extendContent
        String truncatedExtendContent = extendContent != null
            ? (extendContent.length() > 20
                ? extendContent.substring(0, 20) + "..."
                : extendContent) : null;

        // id, businessId, knowledgeId and chunkSeq are printed without quotes, while entityId and
        // both text fields are single-quoted; filter does not appear.
        return "Chunk{" +
            "id=" + id +
            ", businessId=" + businessId +
            ", entityId='" + entityId + '\'' +
            ", content='" + truncatedContent + '\'' +
            ", knowledgeId=" + knowledgeId +
            ", chunkSeq=" + chunkSeq +
            ", extendContent='" + truncatedExtendContent + '\'' +
            '}';
    }
}
