/*
 * Pairs a Chunk with its embedding values, built through asVector because chunk has no setter.
 */
package kd.ai.chatbi.recallengine.vector.entity;

import java.util.Collections;
import java.util.List;

public class VectorChunk {
    private Chunk chunk;
    /**
     * Defaults to an immutable empty list, so getVector returns an empty list, not null, until a
     * vector is set.
     */
    private List<Float> vector = Collections.emptyList();

    public static VectorChunk asVector(Chunk chunk, List<Float> vector) {
        VectorChunk vectorChunk = new VectorChunk();
        vectorChunk.chunk = chunk;
        vectorChunk.setVector(vector);
        return vectorChunk;
    }

    public List<Float> getVector() {
        return vector;
    }

    public void setVector(List<Float> vector) {
        this.vector = vector;
    }

    public Chunk getChunk() {
        return chunk;
    }
}
