/*
 * Carries an embedding service's output for one input text. Model and dimension can only be set
 * here, while vector and originalText are read back.
 */
package kd.ai.chatbi.recallengine.vector.entity;

import java.io.Serializable;
import java.util.List;

/**
 * The embedding of one text, with the model that made it.
 */
public class EmbeddingVector implements Serializable {

    private List<Float> vector;

    private String model;

    private int dimension;

    /**
     * The text this vector came from, which lets callers pair results with inputs. The tests see
     * batch order kept, repeated texts included.
     */
    private String originalText;

    public List<Float> getVector() {
        return vector;
    }

    public void setVector(List<Float> vector) {
        this.vector = vector;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setDimension(int dimension) {
        this.dimension = dimension;
    }

    public String getOriginalText() {
        return originalText;
    }

    public void setOriginalText(String originalText) {
        this.originalText = originalText;
    }
}
