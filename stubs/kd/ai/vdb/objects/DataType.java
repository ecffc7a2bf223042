// Stand-in for the vector database client's field types.
package kd.ai.vdb.objects;

public enum DataType {
    STRING,
    INT64,
    DOUBLE,
    TEXT
}
