// Stand-in for the AI gateway's embedding models: a text's vector is computed from its characters
// and character pairs, hashed into the model's dimension and normalised, so that near texts get
// near vectors. The setting stub.embedding.delayMs makes each answer take that long.
package host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.recallengine.vector.embedding.EmbeddingModel;

public class EmbeddingStandIn {

    public static List<Float> embed(String text, int dimension) {
        double[] sums = new double[dimension];
        String chars = text.toLowerCase().replaceAll("\\s+", "");
        for (int i = 0; i < chars.length(); i++) {
            sums[Math.floorMod(chars.substring(i, i + 1).hashCode(), dimension)] += 1;
            if (i + 1 < chars.length()) {
                sums[Math.floorMod(chars.substring(i, i + 2).hashCode() * 31, dimension)] += 1;
            }
        }
        double norm = Math.sqrt(Arrays.stream(sums).map(v -> v * v).sum());
        List<Float> vector = new ArrayList<>(dimension);
        for (double v : sums) {
            vector.add((float) (norm == 0 ? 0 : v / norm));
        }
        return vector;
    }

    /**
     * An OpenAI-style embeddings answer: data[].embedding for each text of input, and usage.
     */
    public static JSONObject embeddings(List<String> input, int dimension) {
        delay();
        JSONArray data = new JSONArray();
        int tokens = 0;
        for (int i = 0; i < input.size(); i++) {
            JSONObject item = new JSONObject();
            item.put("object", "embedding");
            item.put("index", i);
            item.put("embedding", embed(input.get(i), dimension));
            data.add(item);
            tokens += input.get(i).length();
        }
        JSONObject usage = new JSONObject();
        // Counts one token per character of each input, whereas OpenAI counts tokenizer tokens, so
        // these usage numbers differ from a real answer.
        usage.put("prompt_tokens", tokens);
        usage.put("total_tokens", tokens);
        JSONObject answer = new JSONObject();
        answer.put("object", "list");
        answer.put("data", data);
        answer.put("usage", usage);
        return answer;
    }

    /**
     * The gateway's synchronous call: errorCode "0" and the model's answer as JSON text in result,
     * or an error code for a model it does not serve.
     */
    public static Map<String, String> syncService(String model, String json) {
        Map<String, String> answer = new HashMap<>(4);
        EmbeddingModel embeddingModel;
        try {
            embeddingModel = EmbeddingModel.valueOf(model);
        } catch (IllegalArgumentException e) {
            answer.put("errorCode", "404");
            answer.put("message", "No such model: " + model);
            return answer;
        }
        List<String> input = JSONObject.parseObject(json).getJSONArray("input").toJavaList(String.class);
        answer.put("errorCode", "0");
        answer.put("message", "success");
        answer.put("result", embeddings(input, embeddingModel.getDimension()).toJSONString());
        return answer;
    }

    private static void delay() {
        try {
            Thread.sleep(Long.getLong("stub.embedding.delayMs", 0L));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
