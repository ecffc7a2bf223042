// Stand-in for the vector database client's vector field.
package kd.ai.vdb.objects;

public class VectorFieldMeta extends FieldMeta {

    public VectorFieldMeta(String name, DataType dataType, int dimension, VectorSimilarity similarity) {
        super(name, dataType);
    }
}
