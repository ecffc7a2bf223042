/*
 * Operation kinds INIT, APPEND, DELETE and UPDATE, with a case-insensitive lookup by name.
 */
package kd.ai.chatbi.recallengine.common.enums;

public enum OprationTypeEnum {
    INIT,
    APPEND,
    DELETE,
    UPDATE;

    public static OprationTypeEnum getOprationType(String oprationType) {
        for (OprationTypeEnum oprationTypeEnum : OprationTypeEnum.values()) {
            if (oprationTypeEnum.name().equalsIgnoreCase(oprationType)) {
                return oprationTypeEnum;
            }
        }
        // Unknown or null names fall through to null, so callers must check the result.
        return null;
    }
}
