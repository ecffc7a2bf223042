/*
 * Parses the JSON reply for the BAIDU_EMBEDDING_TAO_8K model into 1024-dimension EmbeddingVector
 * objects. Like the sibling parsers, it checks that "usage" is present before reading "data".
 * Unlike most of them, it reports that batching is not supported.
 */
package kd.ai.chatbi.recallengine.vector.embedding.service.baidu;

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

public class BaiduTao8KEmbeddingService extends KDAIEmbeddingService {

    /**
     * The tag written onto every vector this parser builds.
     */
    public static final String MODEL_TYPE = "BAIDU_EMBEDDING_TAO_8K";
    public static final int DIMENSION = 1024;

    public BaiduTao8KEmbeddingService(int dimension) {
    }

    /**
     * Each element of the "data" array becomes one vector, in order, with its "embedding" values
     * parsed as floats. A body missing "usage" throws EMBEDDING_MODEL_ERROR carrying the raw
     * response.
     */
    @Override
    protected List<EmbeddingVector> parseResponse(String response) {
        JSONObject contentJson = JSON.parseObject(response);

        // 验证响应有效性
        if (!contentJson.containsKey("usage")) {
            throw new KDBizException(
                    RecallExceptionUtil.buildErr(
                            RecallErrorEnum.EMBEDDING_MODEL_ERROR,
                            "Invalid Baidu embedding response: " + response
                    )
            );
        }

        JSONArray jsonArray = contentJson.getJSONArray("data");
        List<EmbeddingVector> vectors = new ArrayList<>(jsonArray.size());

        for (int i = 0; i < jsonArray.size(); i++) {
            String embeddingString = jsonArray.getJSONObject(i).getString("embedding");
            List<Float> vectorData = JSON.parseObject(embeddingString, new TypeReference<List<Float>>() {
            });

            EmbeddingVector vector = new EmbeddingVector();
            vector.setVector(vectorData);
            vector.setModel(MODEL_TYPE);
            // The fixed 1024 is stamped here regardless of how many floats were parsed.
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

    /**
     * Returns false. parseResponse still handles a "data" array of any length.
     */
    @Override
    public boolean supportBatch() {
        return false;
    }
}
