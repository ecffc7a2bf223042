/*
 * Parses the reply of the 2048-dimension embedding model into EmbeddingVector objects and exposes
 * the constants KDAIEmbeddingService queries. parseResponse reads the data array and, for each
 * entry, re-parses its embedding field into floats. It tags each result with MODEL_TYPE and
 * DIMENSION, keeping the order of the reply.
 */
package kd.ai.chatbi.recallengine.vector.embedding.service.doubao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.List;

import kd.ai.chatbi.recallengine.vector.embedding.KDAIEmbeddingService;
import kd.ai.chatbi.recallengine.vector.entity.EmbeddingVector;

public class DoubaoLargeEmbeddingService extends KDAIEmbeddingService {
    public static final int DIMENSION = 2048;
    public static final String MODEL_TYPE = "DOUBAO_EMBEDDING_LARGE";

    public DoubaoLargeEmbeddingService(int dimension){
    }

    @Override
    protected List<EmbeddingVector> parseResponse(String response) {
        JSONObject contentJson = JSON.parseObject(response);
        // fastjson returns null when the data key is absent, so the size call on the next line
        // then throws a NullPointerException.
        JSONArray jsonArray = contentJson.getJSONArray("data");
        List<EmbeddingVector> vectors = new ArrayList<>(jsonArray.size());
        // 解析响应的结果
        for (int i = 0; i < jsonArray.size(); i++) {
            // The embedding value arrives as an array and is read back as JSON text, e.g.
            // "[0.3,0.7]", so the typed parse below can turn it into List<Float>.
            String embeddingString = jsonArray.getJSONObject(i).getString("embedding");
            List<Float> vectorData = JSON.parseObject(embeddingString, new TypeReference<List<Float>>() {
            });
            EmbeddingVector vector = new EmbeddingVector();
            vector.setVector(vectorData);
            vector.setModel(MODEL_TYPE);
            vector.setDimension(DIMENSION);
            vectors.add(vector);
        }
        return vectors;
    }

    @Override
    public String getModelType() {
        return MODEL_TYPE;
    }

    @Override
    public int dimension() {
        return DIMENSION;
    }

    @Override
    public boolean supportBatch() {
        // Returns false, so the service is reported as not supporting batches.
        return false;
    }
}
