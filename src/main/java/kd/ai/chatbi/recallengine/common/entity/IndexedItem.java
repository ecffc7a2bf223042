/*
 * An immutable posting that ties one keyword to its type, its value type and its position in that
 * type's cached list. The word is stored, but this class gives it no getter.
 */
package kd.ai.chatbi.recallengine.common.entity;

/**
 * One posting of the inverted index: a keyword of a type, and the row's position in that type's
 * cached list.
 */
public class IndexedItem {

    private final String word;

    private final String type;

    private final String valueType;

    private final int itemIndex;

    public IndexedItem(String word, String type, String valueType, int itemIndex) {
        this.word = word;
        this.type = type;
        this.valueType = valueType;
        this.itemIndex = itemIndex;
    }

    public String getType() {
        return type;
    }

    public String getValueType() {
        return valueType;
    }

    public int getItemIndex() {
        return itemIndex;
    }
}
