/*
 * Two list-to-list hooks: postSearch takes search results and preStore takes chunks, and each
 * returns the list the caller should use next.
 */
package kd.ai.chatbi.recallengine.vector.plugin;

import java.util.List;

import kd.ai.chatbi.recallengine.vector.entity.VectorChunk;
import kd.ai.chatbi.recallengine.vector.entity.VectorResult;

public interface VectorStorePlugin {

    public List<VectorResult> postSearch(List<VectorResult> vectorResults);

    public List<VectorChunk> preStore(List<VectorChunk> response);

}
