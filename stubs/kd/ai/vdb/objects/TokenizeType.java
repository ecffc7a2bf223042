// Stand-in for the vector database client's tokenizers; DEFAULT splits text into characters.
package kd.ai.vdb.objects;

public enum TokenizeType {
    DEFAULT
}
