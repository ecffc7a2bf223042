/*
 * A pair of character offsets into the question text, bound from the tokens list of a request.
 */
package kd.ai.chatbi.recallengine.common.entity;

import java.io.Serializable;

/**
 * A span of the question text that the caller has already selected; text matching skips tokens
 * that overlap it.
 */
public class TokenDTO implements Serializable {

    /**
     * The tests send 9 to 12 so that 销售额, which sits at 9 to 11, produces no exact match.
     */
    private int startIndex;

    private int endIndex;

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
}
