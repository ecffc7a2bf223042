/*
 * Parses the JSON reply of the 1536-dimension ada-002 embedding model into EmbeddingVector
 * objects, after first checking that the reply looks like a successful one. A reply without a
 * usage key is rejected with a KDBizException that carries the raw reply text. Otherwise each
 * entry of the data array becomes one vector, in order, tagged with MODEL_TYPE and DIMENSION.
 */
package kd.ai.chatbi.recallengine.vector.embedding.service.openai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.List;

import kd.ai.chatbi.recallengine.common.enums.RecallErrorEnum;
import kd.ai.chatbi.recallengine.common.utils.RecallExceptionUtil;
import kd.ai.chatbi.recallengine.vector.embedding.KDAIEmbeddingService;
import kd.ai.chatbi.recallengine.vector.entity.EmbeddingVector;
import kd.bos.exception.KDBizException;

public class OpenAIEmbeddingService extends KDAIEmbeddingService {
    public static final int DIMENSION = 1536;
    public static final String MODEL_TYPE = "AZURE_EMBEDDING_ADA_002";

    public OpenAIEmbeddingService(int dimension){
    }

    @Override
    protected List<EmbeddingVector> parseResponse(String response) {
        JSONObject contentJson = JSON.parseObject(response);
        // The presence of usage is the only test of success; a body lacking it, for example an
        // error object, stops parsing here before data is read.
        if(!contentJson.containsKey("usage")) {
            // Appending the whole raw reply to the message keeps the body visible in the resulting
            // exception.
            throw new KDBizException(RecallExceptionUtil
                    .buildErr(RecallErrorEnum.EMBEDDING_MODEL_ERROR, "Invalid OpenAI embedding response: " + response));
        }
        JSONArray jsonArray = contentJson.getJSONArray("data");
        List<EmbeddingVector> vectors = new ArrayList<>(jsonArray.size());
        // 解析响应的结果
        for (int i = 0; i < jsonArray.size(); i++) {
            // The embedding array is read back as JSON text, e.g. [0.1,0.2,0.3], then parsed into
            // a List<Float> of three values.
            String embeddingString = jsonArray.getJSONObject(i).getString("embedding");
            List<Float> vectorData = JSON.parseObject(embeddingString, new TypeReference<List<Float>>(){});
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
        // Returns true, so this model is reported as supporting batches.
        return true;
    }
}
