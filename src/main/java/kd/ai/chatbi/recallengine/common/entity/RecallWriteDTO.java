/*
 * The request bean for changing an index: the write call takes a list of these, each naming a
 * type, an operation and rows grouped by value type. The tests build the list from JSON, using
 * INIT for a fresh load of one type and APPEND to add another in the same call, and then wait for
 * each type's vectorization status to become 1.
 */
package kd.ai.chatbi.recallengine.common.entity;

import java.io.Serializable;
import java.util.List;

/**
 * One write to an index: an operation (INIT, APPEND, UPDATE or DELETE) on the rows of one type.
 * DELETE removes the rows of the given ids, or all rows of the type when ids is empty.
 */
public class RecallWriteDTO implements Serializable {

    private String type;

    /**
     * A plain string, not an enum, so this bean does not catch a misspelled operation.
     */
    private String operationType;

    /**
     * The same business ids that search results return as ContentDTO id.
     */
    private List<String> ids;

    private List<ValueDTO> value;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public List<String> getIds() {
        return ids;
    }

    public void setIds(List<String> ids) {
        this.ids = ids;
    }

    public List<ValueDTO> getValue() {
        return value;
    }

    public void setValue(List<ValueDTO> value) {
        this.value = value;
    }

    /**
     * The rows of one value type.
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
     * One row: its business id, keyword, comma-separated aliases and extend JSON text.
     */
    public static class ContentDTO implements Serializable {

        /**
         * A business id chosen by the caller; it is kept as text, so ids such as p1 work.
         */
        private String id;

        private String keyword;

        /**
         * For example, 京城,首都 gives two aliases, and a question can hit either one as an ALIAS
         * match, as 羊城 does for 广州市 in the tests.
         */
        private String alias;

        /**
         * Raw JSON text, not an object; a search hit returns it parsed, so {"code":"BJ"} comes
         * back with code readable as BJ.
         */
        private String extend;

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

        public String getExtend() {
            return extend;
        }

        public void setExtend(String extend) {
            this.extend = extend;
        }
    }
}
