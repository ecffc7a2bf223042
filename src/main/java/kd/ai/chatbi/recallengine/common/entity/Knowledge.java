/*
 * Maps one database row, held as a map keyed by column name, onto a read-only entry through the
 * static convert factory. There are no setters, so convert is the only code here that fills the
 * fields.
 */
package kd.ai.chatbi.recallengine.common.entity;

import java.util.Map;

/**
 * One row of t_gai_cbi_knowledge: the vectorization entry of one type of an index. The sign holds
 * the index id.
 */
public class Knowledge {

    private Long id;

    private String knowledge;

    private int status;

    private String type;

    private String sign;

    private String message;

    /**
     * Builds an entry from a row keyed by RecallService's KN_FIELDS.
     */
    public static Knowledge convert(Map<String, Object> row) {
        Knowledge knowledge = new Knowledge();
        Object id = row.get("fid");
        // The id column may come back as any Number type, so it is widened through longValue. A
        // missing id stays null.
        knowledge.id = null == id ? null : ((Number) id).longValue();
        knowledge.knowledge = (String) row.get("fknowledge");
        Object status = row.get("fstatus");
        // Status is parsed from its text form, so a numeric column and a string column both work;
        // for example " 1 " trims to 1. A null status becomes 0, and non-numeric text throws
        // NumberFormatException.
        knowledge.status = null == status ? 0 : Integer.parseInt(String.valueOf(status).trim());
        knowledge.type = (String) row.get("ftype");
        knowledge.sign = (String) row.get("fsign");
        knowledge.message = (String) row.get("fmessage");
        return knowledge;
    }

    public Long getId() {
        return id;
    }

    public String getKnowledge() {
        return knowledge;
    }

    public int getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public String getSign() {
        return sign;
    }

    public String getMessage() {
        return message;
    }
}
