// Stand-in for the vector database client's id field, named "id".
package kd.ai.vdb.objects;

public class IdFieldMeta extends FieldMeta {

    public IdFieldMeta() {
        super("id", DataType.STRING);
    }
}
