/*
 * The bean a caller fills, in the tests by binding JSON with fastjson, to put one question to one
 * index. The Integer and Float wrappers let null stand for the index default, while the two
 * booleans start as true. When types is left out, the tests get hits from every type that was
 * written.
 */
package kd.ai.chatbi.recallengine.common.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A question to answer from an index. Exact (text) and similarity (vector) matching are both on
 * unless the request turns them off; topK, threshold and searchType fall back to the index's
 * config when left null. valueType limits the vector search of a type to the listed value types.
 */
public class RecallSearchDTO implements Serializable {

    private String indexName;

    /**
     * The question text; token spans and match spans are character offsets into it.
     */
    private String content;

    private List<String> types;

    /**
     * The tests send 9 to 12 to reserve 销售额, which sits at 9 to 11, so that it yields no exact
     * match.
     */
    private List<TokenDTO> tokens;

    private boolean exactMatch = true;

    private boolean similarityMatch = true;

    /**
     * Caps the number of similarity hits; with 1, the tests get only p1.
     */
    private Integer topK;

    /**
     * The minimum similarity score; 0.99 left no similarity hits in the tests.
     */
    private Float threshold;

    /**
     * Uses the same codes as VectorQuery: 1 for vector, 2 for text, 3 for both.
     */
    private Integer searchType;

    /**
     * Keyed by type. For example, {dimensionValue: [city]} limits the vector hits of
     * dimensionValue to city rows, while nameConfig, which the map does not name, still returns
     * its hits.
     */
    private Map<String, List<String>> valueType;

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<String> getTypes() {
        return types;
    }

    public void setTypes(List<String> types) {
        this.types = types;
    }

    public List<TokenDTO> getTokens() {
        return tokens;
    }

    public void setTokens(List<TokenDTO> tokens) {
        this.tokens = tokens;
    }

    public boolean isExactMatch() {
        return exactMatch;
    }

    public void setExactMatch(boolean exactMatch) {
        this.exactMatch = exactMatch;
    }

    public boolean isSimilarityMatch() {
        return similarityMatch;
    }

    public void setSimilarityMatch(boolean similarityMatch) {
        this.similarityMatch = similarityMatch;
    }

    public Integer getTopK() {
        return topK;
    }

    public void setTopK(Integer topK) {
        this.topK = topK;
    }

    public Float getThreshold() {
        return threshold;
    }

    public void setThreshold(Float threshold) {
        this.threshold = threshold;
    }

    public Integer getSearchType() {
        return searchType;
    }

    public void setSearchType(Integer searchType) {
        this.searchType = searchType;
    }

    public Map<String, List<String>> getValueType() {
        return valueType;
    }

    public void setValueType(Map<String, List<String>> valueType) {
        this.valueType = valueType;
    }
}
