/*
 * Carries search results on three levels: a type holds ValueDTO groups keyed by value type, and
 * each group holds ContentDTO rows. All levels are mutable serializable beans, so they can be
 * filled step by step and sent on. Only ContentDTO defines value equality, which lets a hash set
 * or a distinct pass collapse repeated matches.
 */
package kd.ai.chatbi.recallengine.common.entity;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * The matches of one type, grouped by value type.
 */
public class MatchResultDTO implements Serializable {

    /**
     * The result type; the tests see dimensionValue, nameConfig and systemConfig.
     */
    private String type;

    private List<ValueDTO> value;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<ValueDTO> getValue() {
        return value;
    }

    public void setValue(List<ValueDTO> value) {
        this.value = value;
    }

    /**
     * A group of matched rows that share one value type, such as city or product.
     */
    public static class ValueDTO implements Serializable {

        private String valueType;

        private List<ContentDTO> content;

        public String getValueType() {
            return valueType;
        }

        public void setValueType(String valueType) {
            this.valueType = valueType;
        }

        public List<ContentDTO> getContent() {
            return content;
        }

        public void setContent(List<ContentDTO> content) {
            this.content = content;
        }
    }

    /**
     * One matched row. Text matches carry the matched text and its span in the question (start
     * and end inclusive); matchType is VALUE for a keyword and ALIAS for an alias. Two contents
     * with the same values are equal, so repeats can be dropped.
     */
    public static class ContentDTO implements Serializable {

        /**
         * The business id as given in the write request, such as "1" or "p1".
         */
        private String id;

        private String keyword;

        private String alias;

        private String matchType;

        private String aliasContent;

        /**
         * A wrapper type, so it can be null. The tests see 0.6 for a fuzzy text match and a value
         * above 1.0 for a hybrid hit, so scores are not bounded by 1.
         */
        private Float score;

        /**
         * The row's extend text as written, turned into an object; the tests read code BJ from it.
         */
        private JSONObject extend;

        private String text;

        /**
         * Both ends are character positions in the question. For example, 羊城 in 北京和羊城的笔记本销售额 has
         * start 3 and end 4.
         */
        private int startIndex;

        private int endIndex;

        private boolean exactMatch;

        /**
         * Repeats the enclosing type and value type on the row itself, so a row still carries them
         * after the groups are flattened, as the tests do when they filter by valueType.
         */
        private String type;

        private String valueType;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getKeyword() {
            return keyword;
        }

        public void setKeyword(String keyword) {
            this.keyword = keyword;
        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public String getMatchType() {
            return matchType;
        }

        public void setMatchType(String matchType) {
            this.matchType = matchType;
        }

        public String getAliasContent() {
            return aliasContent;
        }

        public void setAliasContent(String aliasContent) {
            this.aliasContent = aliasContent;
        }

        public Float getScore() {
            return score;
        }

        public void setScore(Float score) {
            this.score = score;
        }

        public JSONObject getExtend() {
            return extend;
        }

        public void setExtend(JSONObject extend) {
            this.extend = extend;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public void setStartIndex(int startIndex) {
            this.startIndex = startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }

        public void setEndIndex(int endIndex) {
            this.endIndex = endIndex;
        }

        public boolean getExactMatch() {
            return exactMatch;
        }

        public void setExactMatch(boolean exactMatch) {
            this.exactMatch = exactMatch;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getValueType() {
            return valueType;
        }

        public void setValueType(String valueType) {
            this.valueType = valueType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ContentDTO)) {
                return false;
            }
            ContentDTO that = (ContentDTO) o;
            // Compares every field, score and extend included, so two hits on the same row at
            // different spans or with different scores stay distinct. These fields must be kept in
            // step with hashCode.
            return startIndex == that.startIndex && endIndex == that.endIndex && exactMatch == that.exactMatch
                    && Objects.equals(id, that.id) && Objects.equals(keyword, that.keyword) && Objects.equals(alias, that.alias)
                    && Objects.equals(matchType, that.matchType) && Objects.equals(aliasContent, that.aliasContent)
                    && Objects.equals(score, that.score) && Objects.equals(extend, that.extend) && Objects.equals(text, that.text)
                    && Objects.equals(type, that.type) && Objects.equals(valueType, that.valueType);
        }

        @Override
        public int hashCode() {
            // Hashes exactly the fields that equals compares. Adding a field to one and not the
            // other breaks deduplication in hash-based collections.
            return Objects.hash(id, keyword, alias, matchType, aliasContent, score, extend, text, startIndex, endIndex, exactMatch, type, valueType);
        }
    }
}
