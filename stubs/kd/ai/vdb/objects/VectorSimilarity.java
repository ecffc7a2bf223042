// Stand-in for the vector database client's similarity measures.
package kd.ai.vdb.objects;

public enum VectorSimilarity {
    COSINE
}
