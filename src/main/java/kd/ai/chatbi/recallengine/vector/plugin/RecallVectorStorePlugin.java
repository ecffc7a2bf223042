/*
 * Pass-through VectorStorePlugin whose two hooks hand back the very list they receive, so chunks
 * and search results go through unchanged.
 */
package kd.ai.chatbi.recallengine.vector.plugin;

import java.util.List;

import kd.ai.chatbi.recallengine.vector.entity.VectorChunk;
import kd.ai.chatbi.recallengine.vector.entity.VectorResult;

/**
 * RAG服务向量存储插件默认实现。<br>
 * 该插件在向量存入VDB或者从VDB检索出来后进行拦截，您可以自定义业务逻辑。<p>
 */
public class RecallVectorStorePlugin implements VectorStorePlugin {
    @Override
    public List<VectorResult> postSearch(List<VectorResult> vectorResults) {
        // Returns the same reference rather than a copy, so null stays null.
        return vectorResults;
    }

    @Override
    public List<VectorChunk> preStore(List<VectorChunk> vectorChunks) {
        return vectorChunks;
    }
}
