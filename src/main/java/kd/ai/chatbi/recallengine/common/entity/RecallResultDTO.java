/*
 * Serializable bean carrying the result of one recall. It holds the index name and version, the
 * exact and similarity match lists, markdown renderings of the matches, of query and filter
 * functions and of filter configuration, and the token list. Each field has a plain getter and
 * setter with no checks. Setters store the given list or map directly, so caller and bean share
 * the same collection.
 */
package kd.ai.chatbi.recallengine.common.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Serializing an instance also needs the list and map contents to be serializable, since they are
 * written with it.
 */
public class RecallResultDTO implements Serializable {

    private int version;

    private String indexName;

    private List<MatchResultDTO> exactMatch;

    private List<MatchResultDTO> similarityMatch;

    private String exactMarkdown;

    /**
     * Unlike exactMarkdown, the similarity rendering is a map keyed by string rather than a single
     * string, so its parts are read by key.
     */
    private Map<String,Object> similarityMarkdown;

    private String queryFuncMarkdown;

    private String filterFuncMarkdown;

    private String filterConfigMarkdown;

    private List<TokenDTO> tokens;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public List<MatchResultDTO> getExactMatch() {
        return exactMatch;
    }

    public void setExactMatch(List<MatchResultDTO> exactMatch) {
        this.exactMatch = exactMatch;
    }

    public List<MatchResultDTO> getSimilarityMatch() {
        return similarityMatch;
    }

    public void setSimilarityMatch(List<MatchResultDTO> similarityMatch) {
        this.similarityMatch = similarityMatch;
    }

    public String getExactMarkdown() {
        return exactMarkdown;
    }

    public void setExactMarkdown(String exactMarkdown) {
        this.exactMarkdown = exactMarkdown;
    }

    public Map<String, Object> getSimilarityMarkdown() {
        return similarityMarkdown;
    }

    public void setSimilarityMarkdown(Map<String, Object> similarityMarkdown) {
        this.similarityMarkdown = similarityMarkdown;
    }

    public String getQueryFuncMarkdown() {
        return queryFuncMarkdown;
    }

    public void setQueryFuncMarkdown(String queryFuncMarkdown) {
        this.queryFuncMarkdown = queryFuncMarkdown;
    }

    public String getFilterFuncMarkdown() {
        return filterFuncMarkdown;
    }

    public void setFilterFuncMarkdown(String filterFuncMarkdown) {
        this.filterFuncMarkdown = filterFuncMarkdown;
    }

    public String getFilterConfigMarkdown() {
        return filterConfigMarkdown;
    }

    public void setFilterConfigMarkdown(String filterConfigMarkdown) {
        this.filterConfigMarkdown = filterConfigMarkdown;
    }

    public List<TokenDTO> getTokens() {
        return tokens;
    }

    public void setTokens(List<TokenDTO> tokens) {
        this.tokens = tokens;
    }

}
