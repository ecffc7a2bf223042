// Stand-in for the vector database client's field description.
package kd.ai.vdb.objects;

public class FieldMeta {

    private final String name;

    public FieldMeta(String name, DataType dataType) {
        this.name = name;
    }

    /**
     * A text field that text match filters search.
     */
    public static FieldMeta text(String name, TokenizeType tokenizeType) {
        return new FieldMeta(name, DataType.TEXT);
    }

    public String getName() {
        return name;
    }
}
