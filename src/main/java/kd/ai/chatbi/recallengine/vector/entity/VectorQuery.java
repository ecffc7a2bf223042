/*
 * A parameter bean for a vector store search, combining collection ids, query inputs, restrictions
 * and limits. searchType and topK are primitives, so an unset query has 0 for both, which is none
 * of the codes 1, 2 or 3. limitScore is a wrapper and may be null.
 */
package kd.ai.chatbi.recallengine.vector.entity;

import java.util.List;

/**
 * A search over the collections of repositoryIds: by vector (searchType 1), text (2) or both
 * (3), limited to the knowledge ids, chunk ids and filter values given, cut to topK and to
 * limitScore.
 */
public class VectorQuery {

    private List<String> repositoryIds;

    private List<Long> knowledgeIds;

    private List<String> chunkIds;

    /**
     * The vector input, which the class comment ties to search types 1 and 3.
     */
    private List<Float> queryVector;

    /**
     * The text input, which the class comment ties to search types 2 and 3.
     */
    private String queryText;

    private List<String> filters;

    /**
     * Defaults to 0 when unset, a value outside 1, 2 and 3.
     */
    private int searchType;

    /**
     * Defaults to 0 when unset, not null.
     */
    private int topK;

    /**
     * Unlike topK, this is a wrapper and may be null.
     */
    private Float limitScore;

    public List<String> getRepositoryIds() {
        return repositoryIds;
    }

    public void setRepositoryIds(List<String> repositoryIds) {
        this.repositoryIds = repositoryIds;
    }

    public List<Long> getKnowledgeIds() {
        return knowledgeIds;
    }

    public void setKnowledgeIds(List<Long> knowledgeIds) {
        this.knowledgeIds = knowledgeIds;
    }

    public List<String> getChunkIds() {
        return chunkIds;
    }

    public List<Float> getQueryVector() {
        return queryVector;
    }

    public void setQueryVector(List<Float> queryVector) {
        this.queryVector = queryVector;
    }

    public String getQueryText() {
        return queryText;
    }

    public void setQueryText(String queryText) {
        this.queryText = queryText;
    }

    public List<String> getFilters() {
        return filters;
    }

    public void setFilters(List<String> filters) {
        this.filters = filters;
    }

    public int getSearchType() {
        return searchType;
    }

    public void setSearchType(int searchType) {
        this.searchType = searchType;
    }

    public int getTopK() {
        return topK;
    }

    public void setTopK(int topK) {
        this.topK = topK;
    }

    public Float getLimitScore() {
        return limitScore;
    }

    public void setLimitScore(Float limitScore) {
        this.limitScore = limitScore;
    }
}
