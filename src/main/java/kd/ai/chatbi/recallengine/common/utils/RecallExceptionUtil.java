/*
 * Turns RecallErrorEnum entries into platform ErrorCode objects, always keeping the enum's code
 * and using either its own message or one the caller supplies.
 */
package kd.ai.chatbi.recallengine.common.utils;

import kd.ai.chatbi.recallengine.common.enums.RecallErrorEnum;
import kd.bos.exception.ErrorCode;

public class RecallExceptionUtil {

    /**
     * 构建异常
     */
    public static ErrorCode buildErr(RecallErrorEnum errorEnum) {
        return new ErrorCode(errorEnum.getErrorCode(), errorEnum.getMessage());
    }

    /**
     * 构建异常，使用自定义消息
     */
    public static ErrorCode buildErr(RecallErrorEnum errorEnum, String msg) {
        return new ErrorCode(errorEnum.getErrorCode(), msg);
    }
}
